/*
 * Sends body bytes straight to a replaceable stream and leaves the status and headers to
 * subclasses.
 */
package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output message whose body bytes go straight to a wrapped stream.
 */
public abstract class RawOutputMessage extends OutputMessage
{
    private OutputStream wrapped;

    public RawOutputMessage(OutputStream wrapped)
    {
        this.wrapped = wrapped;
    }

    public OutputStream getWrappedStream()
    {
        return wrapped;
    }

    /**
     * Later writes, flushes and closes go to the new stream; the old one is left open.
     */
    public void setWrappedStream(OutputStream wrapped)
    {
        this.wrapped = wrapped;
    }

    public void write(int b) throws IOException
    {
        wrapped.write(b);
    }

    /**
     * OutputStream.write(byte[]) also ends here, because it calls this method with the whole
     * array.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        wrapped.write(b, off, len);
    }

    public void flush() throws IOException
    {
        wrapped.flush();
    }

    public void close() throws IOException
    {
        wrapped.close();
    }
}
