package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.CurrentImpl;

/**
 * The state of the call the calling thread is in: each getter reads the field of the same name
 * in the thread's {@link CurrentImpl.ThreadLocals}.
 */
public class Current
{
    /**
     * There are no instances; all access is static.
     */
    private Current()
    {
    }

    /**
     * Every getter reads the calling thread's state, so a value read on another thread belongs to
     * that thread's call.
     */
    public static CallContext getCallContext()
    {
        return CurrentImpl.threadLocals().callContext;
    }

    /**
     * 1 on a client call, 2 on a server call.
     */
    public static int getProcessingType()
    {
        return CurrentImpl.threadLocals().processingType;
    }

    public static ServiceEndpointContext getServiceEndpointContext()
    {
        return CurrentImpl.threadLocals().serviceEndpointContext;
    }

    public static ServiceInstanceContext getServiceInstanceContext()
    {
        return CurrentImpl.threadLocals().serviceInstanceContext;
    }

    public static ServiceClientContext getServiceClientContext()
    {
        return CurrentImpl.threadLocals().serviceClientContext;
    }
}
