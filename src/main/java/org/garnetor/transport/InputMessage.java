package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a received message, with its status and headers.
 */
public abstract class InputMessage extends InputStream
{
    /**
     * On a client the status of the reply; on a server the status the sender set with
     * OutputMessage.setStatusCode (200 when it set none).
     */
    public abstract int getStatusCode() throws IOException;

    /**
     * The value of the named header, or null; names match ignoring case.
     */
    public String getStringHeader(String name) throws IOException
    {
        // The base message has no headers, so every name gives null; a subclass that carries
        // headers overrides this.
        return null;
    }
}
