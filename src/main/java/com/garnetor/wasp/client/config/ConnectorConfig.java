package com.garnetor.wasp.client.config;

/**
 * Config of the client connector: the loopback port of the server's shutdown connector.
 */
public interface ConnectorConfig {

    public int getPort();

}
