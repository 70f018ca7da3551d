package org.garnetor.webservice.client;

import java.lang.reflect.Proxy;

/**
 * Finds the client proxy behind an object.
 */
public class WebServiceHelper
{
    /**
     * The object itself when it is a client proxy, or the invocation handler of a dynamic proxy
     * when that is one; null for any other object.
     */
    public static WebService getWebService(Object o)
    {
        // instanceof is false for null, so null falls through to the next check.
        if (o instanceof WebService) {
            return (WebService)o;
        }
        // isProxyClass comes first because getInvocationHandler throws IllegalArgumentException
        // for a non-proxy object.
        if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof WebService) {
            return (WebService)Proxy.getInvocationHandler(o);
        }
        return null;
    }
}
