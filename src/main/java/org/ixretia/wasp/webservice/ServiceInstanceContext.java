package org.ixretia.wasp.webservice;

/**
 * The context of the service instance being invoked.
 */
public interface ServiceInstanceContext
{
    /**
     * Leads back to the instance being invoked.
     */
    public ServiceInstance getServiceInstance();
}
