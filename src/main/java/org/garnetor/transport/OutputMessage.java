package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a message being sent, with its status and headers. Headers can be set until they
 * are committed; afterwards the setters throw RuntimeException.
 */
public abstract class OutputMessage extends OutputStream
{
    public abstract void setStatusCode(int sc);

    public abstract void setStringHeader(String name, String value);

    public void setIntHeader(String name, int value)
    {
        // This goes through setStringHeader, so it fails after commit too;
        // setIntHeader("Content-Length", 42) sets "42".
        setStringHeader(name, String.valueOf(value));
    }

    public void setContentType(String contentType)
    {
        setStringHeader("Content-Type", contentType);
    }

    /**
     * Starts the next part of a multipart message (the HTTP server's reply); a message that
     * sends one part only throws.
     */
    public void nextPart() throws IOException
    {
        // Only a message that sends several parts overrides this.
        throw new IOException(getClass().getName() + " does not send multipart messages");
    }
}
