package org.garnetor.xmlrpc;

/**
 * A header could not be added to a message.
 */
public class MessageProcessingException extends Exception
{
    /**
     * This is the only constructor, so every instance carries a message and a cause.
     */
    public MessageProcessingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
