package il.co.ralvirex.fix;

import java.util.Date;

/**
 * A date-time with millisecond precision. toString gives the FIX UTC form (see CUTCTimeStamp), so
 * equal times always print the same.
 */
public class Timestamp implements Comparable<Timestamp> {
    private long m_Time;

    public Timestamp() { this(System.currentTimeMillis()); }
    public Timestamp(long time) { m_Time = time; }
    public Timestamp(Date date) { this(date.getTime()); }
    public Timestamp(Timestamp other) { this(other.m_Time); }

    public long getTime() { return m_Time; }
    public void setTime(long time) { m_Time = time; }

    @Override
    public int compareTo(Timestamp other) { return Long.compare(m_Time, other.m_Time); }

    @Override
    public boolean equals(Object o) { return o instanceof Timestamp && ((Timestamp) o).m_Time == m_Time; }

    @Override
    public int hashCode() { return Long.hashCode(m_Time); }

    @Override
    public String toString() { return CUTCTimeStamp.format(m_Time); }
}
