/*
 * Tests how ChunkableInputStream decodes chunked bodies and Content-Length bodies, through both
 * read() and read(byte[]). It also checks that once the body has ended or close was called, the
 * raw stream is positioned on the bytes that follow the body, "NEXT" here.
 */
package com.garnetor.transport.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Decoding of chunked and Content-Length bodies, and the alignment of the stream after them.
 */
public class ChunkableInputStreamTest
{
    static ChunkableInputStream chunked(String wire) throws Exception
    {
        // ISO-8859-1 maps each char to one byte, so the wire text and the bytes line up one to
        // one.
        ChunkableInputStream in = new ChunkableInputStream(new ByteArrayInputStream(wire.getBytes("ISO-8859-1")));
        in.setChunking(true);
        in.setHaveLength(true);
        in.setContentLength(0);
        return in;
    }

    static String rest(InputStream in) throws Exception
    {
        return new String(HttpConnectionTest.readAll(in), "ISO-8859-1");
    }

    @Test
    public void chunkedBodyWithExtensionsAndUppercaseHex() throws Exception
    {
        // Chunk sizes are hex: 1A is 26, the alphabet, and "3 " with its trailing space is 3, for
        // "123". The ";name=x" extension is skipped, and the zero chunk plus the blank line end
        // the body.
        String wire = "1A;name=x\r\nabcdefghijklmnopqrstuvwxyz\r\n3 \r\n123\r\n0\r\n\r\nNEXT";
        ChunkableInputStream in = chunked(wire);
        // A 7-byte buffer makes reads cross chunk boundaries, since 26 is not a multiple of 7.
        byte[] buf = new byte[7];
        StringBuffer body = new StringBuffer();
        for (int n; (n = in.read(buf)) != -1;)
        {
            body.append(new String(buf, 0, n, "ISO-8859-1"));
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz123", body.toString());
        assertEquals("NEXT", rest(in.getRawStream()));

        in = chunked(wire);
        body.setLength(0);
        for (int c; (c = in.read()) != -1;)
        {
            body.append((char) c);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz123", body.toString());

        // close drains an unread body and leaves the stream at what follows
        in = chunked(wire);
        assertEquals('a', in.read());
        in.close();
        assertEquals("NEXT", rest(in.getRawStream()));

        // A body made only of the final zero chunk is empty from the first read.
        assertEquals(-1, chunked("0\r\n\r\nNEXT").read());
    }

    @Test
    public void contentLengthBodyAndEarlyEnd() throws Exception
    {
        ChunkableInputStream in = new ChunkableInputStream(new ByteArrayInputStream("hello worldNEXT".getBytes("ISO-8859-1")));
        in.setHaveLength(true);
        in.setContentLength(11);
        assertEquals('h', in.read());
        in.close();
        assertEquals("NEXT", rest(in.getRawStream()));

        // a body cut short ends with -1 for read() and read(byte[]) alike
        in = new ChunkableInputStream(new ByteArrayInputStream("abc".getBytes("ISO-8859-1")));
        in.setHaveLength(true);
        in.setContentLength(10);
        assertEquals("abc", new String(new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read()}, "ISO-8859-1"));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4]));
    }
}
