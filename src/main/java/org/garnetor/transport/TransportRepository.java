package org.garnetor.transport;

import java.net.MalformedURLException;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * The transports of this runtime, by unique name and by URI scheme. Registered as the initial
 * reference "org.garnetor.transport.TransportRepository".
 */
public interface TransportRepository
{
    /**
     * Names are unique, so each one identifies a single transport.
     */
    public Set getTransportNames();

    public Transport getTransportForName(String name);

    public String getTransportSchemeForName(String name);

    /**
     * Several transports may share a scheme; Endpoint.newConnection uses the first one in this
     * array that has the CLIENT bit.
     */
    public Transport[] getTransportForScheme(String scheme);

    /**
     * The first server transport of the scheme in registration order, or null.
     */
    public Transport getTransport(String scheme);

    public void addTransport(String name, String scheme, Transport transport);

    /**
     * With start true the new transport is also started; a failure to load or start throws
     * TransportStartException.
     */
    public Transport addServer(Configurable c, boolean start) throws TransportStartException;

    public Transport addTransport(Configurable c, boolean start) throws TransportStartException;

    public Transport removeTransport(String name);

    /**
     * Hands the handler to every server transport; returns the previous one.
     */
    public ConnectionHandler setHandler(ConnectionHandler handler);

    public String getLocalPath(URI uri);

    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;
}
