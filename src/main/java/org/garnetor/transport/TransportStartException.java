package org.garnetor.transport;

/**
 * A transport could not be registered, loaded or started.
 */
public class TransportStartException extends Exception
{
    public TransportStartException(String message)
    {
        super(message);
    }

    public TransportStartException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TransportStartException(Exception cause)
    {
        // Exception(Throwable) takes the cause's toString as the message.
        super(cause);
    }
}
