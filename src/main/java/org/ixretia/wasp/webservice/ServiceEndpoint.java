package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;

/**
 * A service object bound to a path; {@link Registry#publish} makes it answer there.
 */
public abstract class ServiceEndpoint
{
    /**
     * A new endpoint of the service at the path, not yet published.
     */
    public static ServiceEndpoint create(String path, Object service)
    {
        // Only makes the endpoint; it answers nowhere until it is passed to Registry.publish.
        return new ServiceEndpointImpl(path, service);
    }

    public abstract String getPath();

    public abstract ServiceEndpointContext getContext();

    public abstract ServiceInstance getServiceInstance();
}
