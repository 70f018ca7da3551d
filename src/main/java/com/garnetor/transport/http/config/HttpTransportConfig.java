package com.garnetor.transport.http.config;

import org.garnetor.transport.config.TransportConfig;

/**
 * A <code>transport</code> config entry of the HTTP transport.
 */
public interface HttpTransportConfig extends TransportConfig
{
    /** <code>optional</code> : Port the server listens on; none or 0 takes a free port */
    public Integer getPort();

    /**
     * <code>optional</code> : Host name or address the server listens on and publishes in its
     * endpoints; with none it listens on every address and publishes the local host name
     */
    public String getHost();

    /** <code>optional</code> : Proxy of the client side (default: system property http.proxyHost) */
    public String getProxyHost();

    /** <code>optional</code> : Proxy port (default: system property http.proxyPort, else 80) */
    public Integer getProxyPort();

    /**
     * <code>optional</code> : Comma separated hosts reached without the proxy (default: system
     * property http.nonProxyHosts, separated by '|')
     */
    public String getNonProxyHosts();

    /** <code>optional</code> : Size of the chunks of chunked requests (16384) */
    public Integer getChunkSize();
}
