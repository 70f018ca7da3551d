package com.garnetor.wasp.server.adaptor;

/**
 * Stops processing of the request; the reply is still sent.
 */
public class XMLAdaptorStopException extends XMLAdaptorException
{
    public XMLAdaptorStopException()
    {
        // No cause: a handler's stop carries no failure to turn into a fault.
        super(null);
    }
}
