package com.garnetor.wasp.server.adaptor;

/**
 * A failure of the RAW adaptor; the cause is never null.
 */
public class RawAdaptorException extends Exception
{
    /**
     * The cause holds the failure; this class adds no message of its own.
     */
    public RawAdaptorException(Throwable cause)
    {
        super(cause);
    }
}
