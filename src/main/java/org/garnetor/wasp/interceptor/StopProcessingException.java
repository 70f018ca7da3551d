package org.garnetor.wasp.interceptor;

/**
 * Thrown by an interceptor to stop the processing of a message; not an error.
 */
public class StopProcessingException extends Exception
{
    /**
     * No cause can be given, as a stop carries no error.
     */
    public StopProcessingException()
    {
    }

    public StopProcessingException(String message)
    {
        super(message);
    }
}
