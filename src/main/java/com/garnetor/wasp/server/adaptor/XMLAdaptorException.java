package com.garnetor.wasp.server.adaptor;

/**
 * A failure of the XML adaptor; the cause goes to its startFault.
 */
public class XMLAdaptorException extends Exception
{
    /**
     * XMLAdaptorStopException passes a null cause, because a stop is no failure.
     */
    public XMLAdaptorException(Throwable cause)
    {
        super(cause);
    }
}
