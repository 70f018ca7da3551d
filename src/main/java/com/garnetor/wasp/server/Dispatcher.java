package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;

/**
 * Receives the requests of the server transports and finds the service published under the
 * request path. No service can be published yet, so every path is answered 404 Not Found.
 */
public class Dispatcher implements Module, ConnectionHandler
{
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.Dispatcher");

    private TransportRepository repository;

    /**
     * Becomes the handler of the transport repository, which is booted before this module, so
     * the preloaded servers have it when they start.
     */
    public void load(Configurable c)
    {
        repository = (TransportRepository) Context.getInstance(
                "org.garnetor.transport.TransportRepository");

        if (repository == null)
        {
            log.warn("No transport repository; requests will not reach the dispatcher");
        }
        else
        {
            repository.setHandler(this);
        }
    }

    public void init()
    {
    }

    public void destroy()
    {
        if (repository != null)
        {
            repository.setHandler(null);
            repository = null;
        }
    }

    public void handle(Connection connection) throws IOException
    {
        String path = connection.getURI().getPath();

        log.debug("No service published at " + path);

        OutputMessage output = connection.getOutputMessage();

        if (output != null)
        {
            output.setStatusCode(404);
            output.setContentType("text/plain; charset=utf-8");
            output.write(("No service is published at " + path).getBytes(Constants.UTF_8));
            output.close();
        }
    }
}
