package com.garnetor.wasp;

import com.ixretia.wasp.WaspImpl;

/**
 * The WASP implementation of the stop command: boots only the client Connector, so that it can
 * signal a running server to shut down.
 */
public class ConnectorBoot extends WaspImpl
{
    protected boolean isBooted(String moduleName)
    {
        // Only the client Connector is reported as booted; every other module is left unbooted.
        return "com.garnetor.wasp.client.Connector".equals(moduleName);
    }
}
