package org.ixretia.wasp.webservice;

/**
 * A service endpoint could not be published or unpublished.
 */
public class PublishException extends Exception
{
    public PublishException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped publishing as the cause.
     */
    public PublishException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
