/*
 * Converts between epoch milliseconds and the FIX UTC timestamp text. Formatting always writes
 * milliseconds. Parsing accepts a bare integer first, then the full pattern, then the pattern
 * without milliseconds, and throws if none of them fits.
 */
package il.co.ralvirex.fix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The FIX UTCTimestamp type: "yyyyMMdd-HH:mm:ss.SSS" in UTC. parse also takes the form without
 * milliseconds and a plain count of epoch milliseconds.
 */
public class CUTCTimeStamp {
    private static final String FORMAT = "yyyyMMdd-HH:mm:ss.SSS";

    public CUTCTimeStamp() {}

    public static String format(long time) { return formatter(FORMAT).format(new Date(time)); }

    public static long parse(String text) {
        String s = text.trim();
        // A string of digits, optionally negative, is read as epoch milliseconds before any date
        // pattern is tried.
        if (s.matches("-?\\d+"))
            return Long.parseLong(s);
        for (String f : new String[] { FORMAT, "yyyyMMdd-HH:mm:ss" }) {
            ParsePosition pos = new ParsePosition(0);
            Date d = formatter(f).parse(s, pos);
            // Requiring the parse position at the end of the text rejects trailing characters. The
            // millisecond pattern is tried first, so its fraction is kept.
            if (d != null && pos.getIndex() == s.length())
                return d.getTime();
        }
        throw new IllegalArgumentException("not a UTC timestamp: " + text);
    }

    /**
     * A new formatter is built for each call because SimpleDateFormat is not thread-safe.
     * Non-lenient parsing rejects out-of-range fields such as month 13.
     */
    private static SimpleDateFormat formatter(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }
}
