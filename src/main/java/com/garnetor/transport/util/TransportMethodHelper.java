package com.garnetor.transport.util;

import org.garnetor.transport.TransportMethod;

/**
 * Converts transport methods to and from their request line tokens.
 */
public class TransportMethodHelper
{
    private static final TransportMethod[] METHODS = {
        TransportMethod.POST, TransportMethod.GET, TransportMethod.PUT, TransportMethod.DELETE};
    /**
     * Built once in the static block; toBytes hands out these same arrays.
     */
    private static final byte[][] TOKENS = new byte[METHODS.length][];

    static
    {
        for (int i = 0; i < METHODS.length; i++)
        {
            TOKENS[i] = toAscii(METHODS[i].toString());
        }
    }

    private static byte[] toAscii(String s)
    {
        byte[] bytes = new byte[s.length()];

        for (int i = 0; i < bytes.length; i++)
        {
            // The cast keeps only the low 8 bits, which is exact for ASCII method names.
            bytes[i] = (byte) s.charAt(i);
        }

        return bytes;
    }

    /**
     * The ASCII bytes of the method token, e.g. "POST". The array is shared; do not change it.
     */
    public static byte[] toBytes(TransportMethod method)
    {
        for (int i = 0; i < METHODS.length; i++)
        {
            // Methods match by identity. Any method outside the table gets a fresh array on each
            // call.
            if (METHODS[i] == method)
            {
                return TOKENS[i];
            }
        }

        return toAscii(method.toString());
    }

    /**
     * The method of a request line token (exact case), or null for any other token.
     */
    public static TransportMethod toMethod(String token)
    {
        for (int i = 0; i < METHODS.length; i++)
        {
            // Case must match exactly, e.g. "post" gives null.
            if (METHODS[i].toString().equals(token))
            {
                return METHODS[i];
            }
        }

        return null;
    }
}
