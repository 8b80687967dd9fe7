/*
 * Stateless arithmetic: durations become clock strings, and positions map to and from the seek
 * bar's 0..100 scale.
 */
package helper;

import java.util.Locale;

/**
 * Formats the player's times and converts between milliseconds and the 0..100 progress bar.
 */
public class TimeHelper {

    /**
     * m:ss under an hour, h:mm:ss from an hour on. For example, 65 000 gives "1:05" and
     * 3 725 000 gives "1:02:05".
     */
    public String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        // Minutes within the hour: 3 725 000 ms is 3 725 s, 3 725 % 3600 = 125, and 125 / 60 = 2.
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Whole percent, rounded down. 0 while the total is unknown (0 or less).
     */
    public int progressPercent(long currentMs, long totalMs) {
        if (totalMs <= 0) {
            return 0;
        }
        // The product is taken in long, so it cannot overflow for any track length. 199 999 of 200
        // 000 gives 99, rounded down.
        return (int) (currentMs * 100 / totalMs);
    }

    /**
     * The bar position 0..100 in milliseconds. For example, 50 of 200 000 gives 100 000.
     */
    public int progressToPosition(int progress, int totalMs) {
        // Widened to long first, because 100 * 2 000 000 000 overflows int, while the result fits
        // again once it is divided by 100.
        return (int) ((long) progress * totalMs / 100);
    }
}
