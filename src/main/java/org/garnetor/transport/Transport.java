package org.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * A transport of one URI scheme, created by class name from a <code>transport</code> config
 * entry. Its life cycle is load, setHandler, start ... stop, setHandler(null), destroy; a stopped
 * transport can be started again.
 */
public interface Transport
{
    /**
     * Type bit of a server transport: it takes a connection handler and can be started.
     */
    public static final int SERVER = 1;

    /**
     * Type bit of a client transport: it opens connections through newConnection.
     */
    public static final int CLIENT = 2;

    /**
     * The SERVER and CLIENT bits this transport has.
     */
    public int getType();

    /**
     * config is the transport entry the transport was created from; load comes before setHandler
     * and start.
     */
    public void load(Configurable config);

    /**
     * Handler of every request the server receives; null detaches the current one.
     */
    public void setHandler(ConnectionHandler handler);

    /**
     * Starts serving; does nothing when already started.
     *
     * @param param not used by the transports of this runtime, which pass null
     */
    public void start(Object param) throws TransportStartException;

    /**
     * Stopping leaves the handler attached; setHandler(null) detaches it afterwards, and start may
     * follow again instead.
     */
    public void stop();

    /**
     * True between start and stop; start on a started transport does nothing.
     */
    public boolean isStarted();

    /**
     * Last step of the life cycle, after stop and setHandler(null); the life cycle has no start
     * after it.
     */
    public void destroy();

    /**
     * The normalized path of uri when this server serves it, otherwise null.
     */
    public String getLocalPath(URI uri);

    /**
     * The endpoints under which this server publishes path; null when it is not started.
     */
    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;

    /**
     * Opens a client connection to uri. properties are the caller's call context data; the
     * transport reads its own settings from them.
     */
    public ClientConnection newConnection(URI uri, TransportMethod method, Map properties)
        throws IOException;
}
