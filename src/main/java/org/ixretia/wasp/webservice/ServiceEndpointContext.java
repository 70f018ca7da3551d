package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Endpoint-wide data that lasts across calls, e.g. "core.ws_registry".
 */
public interface ServiceEndpointContext
{
    /**
     * Data stored here outlives each single call to the endpoint.
     */
    public Map getContextData();
}
