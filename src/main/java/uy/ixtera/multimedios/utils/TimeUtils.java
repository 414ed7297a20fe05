package uy.ixtera.multimedios.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {


    /**
     * Convenience function to compare the times of day of two {@link Calendar}s.
     * 
     * @param d1  first Calendar
     * @param d2  second Calendar
     * @return true if d1 is due after d2. Else false.
     */
    public static final boolean afterTime(Calendar d1, Calendar d2) {
        // The Calendars' time zones play no part; only their UTC milliseconds are compared.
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
     * Time of day is the remainder after dividing by 86,400,000, which fits in an int, so it is
     * measured from UTC midnight. For example 90,000,000 gives 3,600,000 (01:00 UTC). Negative
     * timestamps give negative remainders. The difference stays within ±86,399,999, so it cannot
     * overflow.
     */
    private static int compareTimes(long t1, long t2) {
        final int DAY_MILLIS = 1000 * 60 * 60 * 24;
        return (int) (t1 % DAY_MILLIS) - (int) (t2 % DAY_MILLIS);
    }

    public static long getTimeValue(long time) {
        final int DAY_MILLIS = 1000 * 60 * 60 * 24;
        // Same remainder, in the range 0..86,399,999 for non-negative input.
        return (int) (time % DAY_MILLIS);
    }


}
