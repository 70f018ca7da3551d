package org.garnetor.wasp.interceptor;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * The transport interceptors of a service or client, run on each connection before its messages
 * are processed. They may wrap or replace the connection's messages.
 */
public interface TransportInterceptorChain
{
    /**
     * Messages are processed after this returns, so a message replaced here is the one processed.
     */
    public void intercept(Connection c) throws IOException, StopProcessingException;
}
