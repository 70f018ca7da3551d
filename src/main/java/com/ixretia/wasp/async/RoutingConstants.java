/*
 * Call-context keys for message routing; setWSRoutingToContext stores the conversation ID under
 * MESSAGE_ID and the callback URL under REPLY_TO_ENDPOINT and FAULT_TO_ENDPOINT.
 */
package com.ixretia.wasp.async;

public interface RoutingConstants {
    public static final String MESSAGE_ID = "async.routing.message.id";
    public static final String MESSAGE_ID_RECV = "async.routing.message.id.recv";
    public static final String RELATES_TO_MESSAGE_ID = "async.routing.relatesto_message.id";

    public static final String REPLY_TO_ENDPOINT = "async.routing.replyto_endpoint";
    public static final String REPLY_TO_ENDPOINT_RECV = "async.routing.replyto_endpoint.recv";
    public static final String FAULT_TO_ENDPOINT = "async.routing.faultto_endpoint";
    public static final String FAULT_TO_ENDPOINT_RECV = "async.routing.faultto_endpoint.recv";
    
    public static final String ASYNC_TRANSPORT_COUPLING = "async.transport.coupling";
}
