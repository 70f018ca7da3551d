package com.garnetor.transport.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads CRLF (or LF) terminated lines byte by byte, so nothing past the line end is taken from
 * the stream. The last line read is in buffer[0..count).
 */
public class ReadLine
{
    private static final int MAX_LINE = 65536;

    private InputStream in;

    public byte[] buffer = new byte[256];
    public int count;

    public ReadLine(InputStream in)
    {
        this.in = in;
    }

    public void setInputStream(InputStream in)
    {
        this.in = in;
    }

    /**
     * Reads the next line and returns its length without CR and LF (0 for an empty line).
     *
     * @throws EOFException when the stream ends before a line end
     */
    public int read() throws IOException
    {
        count = 0;

        for (;;)
        {
            int b = in.read();

            if (b == '\n')
            {
                break;
            }

            // Bytes of an unfinished line are dropped.
            if (b == -1)
            {
                throw new EOFException("End of stream before the end of a line");
            }

            // The buffer doubles 256, 512 … 65536. A line still longer than 65536 bytes, CR
            // included, throws.
            if (count == buffer.length)
            {
                if (count >= MAX_LINE)
                {
                    throw new IOException("Line longer than " + MAX_LINE + " bytes");
                }

                byte[] larger = new byte[count * 2];

                System.arraycopy(buffer, 0, larger, 0, count);
                buffer = larger;
            }

            buffer[count++] = (byte) b;
        }

        // Only a CR right before the LF is removed; a bare LF also ends a line, and a CR elsewhere
        // is kept.
        if ((count > 0) && (buffer[count - 1] == '\r'))
        {
            count--;
        }

        return count;
    }

    /**
     * The last line read, as ISO-8859-1 text.
     */
    public String getString()
    {
        char[] chars = new char[count];

        for (int i = 0; i < count; i++)
        {
            chars[i] = (char) (buffer[i] & 0xff);
        }

        return new String(chars);
    }
}
