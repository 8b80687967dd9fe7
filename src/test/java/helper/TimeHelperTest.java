/*
 * Checks TimeHelper at its edges: the switch to h:mm:ss exactly at one hour, rounding down below
 * it, zero progress without a total, and the long arithmetic in progressToPosition.
 */
package helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeHelperTest {

    private final TimeHelper timeHelper = new TimeHelper();

    @Test
    public void formatsMinutesUnderAnHourAndHoursFromAnHourOn() {
        assertEquals("1:05", timeHelper.formatTime(65_000));
        // 3 599 999 ms rounds down to 3 599 s, still under an hour, so it shows 59:59.
        assertEquals("59:59", timeHelper.formatTime(3_599_999));
        assertEquals("1:00:00", timeHelper.formatTime(3_600_000));
        assertEquals("1:02:05", timeHelper.formatTime(3_725_000));
    }

    @Test
    public void progressIsZeroWithoutATotalAndConvertsBackWithoutOverflow() {
        assertEquals(0, timeHelper.progressPercent(5_000, 0));
        assertEquals(99, timeHelper.progressPercent(199_999, 200_000));
        assertEquals(100_000, timeHelper.progressToPosition(50, 200_000));
        // 100 * 2 000 000 000 overflows int; this passes only because the product is taken in
        // long.
        assertEquals(2_000_000_000, timeHelper.progressToPosition(100, 2_000_000_000));
    }
}
