package org.ixretia.wasp.webservice;

/**
 * One instance of a published service.
 */
public interface ServiceInstance
{
    public ServiceInstanceContext getContext();

    /**
     * The object the service was published with.
     */
    public Object getImplementationObject();
}
