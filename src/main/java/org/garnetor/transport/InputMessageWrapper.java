/*
 * Forwards every read, skip, mark, status and header call of an input message to the message it
 * wraps. A subclass changes only the calls it overrides, for example rewriting a header or
 * filtering bytes, and the rest pass through unchanged.
 */
package org.garnetor.transport;

import java.io.IOException;

/**
 * Passes every call on to the wrapped message; subclasses override what they change.
 */
public class InputMessageWrapper extends InputMessage
{
    protected InputMessage wrapped;

    public InputMessageWrapper(InputMessage wrapped)
    {
        this.wrapped = wrapped;
    }

    public InputMessage getWrappedMessage()
    {
        return wrapped;
    }

    public int getStatusCode() throws IOException
    {
        return wrapped.getStatusCode();
    }

    public String getStringHeader(String name) throws IOException
    {
        return wrapped.getStringHeader(name);
    }

    public int read() throws IOException
    {
        return wrapped.read();
    }

    /**
     * Forwarded directly rather than left to InputStream's default, so the wrapped stream's own
     * bulk read is used.
     */
    public int read(byte[] b) throws IOException
    {
        return wrapped.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return wrapped.read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return wrapped.skip(n);
    }

    public int available() throws IOException
    {
        return wrapped.available();
    }

    public void mark(int readlimit)
    {
        wrapped.mark(readlimit);
    }

    public void reset() throws IOException
    {
        wrapped.reset();
    }

    public boolean markSupported()
    {
        return wrapped.markSupported();
    }

    /**
     * Closing the wrapper also closes the wrapped message.
     */
    public void close() throws IOException
    {
        wrapped.close();
    }
}
