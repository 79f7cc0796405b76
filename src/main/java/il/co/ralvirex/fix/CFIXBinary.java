package il.co.ralvirex.fix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A FIX data field: raw bytes, written on the wire as upper-case hex.
 */
public class CFIXBinary {
    private final byte[] m_pData;

    public CFIXBinary(byte[] data) { m_pData = data; }

    public byte[] Data() { return m_pData; }

    public String ToHex() {
        StringBuilder sb = new StringBuilder(m_pData.length * 2);
        for (byte b : m_pData)
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        return sb.toString();
    }

    public static CFIXBinary fromHex(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("odd hex length");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not hex: " + hex);
            data[i] = (byte) ((hi << 4) | lo);
        }
        return new CFIXBinary(data);
    }

    public boolean saveToFile(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(m_pData);
        }
        return true;
    }

    @Override
    public String toString() { return ToHex(); }
}
