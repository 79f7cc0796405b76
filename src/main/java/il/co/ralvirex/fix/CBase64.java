package il.co.ralvirex.fix;

/**
 * Base64 in the URL-safe alphabet ('-' and '_') without padding, so the result can sit in a URL
 * query as it is.
 */
public class CBase64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    public static String ToBase64(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xFF;
            int chars = Math.min(data.length - i, 3) + 1;
            for (int k = 0; k < chars; k++)
                sb.append(ALPHABET[(n >> (18 - 6 * k)) & 0x3F]);
        }
        return sb.toString();
    }
}
