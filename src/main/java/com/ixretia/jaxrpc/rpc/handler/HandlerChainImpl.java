package com.ixretia.jaxrpc.rpc.handler;

import com.garnetor.debug.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

/**
 * A JAX-RPC handler chain: the handlers of a list of HandlerInfos, in that order. Requests pass
 * them first to last, responses and faults last to first; a handler returning false stops the
 * chain, which then returns false.
 */
public class HandlerChainImpl extends ArrayList implements HandlerChain
{
    private static final Category log = Category.getCategory("com.ixretia.jaxrpc.rpc.handler.HandlerChainImpl");

    private String[] roles = new String[0];
    private Map config;

    /**
     * Takes each info's handler from instancePool (info -> Handler, one pool per processing type,
     * 1 client or 2 server), or creates it by its class, calls init(info) and pools it.
     * currentToRealMap, when not null, receives the chain's handler for each info, in order.
     */
    public HandlerChainImpl(List handlerInfos, List currentToRealMap, Map instancePool, int processingType)
    {
        for (int i = 0; i < handlerInfos.size(); i++) {
            HandlerInfo info = (HandlerInfo) handlerInfos.get(i);
            // The pool is keyed by HandlerInfo, so chains built from one pool share the handler
            // instance of the same info.
            Handler handler = (instancePool == null) ? null : (Handler) instancePool.get(info);
            if (handler == null) {
                try {
                    // The handler class needs a public no-argument constructor; any failure to
                    // create it becomes a JAXRPCException.
                    handler = (Handler) info.getHandlerClass().getConstructor(new Class[0]).newInstance(new Object[0]);
                } catch (Exception e) {
                    throw new JAXRPCException("Cannot create handler " + info.getHandlerClass().getName(), e);
                }
                // init runs only when the handler is created; a pooled handler is not initialised
                // again.
                handler.init(info);
                log.debug("Created handler " + handler + " for processing type " + processingType);
                // Pooled only after init returned, so a handler whose init throws is not pooled.
                if (instancePool != null)
                    instancePool.put(info, handler);
            }
            add(handler);
            // The handler added here is the one in the chain, pooled or new, so currentToRealMap
            // entries line up with handlerInfos by index.
            if (currentToRealMap != null)
                currentToRealMap.add(handler);
        }
    }

    public boolean handleRequest(MessageContext context)
    {
        for (int i = 0; i < size(); i++) {
            // The first false stops the chain; later handlers do not see the request, and
            // exceptions from a handler propagate.
            if (!((Handler) get(i)).handleRequest(context))
                return false;
        }
        return true;
    }

    public boolean handleResponse(MessageContext context)
    {
        // Reverse order: the last handler to see the request is the first to see the response.
        for (int i = size() - 1; i >= 0; i--) {
            if (!((Handler) get(i)).handleResponse(context))
                return false;
        }
        return true;
    }

    public boolean handleFault(MessageContext context)
    {
        for (int i = size() - 1; i >= 0; i--) {
            if (!((Handler) get(i)).handleFault(context))
                return false;
        }
        return true;
    }

    public void init(Map config)
    {
        this.config = config;
    }

    /**
     * Destroys the handlers and empties the chain.
     */
    public void destroy()
    {
        for (int i = 0; i < size(); i++)
            ((Handler) get(i)).destroy();
        clear();
    }

    public void setRoles(String[] roles)
    {
        this.roles = roles;
    }

    public String[] getRoles()
    {
        return roles;
    }
}
