package org.garnetor.transport.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;

/**
 * An address a client connects to, through the client transport registered for its scheme.
 */
public class Endpoint extends URI
{
    public Endpoint(String url) throws MalformedURLException
    {
        super(url);
    }

    public Endpoint(URI uri)
    {
        super(uri);
    }

    /**
     * Opens a connection through the first client transport of this endpoint's scheme in the
     * TransportRepository (which boots the runtime if it is not running yet).
     *
     * @param properties the call context data, read by the transport (timeouts, credentials)
     */
    public Connection newConnection(TransportMethod method, Map properties) throws IOException
    {
        // The first lookup in a JVM may boot WASP; null means the boot registered no repository.
        TransportRepository repository = (TransportRepository) Context.getInstance(
                "org.garnetor.transport.TransportRepository");

        if (repository == null)
        {
            throw new IOException("No transport repository to connect to " + toExternalForm());
        }

        // Transports of the scheme come in the repository's order; those without the CLIENT bit
        // are skipped.
        Transport[] transports = repository.getTransportForScheme(getScheme());

        for (int i = 0; i < transports.length; i++)
        {
            // getType is a bit set, so a transport of type 3 (server and client) counts as a
            // client.
            if ((transports[i].getType() & Transport.CLIENT) != 0)
            {
                // The transport gets this endpoint itself, so it sees the userinfo and query too.
                return transports[i].newConnection(this, method, properties);
            }
        }

        throw new IOException("No client transport for scheme '" + getScheme() + "' to connect to " +
            toExternalForm());
    }
}
