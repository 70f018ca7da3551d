package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Receives the requests of the server transports and hands each to the endpoint published
 * under its path (normalised, without a trailing slash), through the endpoint's adaptor
 * template; a path with no endpoint is answered 404 Not Found.
 */
public class Dispatcher implements Module, ConnectionHandler
{
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.Dispatcher");

    private TransportRepository repository;
    /** path to its ServiceEndpointImpl */
    private Map endpoints = Collections.synchronizedMap(new HashMap());
    /**
     * Always an array, empty but never null.
     */
    private CallMediator[] mediators = new CallMediator[0];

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
            // Clearing the handler stops the repository from handing further requests here.
            repository.setHandler(null);
            repository = null;
        }
    }

    public void handle(Connection connection) throws IOException
    {
        // The raw path is keyed the same way as at registration, so "services/echo/" finds
        // "/services/echo".
        String path = connection.getURI().getPath();
        ServiceEndpointImpl se = getEndpoint(path);

        if (se != null)
        {
            dispatch(connection, se);
            return;
        }

        log.debug("No service published at " + path);

        OutputMessage output = connection.getOutputMessage();

        // With no output message, the unknown path gets no reply at all.
        if (output != null)
        {
            output.setStatusCode(404);
            output.setContentType("text/plain; charset=utf-8");
            // The bytes are UTF-8 to match the declared charset.
            output.write(("No service is published at " + path).getBytes(Constants.UTF_8));
            output.close();
        }
    }

    /**
     * Serves the call with the thread's state set to it (server processing, the endpoint's and
     * its instance's contexts, a call context over the endpoint data holding the connection
     * under "wasp.transport.connection"); the state the pool thread had is put back after.
     */
    private void dispatch(Connection connection, ServiceEndpointImpl se)
    {
        // Pool threads are reused, so the thread's previous state is saved here and put back in
        // the finally block, even when dispatch throws.
        CurrentImpl.ThreadLocals tl = ((CurrentImpl) Context.getInstance(
                "org.ixretia.wasp.webservice.ICurrent")).getThreadLocals();
        int processingType = tl.processingType;
        CallContext callContext = tl.callContext;
        ServiceEndpointContext endpointContext = tl.serviceEndpointContext;
        ServiceInstanceContext instanceContext = tl.serviceInstanceContext;

        try
        {
            tl.processingType = 2;
            tl.serviceEndpointContext = se.getContext();
            tl.serviceInstanceContext = se.getServiceInstance().getContext();
            // Each call gets a fresh call context over the endpoint's context data.
            tl.callContext = new CallContextImpl(se.getContext().getContextData());
            tl.callContext.getContextData().put(CallContext.TRANSPORT_CONNECTION, connection);
            se.getAdaptorTemplate().dispatch(tl, connection, se, null);
        }
        finally
        {
            tl.processingType = processingType;
            tl.callContext = callContext;
            tl.serviceEndpointContext = endpointContext;
            tl.serviceInstanceContext = instanceContext;
        }
    }

    /**
     * The mediators every call passes through; none are configured.
     */
    public CallMediator[] getCallMediators()
    {
        return mediators;
    }

    public ServiceEndpointImpl getEndpoint(String path)
    {
        return (ServiceEndpointImpl) endpoints.get(key(path));
    }

    public void register(String path, ServiceEndpointImpl se)
    {
        endpoints.put(key(path), se);
    }

    /**
     * Removes the path's endpoint if it is se; returns whether it was.
     */
    public boolean unregister(String path, ServiceEndpointImpl se)
    {
        synchronized (endpoints)
        {
            // The comparison is by identity, so a stale unregister cannot remove a different
            // endpoint later registered at the same path.
            if (endpoints.get(key(path)) != se)
            {
                return false;
            }
            endpoints.remove(key(path));
            return true;
        }
    }

    private static String key(String path)
    {
        // A null or empty path keys as the root "/".
        if (path == null || path.length() == 0)
        {
            return "/";
        }
        // A leading slash is added and the path normalised if it is not already.
        String p = path.startsWith("/") ? path : "/" + path;
        p = URIPathNormalizer.isNormalized(p) ? p : URIPathNormalizer.normalize(p);
        // A trailing slash is dropped except on the root: "a/b/" keys as "/a/b", "/" stays "/".
        return (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
    }
}
