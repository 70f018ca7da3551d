package org.ixretia.wasp.async;

/**
 * The time of an asynchronous conversation elapsed before its response arrived.
 */
public class TimeoutException extends RuntimeException
{
    /**
     * It is unchecked, so isResponseReady can throw it without declaring it.
     */
    public TimeoutException()
    {
        super("Asynchronous conversation timed out");
    }
}
