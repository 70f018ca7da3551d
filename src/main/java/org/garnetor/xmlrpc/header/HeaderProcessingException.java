package org.garnetor.xmlrpc.header;

/**
 * A header processor could not read or write its header.
 */
public class HeaderProcessingException extends Exception
{
    /**
     * Message only; no cause is carried.
     */
    public HeaderProcessingException(String message)
    {
        super(message);
    }
}
