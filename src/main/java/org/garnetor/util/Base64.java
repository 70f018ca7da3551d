package org.garnetor.util;

/**
 * Base64 encoding (RFC 2045 alphabet, '=' padding), through java.util.Base64.
 */
public class Base64
{
    /**
     * Encodes data as ASCII bytes. With lineBreaks the output is cut into lines of 76
     * characters separated by CRLF, as MIME wants; without, it is a single line.
     */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        // Both encoders pad, so one input byte gives four characters ending in "=="; the MIME
        // encoder adds no break after the last line.
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }
}
