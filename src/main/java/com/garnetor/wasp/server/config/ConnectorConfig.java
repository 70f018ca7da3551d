package com.garnetor.wasp.server.config;

/**
 * Config of the server's shutdown connector: the port it listens on.
 */
public interface ConnectorConfig {

    /**
     * The interface checks no range; any int can be set.
     */
    public int getPort();
    public void setPort(int port);

}
