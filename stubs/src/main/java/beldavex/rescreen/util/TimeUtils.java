// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

/**
 * Relative times such as "just now", "5 minutes ago", "2 hours ago", "3 days ago". Future times
 * read "in 5 minutes".
 */
public class TimeUtils {
    private static final String[] UNITS = {"second", "minute", "hour", "day", "month", "year"};
    private static final long[] SECONDS = {1, 60, 3600, 86400, 2592000, 31536000};

    public static String timeSense(long epochMillis) {
        long diff = (System.currentTimeMillis() - epochMillis) / 1000;
        long abs = Math.abs(diff);
        if (abs < 45) return "just now";
        int unit = SECONDS.length - 1;
        while (abs < SECONDS[unit]) unit--;
        long count = abs / SECONDS[unit];
        String text = count + " " + UNITS[unit] + (count == 1 ? "" : "s");
        return diff < 0 ? "in " + text : text + " ago";
    }
}
