package il.co.ralvirex.fix;

import java.util.Date;

/**
 * A date-time with millisecond precision, a Date (the app formats it with DateFormat). toString gives the FIX UTC
 * form (see CUTCTimeStamp), so equal times always print the same.
 */
public class Timestamp extends Date {
    public Timestamp() { super(); }
    public Timestamp(long time) { super(time); }
    public Timestamp(Date date) { this(date.getTime()); }

    @Override
    public String toString() { return CUTCTimeStamp.format(getTime()); }
}
