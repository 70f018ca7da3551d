package org.garnetor.webservice.client;

import org.ixretia.wasp.webservice.ServiceClient;

/**
 * A client proxy of a web service (the invocation handler of the proxies ServiceClient makes).
 */
public interface WebService
{
    /**
     * The service client the proxy calls through.
     */
    public ServiceClient getServiceClient();
}
