package com.garnetor.transport.util;

/**
 * Parsing helpers over byte arrays.
 */
public class Bytes
{
    /**
     * Parses hex digits (either case), e.g. "1a" gives 26.
     *
     * @throws NumberFormatException for an empty range, a non-hex byte or a value above
     *         Integer.MAX_VALUE
     */
    public static int parseHexInt(byte[] buf, int off, int len)
    {
        if (len <= 0)
        {
            throw new NumberFormatException("No hex digits");
        }

        int value = 0;

        for (int i = off; i < off + len; i++)
        {
            // The mask maps each byte to a char 0..255, where only 0-9, a-f and A-F count as hex
            // digits.
            int digit = Character.digit((char) (buf[i] & 0xff), 16);

            // value above 0x07FFFFFF would overflow on the next shift. E.g. "7fffffff" passes, but
            // "80000000" fails at its eighth digit.
            if ((digit == -1) || (value > (Integer.MAX_VALUE >> 4)))
            {
                throw new NumberFormatException("Bad hex number: " + new String(buf, off, len));
            }

            value = (value << 4) | digit;
        }

        return value;
    }
}
