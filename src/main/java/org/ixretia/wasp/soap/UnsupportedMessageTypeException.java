package org.ixretia.wasp.soap;

/**
 * The message is not of a type the message factory can read.
 */
public class UnsupportedMessageTypeException extends Exception
{
    /**
     * Thrown when a MessageSource was not made by MessageSourceFactory.
     */
    public UnsupportedMessageTypeException(String message)
    {
        super(message);
    }
}
