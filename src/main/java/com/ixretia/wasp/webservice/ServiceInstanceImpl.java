package com.ixretia.wasp.webservice;

import com.garnetor.util.UUID;

import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * The instance of a published service object; its context is its WebServiceContext, and its
 * string form a fixed id, the key the registry keeps that context under.
 */
public class ServiceInstanceImpl implements ServiceInstance
{
    private Object service;
    /**
     * Made once and never changed, so the registry key stays valid; two instances of the same
     * object get different ids.
     */
    private String id = UUID.uuidgen();
    private ServiceInstanceContext context;

    public ServiceInstanceImpl(ServiceEndpointImpl endpoint, Object service)
    {
        // Set before the context is built, so WebServiceContextImpl can already reach the
        // implementation object.
        this.service = service;
        context = new WebServiceContextImpl(endpoint, this);
    }

    public ServiceInstanceContext getContext()
    {
        return context;
    }

    public Object getImplementationObject()
    {
        return service;
    }

    public String toString()
    {
        return id;
    }
}
