package org.garnetor.xmlrpc;

/**
 * More than one header of the asked name is in the message.
 */
public class MultipleHeadersException extends Exception
{
    /**
     * Message only; no cause is carried.
     */
    public MultipleHeadersException(String message)
    {
        super(message);
    }
}
