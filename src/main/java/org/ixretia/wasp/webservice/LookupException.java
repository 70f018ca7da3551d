package org.ixretia.wasp.webservice;

/**
 * A service, its description or its address could not be found.
 */
public class LookupException extends Exception
{
    public LookupException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped the lookup as the cause.
     */
    public LookupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
