/*
 * A growable byte array with a separate count of valid bytes. Writers append at the end, doubling
 * capacity when needed; Remove shifts the remaining bytes to the front; getData hands out a copy
 * of the valid bytes only.
 */
package il.co.ralvirex.fix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing byte buffer. Writers Append at the end; the transport reader Removes from the front.
 */
public class CMultiXBuffer {
    /**
     * The starting capacity is 256 bytes; m_Length counts the bytes in use, and everything past it
     * is spare room.
     */
    private byte[] m_pData = new byte[256];
    private int m_Length;

    public CMultiXBuffer() {}

    public void Append(byte[] data) {
        // Growth is at least double the old capacity, so many small appends copy rarely. Example:
        // capacity 256 with 250 bytes used, appending 10 bytes gives max(512, 260) = 512.
        if (m_Length + data.length > m_pData.length)
            m_pData = Arrays.copyOf(m_pData, Math.max(m_pData.length * 2, m_Length + data.length));
        System.arraycopy(data, 0, m_pData, m_Length, data.length);
        m_Length += data.length;
    }

    public void Append(String text) { Append(text.getBytes(StandardCharsets.UTF_8)); }

    /** Drops the first count bytes. */
    public void Remove(int count) {
        // The count is clamped, so asking for more than is held just empties the buffer.
        count = Math.min(count, m_Length);
        System.arraycopy(m_pData, count, m_pData, 0, m_Length - count);
        m_Length -= count;
    }

    public int Length() { return m_Length; }

    /**
     * The result is a copy, so changing it does not touch the buffer.
     */
    public byte[] getData() { return Arrays.copyOf(m_pData, m_Length); }

    public String stringValue() { return new String(m_pData, 0, m_Length, StandardCharsets.UTF_8); }
}
