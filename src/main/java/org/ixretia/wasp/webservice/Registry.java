package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import org.garnetor.wasp.Context;

/**
 * Publishes service endpoints in the running runtime; hands on to the RegistryImpl registered
 * as "org.ixretia.wasp.webservice.IRegistry".
 */
public class Registry
{
    private Registry()
    {
    }

    /**
     * Makes the endpoint answer at its path on the running server transports.
     */
    public static void publish(ServiceEndpoint endpoint) throws PublishException
    {
        // Because of the cast, only endpoints made by ServiceEndpoint.create can be published; any
        // other subclass throws ClassCastException.
        getRegistry().publish((ServiceEndpointImpl) endpoint);
    }

    public static void unpublish(ServiceEndpoint endpoint) throws PublishException
    {
        getRegistry().unpublish((ServiceEndpointImpl) endpoint);
    }

    private static RegistryImpl getRegistry() throws PublishException
    {
        // The registry is looked up on each call. When none is configured, this gives
        // PublishException rather than a NullPointerException.
        RegistryImpl registry = (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        if (registry == null) {
            throw new PublishException("No registry module is configured");
        }
        return registry;
    }
}
