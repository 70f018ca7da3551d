package org.ixretia.wasp.client;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Opens the transport connections of a service client.
 */
public abstract class RAWInvocationHelper
{
    /**
     * Opens a connection to uri with the client's call context data (which carries the
     * connection timeout "wasp.transport.connection.timeout"), runs the client's transport
     * interceptors on it and puts it into the call context as "wasp.transport.connection".
     */
    public static Connection createConnection(ServiceClient sc, String uri, TransportMethod method)
        throws LookupException, StopProcessingException, IOException
    {
        // The connection is put into this same map at the end, and the map also supplies the
        // connection timeout.
        Map data = sc.getCallContext().getContextData();
        Connection con;
        try {
            con = new Endpoint(uri).newConnection(method, data);
        } catch (MalformedURLException e) {
            // A bad address is reported as a lookup failure, keeping the URL exception as its
            // cause.
            throw new LookupException("Malformed service address " + uri, e);
        }
        // This cast requires a ServiceClientImpl; any other ServiceClient fails with
        // ClassCastException.
        String id = ((ServiceClientImpl)sc).getInterceptorsID();
        if (id != null) {
            InterceptorRepositoryImpl repository = (InterceptorRepositoryImpl)Context.getInstance(
                "com.garnetor.wasp.interceptor.InterceptorRepository");
            // A missing repository or chain skips interception, and the connection is used as
            // opened.
            TransportInterceptorChain chain = (repository == null) ? null : (TransportInterceptorChain)repository.getChain(id);
            if (chain != null) {
                // If an interceptor throws StopProcessingException, the connection is never put
                // into the call context.
                chain.intercept(con);
            }
        }
        data.put(CallContext.TRANSPORT_CONNECTION, con);
        return con;
    }
}
