package org.garnetor.wasp.server;

/**
 * The service objects of an endpoint, stored in its data under "core.ws_registry".
 */
public interface WSRegistry
{
    /**
     * The service with that instance id; null gives the default service.
     */
    public Object getService(String instanceId);

    /**
     * The instance id of a registered service, or null.
     */
    public String getServiceInstanceId(Object service);

    /**
     * Registers one more service object and returns its new instance id.
     */
    public String registerService(Object service, boolean isDefault);
}
