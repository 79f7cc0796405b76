package il.co.ralvirex.fix;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

import java.nio.charset.StandardCharsets;

/**
 * Frames FIX messages on a byte stream. A frame is
 * "8=TFIX.1|9=<body length in bytes>|<body>10=<checksum>|", where the body is the UTF-8 text form
 * of one message and the checksum is the sum of all bytes before "10=", modulo 256, in three
 * digits (as in FIX).
 *
 * Append received bytes with AppendInBuf, then call GetMessage while InBuf() is not empty: it takes
 * one complete frame off the buffer, waits (MsgReceiveInProgress) while a frame is incomplete, and
 * on a malformed frame empties the buffer and reports MsgReceiveError.
 */
public class CFIXTransportHandler {
    public enum TCompletionCodes { NewMessageReceived, MsgReceiveInProgress, MsgReceiveError }

    public static final String BEGIN_STRING = "8=TFIX.1|";

    private final boolean m_bIgnoreChecksum;
    private final boolean m_bSkipGarbage;
    private final CMultiXBuffer m_pInBuf = new CMultiXBuffer();

    /**
     * @param bIgnoreChecksum accept frames whose checksum is wrong
     * @param bSkipGarbage drop bytes before a frame start instead of reporting an error
     */
    public CFIXTransportHandler(boolean bIgnoreChecksum, boolean bSkipGarbage) {
        m_bIgnoreChecksum = bIgnoreChecksum;
        m_bSkipGarbage = bSkipGarbage;
    }

    public static byte[] FrameMessage(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        CMultiXBuffer frame = new CMultiXBuffer();
        frame.Append(BEGIN_STRING + "9=" + body.length + "|");
        frame.Append(body);
        frame.Append(String.format(java.util.Locale.US, "10=%03d|", checksum(frame.getData(), frame.Length())));
        return frame.getData();
    }

    public void AppendInBuf(byte[] data) { m_pInBuf.Append(data); }

    public CMultiXBuffer InBuf() { return m_pInBuf; }

    public TCompletionCodes GetMessage(CTrailcorderFIX.Cmessage_Base[] out) {
        byte[] data = m_pInBuf.getData();
        byte[] begin = BEGIN_STRING.getBytes(StandardCharsets.US_ASCII);
        if (m_bSkipGarbage) {
            int start = indexOf(data, begin, 0);
            if (start < 0) {
                for (start = Math.max(0, data.length - begin.length + 1); start < data.length; start++) {
                    int k = 0;
                    while (start + k < data.length && data[start + k] == begin[k])
                        k++;
                    if (start + k == data.length)
                        break;
                }
            }
            m_pInBuf.Remove(start);
            data = m_pInBuf.getData();
        }
        for (int i = 0; i < Math.min(begin.length, data.length); i++)
            if (data[i] != begin[i])
                return fail();
        int pos = begin.length;
        if (data.length < pos + 2)
            return TCompletionCodes.MsgReceiveInProgress;
        if (data[pos] != '9' || data[pos + 1] != '=')
            return fail();
        int bodyLength = 0;
        for (pos += 2; pos < data.length && data[pos] != '|'; pos++) {
            if (data[pos] < '0' || data[pos] > '9' || bodyLength > 100000000)
                return fail();
            bodyLength = bodyLength * 10 + (data[pos] - '0');
        }
        int bodyStart = pos + 1;
        int frameLength = bodyStart + bodyLength + 7;
        if (pos >= data.length || data.length < frameLength)
            return TCompletionCodes.MsgReceiveInProgress;
        String trailer = new String(data, bodyStart + bodyLength, 7, StandardCharsets.US_ASCII);
        if (!trailer.startsWith("10=") || trailer.charAt(6) != '|')
            return fail();
        if (!m_bIgnoreChecksum && !trailer.substring(3, 6).equals(String.format(java.util.Locale.US, "%03d", checksum(data, bodyStart + bodyLength))))
            return fail();
        CTrailcorderFIX.Cmessage_Base msg = CTrailcorderFIX.messageFromString(new String(data, bodyStart, bodyLength, StandardCharsets.UTF_8));
        if (msg == null)
            return fail();
        m_pInBuf.Remove(frameLength);
        out[0] = msg;
        return TCompletionCodes.NewMessageReceived;
    }

    private TCompletionCodes fail() {
        m_pInBuf.Remove(m_pInBuf.Length());
        return TCompletionCodes.MsgReceiveError;
    }

    private static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += data[i] & 0xFF;
        return sum % 256;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++)
                if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }
}
