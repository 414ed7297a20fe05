package uy.ixtera.multimedios.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertTrue;

/** Rules of the time-of-day helpers, which no job's test reaches. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    private static Calendar at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2027, Calendar.MARCH, 3, hour, 0, 0);
        return c;
    }

    @Test
    public void lateEveningComesAfterMorningInMontevideo() {
        // 22:00 in Montevideo is 01:00 UTC the next day
        assertTrue(TimeUtils.afterTime(at(22), at(9)));
        assertTrue(Consts.compareTimes(at(22), at(20)) > 0);
    }
}
