package org.garnetor.util;

/**
 * Base64 encoding (RFC 2045 alphabet, '=' padding).
 */
public class Base64
{
    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /**
     * Encodes data as ASCII bytes. With lineBreaks the output is cut into lines of 76
     * characters ended by CRLF, as MIME wants; without, it is a single line.
     */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        int length = ((data.length + 2) / 3) * 4;

        if (lineBreaks && (length > 0))
        {
            length += ((length - 1) / 76) * 2;
        }

        byte[] out = new byte[length];
        int o = 0;
        int column = 0;

        for (int i = 0; i < data.length; i += 3)
        {
            if (lineBreaks && (column == 76))
            {
                out[o++] = (byte) '\r';
                out[o++] = (byte) '\n';
                column = 0;
            }

            int b0 = data[i] & 0xff;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xff) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xff) : 0;

            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            out[o++] = (i + 1 < data.length) ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : (byte) '=';
            out[o++] = (i + 2 < data.length) ? ALPHABET[b2 & 0x3f] : (byte) '=';
            column += 4;
        }

        return out;
    }
}
