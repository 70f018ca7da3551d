package org.ixretia.wasp.client;

import java.rmi.RemoteException;

/**
 * An XML invocation failed; getException gives the cause unchanged.
 */
public class XMLInvocationException extends RemoteException
{
    public XMLInvocationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public Throwable getException()
    {
        // Returns the cause passed to the constructor, which may be null.
        return getCause();
    }
}
