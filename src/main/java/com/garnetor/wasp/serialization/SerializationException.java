package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * A value could not be written or read by the Java mapping.
 */
public class SerializationException extends MessageCreatingException
{
    public SerializationException(String message)
    {
        super(message);
    }

    /**
     * This keeps the underlying failure, such as the parse error of a primitive value.
     */
    public SerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
