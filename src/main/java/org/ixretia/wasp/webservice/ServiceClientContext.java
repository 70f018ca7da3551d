package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Data of a service client, e.g. "core.handler.processing.id".
 */
public interface ServiceClientContext
{
    /**
     * Keys are dotted names like the one shown above.
     */
    public Map getContextData();
}
