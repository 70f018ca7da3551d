/*
 * Hands each asynchronous response message to a correlated message pool, keyed by the relatesTo id
 * of the current routing path (null when there is none), then parks the request thread on the
 * transport connection.
 */
package com.garnetor.wasp.server;

import com.garnetor.wasp.routing.Path;
import com.garnetor.wasp.routing.WSRoutingHeaderProcessor;
import com.garnetor.xmlrpc.CorrelatedMessagePool;

import org.garnetor.transport.Connection;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.Message;
import org.ixretia.wasp.webservice.XMLService;

public class AsyncRespReceiverXMLService implements XMLService{

    private CorrelatedMessagePool pool;
    
    public void process(Message msg) {
        Path path = WSRoutingHeaderProcessor.getCurrentPath();
        String corrID = null;
        if (path != null){
            corrID = path.relatesTo;
        }
        CallContext context = CallContext.getInstance();
        Connection conn = (Connection)context.get("wasp.transport.connection");
        try{
	    // The message is queued while this thread holds the connection's lock, so a notify from
	    // the pool's consumer cannot arrive before wait starts.
	    synchronized (conn) {
		pool.putMessage(corrID, msg, conn, context);
		conn.wait();
	    }
        } catch (InterruptedException e) {
	    // Restores the interrupt flag so callers can still see it.
	    Thread.currentThread().interrupt();
	}
    }
    
    public AsyncRespReceiverXMLService(CorrelatedMessagePool pool){
        this.pool = pool;
    }
}
