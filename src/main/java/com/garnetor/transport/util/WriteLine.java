package com.garnetor.transport.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes text as ISO-8859-1 bytes straight to a stream, optionally ending it with CRLF.
 */
public class WriteLine
{
    private OutputStream out;

    public WriteLine(OutputStream out)
    {
        this.out = out;
    }

    public void write(String s, boolean crlf) throws IOException
    {
        int len = s.length();
        byte[] bytes = new byte[crlf ? (len + 2) : len];

        for (int i = 0; i < len; i++)
        {
            // Chars above U+00FF lose their high byte.
            bytes[i] = (byte) s.charAt(i);
        }

        if (crlf)
        {
            bytes[len] = (byte) '\r';
            bytes[len + 1] = (byte) '\n';
        }

        // Text and CRLF go out in one write call.
        out.write(bytes);
    }
}
