package org.garnetor.xmlrpc;

/**
 * A message could not be written, e.g. a value could not be serialized.
 */
public class MessageCreatingException extends Exception
{
    public MessageCreatingException(String message)
    {
        super(message);
    }

    /**
     * Keep the cause, such as a serializer's exception, so the reason for the failure is not lost.
     */
    public MessageCreatingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
