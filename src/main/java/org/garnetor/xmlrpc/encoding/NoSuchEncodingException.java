package org.garnetor.xmlrpc.encoding;

/**
 * No encoding is configured for the encoding id or URI asked for.
 */
public class NoSuchEncodingException extends Exception
{
    /**
     * Message only; no cause is carried.
     */
    public NoSuchEncodingException(String message)
    {
        super(message);
    }
}
