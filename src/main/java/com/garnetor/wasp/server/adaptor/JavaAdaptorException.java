package com.garnetor.wasp.server.adaptor;

/**
 * A failure of the Java adaptor: the service's exception or a serialization failure, as cause.
 */
public class JavaAdaptorException extends Exception
{
    /**
     * The cause carries the failure; beginInvoke passes the service's own exception, not the
     * reflection wrapper.
     */
    public JavaAdaptorException(Throwable cause)
    {
        super(cause);
    }
}
