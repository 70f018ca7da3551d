/*
 * Subclasses RawAdaptorException, handing the cause straight to it; keeps no state.
 */
package com.garnetor.wasp.server.adaptor;

/**
 * A failure inside RawService.process.
 */
public class RawServiceException extends RawAdaptorException
{
    public RawServiceException(Throwable cause)
    {
        super(cause);
    }
}
