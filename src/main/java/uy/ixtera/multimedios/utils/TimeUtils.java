package uy.ixtera.multimedios.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {


    /**
     * Convenience function to compare the times of day of two {@link Calendar}s.
     * 
     * @param d1  first Calendar
     * @param d2  second Calendar
     * @return true if d1 is due after d2. Else false.
     */
    public static final boolean afterTime(Calendar d1, Calendar d2) {
        // Compared as times of day in the default time zone, like the long overloads.
        return TimeUtils.afterTime(d1.getTimeInMillis(), d2.getTimeInMillis());
    }
    
    /**
     * Convenience function to compare the times of day of two {@link Calendar}s.
     * 
     * @param d1  first Calendar
     * @param d2  second Calendar
     * @return true if d1 is due before d2. Else false.
     */
    public static final boolean beforeTime(Calendar d1, Calendar d2) {
        return TimeUtils.beforeTime(d1.getTimeInMillis(), d2.getTimeInMillis());
    }
    
    /**
     * Convenience function to compare the times of day of two {@link Date}s.
     * 
     * @param d1  first date
     * @param d2  second date
     * @return true if d1 is due after d2. Else false.
     */
    public static final boolean afterTime(Date d1, Date d2) {
        return TimeUtils.afterTime(d1.getTime(), d2.getTime());
    }
    
    /**
     * Convenience function to compare the times of day of two {@link Date}s.
     * 
     * @param d1  first date
     * @param d2  second date
     * @return true if d1 is due before d2. Else false.
     */
    public static final boolean beforeTime(Date d1, Date d2) {
        return TimeUtils.beforeTime(d1.getTime(), d2.getTime());
    }
    
    /**
     * Compares two times (hour, min, seconds, milliseconds) of a given day.
     * 
     * @param t1  a timestamp
     * @param t2  a timestamp
     * @return  true if parameter 1 is due after parameter 2. Else false.
     */
    public static final boolean afterTime(long t1, long t2) {
        return (TimeUtils.compareTimes(t1, t2) > 0) ? true : false;
    }
    
    /**
     * Compares two times (hour, min, seconds, milliseconds) of a given day.
     * 
     * @param t1  a timestamp
     * @param t2  a timestamp
     * @return  true if parameter 1 is due before parameter 2. Else false.
     */
    public static final boolean beforeTime(long t1, long t2) {
        return (TimeUtils.compareTimes(t1, t2) < 0) ? true : false;
    }

    /**
     * Time of day is the remainder after dividing the local time (the timestamp plus the default
     * time zone's offset) by 86,400,000, which fits in an int, so it is measured from local
     * midnight. For example 90,000,000 in UTC gives 3,600,000 (01:00). Negative local times give
     * negative remainders. The difference stays within ±86,399,999, so it cannot overflow.
     */
    private static int compareTimes(long t1, long t2) {
        final int DAY_MILLIS = 1000 * 60 * 60 * 24;
        TimeZone zone = TimeZone.getDefault();
        return (int) ((t1 + zone.getOffset(t1)) % DAY_MILLIS) - (int) ((t2 + zone.getOffset(t2)) % DAY_MILLIS);
    }

    public static long getTimeValue(long time) {
        final int DAY_MILLIS = 1000 * 60 * 60 * 24;
        // Same local remainder, in the range 0..86,399,999 for non-negative local times.
        return (int) ((time + TimeZone.getDefault().getOffset(time)) % DAY_MILLIS);
    }


}
