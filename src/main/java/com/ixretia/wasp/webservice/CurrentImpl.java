/*
 * Gives each thread its own mutable ThreadLocals record, through which client and server code
 * reach the contexts of the call the thread is running. The record is created the first time a
 * thread asks for it. The Module lifecycle methods do nothing.
 */
package com.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Holds one {@link ThreadLocals} per thread; registered as "org.ixretia.wasp.webservice.ICurrent".
 */
public class CurrentImpl implements ICurrent, Module
{
    /**
     * One record per thread. Callers such as setCallContext and ServiceClientImpl write its fields
     * directly, so a change is seen only by the thread that made it.
     */
    private static final ThreadLocal locals = new ThreadLocal() {
        protected Object initialValue()
        {
            return new ThreadLocals();
        }
    };

    /**
     * The state of the call the calling thread is in.
     */
    public static class ThreadLocals
    {
        public CallContext callContext;
        public ServiceEndpointContext serviceEndpointContext;
        public ServiceInstanceContext serviceInstanceContext;
        public ServiceClientContext serviceClientContext;
        /** 1 client, 2 server */
        public int processingType;
    }

    /**
     * Never returns null: the first get on a thread creates a record whose contexts are all null
     * and whose processingType is 0.
     */
    public static ThreadLocals threadLocals()
    {
        return (ThreadLocals) locals.get();
    }

    public ThreadLocals getThreadLocals()
    {
        return threadLocals();
    }

    public void setCallContext(CallContext callContext)
    {
        threadLocals().callContext = callContext;
    }

    public void load(Configurable c)
    {
    }

    public void init()
    {
    }

    public void destroy()
    {
    }
}
