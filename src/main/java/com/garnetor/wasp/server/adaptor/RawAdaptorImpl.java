package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.routing.Path;
import com.garnetor.wasp.routing.WSRoutingHeaderProcessor;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.webservice.RawService;

/**
 * This class serves for binding low level stream based services to the transport 
 * and server core. It provides access to received and response transport stream.  
 * This implementation is thread-safe. 
 */
public class RawAdaptorImpl implements RawAdaptor {

    /**
     * This name is used only as the debug category key.
     */
    private static final String className = "com.garnetor.wasp.server.adaptor.RawAdaptor";
    public static final String VALUE_ANONYMOUS
        = "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous";
    private static final String CLIENT_CONNECTION = "wasp.client.connection";

    private static final Category dbg = Category.getCategory(className);

    private InterceptorRepositoryImpl interceptorRepository;

    public RawAdaptorImpl() {
        // The repository is fetched once per adaptor and shared by every request it handles.
        this.interceptorRepository = (InterceptorRepositoryImpl)
                Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
    }

    public void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep) {
    }

    /**
     * Method invoked immediatelly after receiving a message by the transport.
     * Runs the service's transport interceptor chain on the connection.
     * @param threadCtx
     * @param ep
     * @param connection
     * @throws StopProcessingException
     * @throws RawAdaptorException
     */
    public void startRequest(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                              , Connection connection)
                throws StopProcessingException, RawAdaptorException {
        try {
            processInterceptors(ep, connection);
        } catch (IOException ie) {
            throw new RawAdaptorException(ie);
        } catch (StopProcessingException e) {
            // This is rethrown unchanged so the caller can tell "stop processing" apart from a
            // real failure, which the next catch would otherwise wrap.
            throw e;
        } catch (Throwable t) {
            throw new RawAdaptorException(t);
        }
    }

    /**
     * Method invoked after the processing of the request and before the dispatching of the invocation to the 
     * target service. The output port is active during the call. However the call channel allocated 
     * by the server can be closed during processing and replaced by separate one. 
     * @param threadCtx
     * @param connection
     * @param inMulti
     */
    public void prepareReply(CurrentImpl.ThreadLocals threadCtx, Connection connection
                                , String inMulti) {

        /* multipart input is left untouched */
        if (inMulti != null) {
            return;
        }

        // The remaining steps decide whether the reply goes back on this request channel or to a
        // separate address.
        Map context = threadCtx.callContext.getContextData();

        /**
         * if we got faultTo, we will send replies back also on that
         * address. that addrss should support the transport
         */
        String replyTo = (String) context.get("wsa.replyTo");
        if (replyTo == null) {
            // With no replyTo, a faultTo address is used for replies as well, so that address must
            // support the transport.
            replyTo = (String) context.get("wsa.faultTo");
        }
        if (replyTo != null) {
            /* check for role - anonymous, as that would set our reply to http */
            if (RawAdaptorImpl.VALUE_ANONYMOUS.equals(replyTo)) {
                // The anonymous role means "reply on this channel", so it is handled as if no
                // reply address were given.
                replyTo = null;
            }
        } else {
            // Only when neither addressing header is present is the first reverse "via" of the
            // routing path used; an empty value is ignored.
            Path p = WSRoutingHeaderProcessor.getCurrentPath(context);
            if (p != null && p.rev != null && p.rev.via != null
                        && p.rev.via.length != 0 && p.rev.via[0].value != null) {
                if (p.rev.via[0].value.length() != 0) {
                    replyTo = p.rev.via[0].value;
                }
            }
        }

        /* if someone set a replyTo for us, we need to respond in 202 and
           close the request channel */
        try {
            if (replyTo != null) {

                OutputMessage outp;
                // When the transport offers no output message, nothing is sent back on the request
                // channel.
                if ((outp = connection.getOutputMessage()) != null) {
                    /* signalize that this is the async response */
                    context.put("async.transport.coupling", new Boolean(true));

                    /* signalize that we will not wait for asynchronous response */                    
                    /* and answer in the request channel */
                    outp.setStatusCode(202);

                    /* we are not supporting the keepalive for now */
                    outp.setStringHeader("Connection", "close");

                    /* defaulting the output to 0 length */
                    outp.setStringHeader("Content-length", "0");

                    outp.close();
                    // After closing, clearing the output lets startReply and startFault find no
                    // output message; then only prepareOutputConnection can supply a new one.
                    connection.setOutputMessage(null);
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged, so processing of the request goes on.
            dbg.warn("Error closing request-channel output message: ", e);
        }
    }

    /**
     * Method invoked before the send of the reply.
     * @param threadCtx
     * @param ep
     * @param connection
     * @param statusCode
     * @throws RawAdaptorException
     */
    public void startReply(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection, Integer statusCode)
                throws RawAdaptorException {
        try {
            Map callContextData = threadCtx.callContext.getContextData();

            // This must run before the null check below, because it can swap in the output of a
            // new outgoing connection.
            prepareOutputConnection(ep, connection, callContextData);

            //if adaptor didn't changed the connection.getOutputMessage() to non-null
            //the connection does not support output
            if (connection.getOutputMessage() == null) {
                throw new RuntimeException("Transport does not support sending responses");
            }

            // finds and removes status code from CallContext Data if exists
            // if not, uses argument value
            Integer ccStatusCode = (Integer) callContextData
                    .remove("transport.StatusCode");

            int sc;
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else if (statusCode != null) {
                sc = statusCode.intValue();
            } else {
                // Precedence is: call-context value, then the argument, then 200 for a normal
                // reply.
                sc = 200;
            }
            connection.getOutputMessage().setStatusCode(sc);
        } catch (Throwable t) {
            throw new RawAdaptorException(t);
        }
    }


    /**
     * according to reply to set in the ContextData creates new connection,
     * passes it through interceptor chain and set the new output connection in
     * the passed connection
     * @param ep
     * @param connection
     * @param callContextData
     * @throws MalformedURLException
     * @throws IOException
     */
    private void prepareOutputConnection(ServiceEndpointImpl ep
                                         , Connection connection
                                         , Map callContextData)
                throws MalformedURLException, IOException {
        String reversePath = (String)
                callContextData.get("async.routing.replyto_endpoint.recv");
        if (reversePath != null && !"".equals(reversePath)) {
            Connection clientConnection;
            try {
                // A fresh message id is made for the outgoing reply, and it is linked to the id of
                // the received message through the relates-to key.
                String messageID = "uuid:" + UUID.uuidgen();
                callContextData.put("async.routing.message.id", messageID);
                String recvMsgId = (String) callContextData.get("async.routing.message.id.recv");
                callContextData.put("async.routing.relatesto_message.id", recvMsgId);
                clientConnection = new Endpoint(reversePath).newConnection(TransportMethod.POST, callContextData);

                // The client connection is stored so that endCall can close its input message
                // afterwards.
                callContextData.put(CLIENT_CONNECTION, clientConnection);
            } catch (MalformedURLException e) {
                throw e;
            }

            try {
                // The service's transport interceptors also run on the outgoing connection; a stop
                // request from them is only logged and the reply is still sent.
                processInterceptors(ep, clientConnection);
            } catch (StopProcessingException e) {
                // if the clients interceptors fails,
                // the server cannot do anything about it...
                dbg.warn(e);
            }

            try {
                OutputMessage outputMessage = connection.getOutputMessage();
                if (outputMessage != null) {
                    // The original requester gets 202 and an empty, closed channel, because the
                    // real reply goes to the reverse path.
                    outputMessage.setStatusCode(202);
                    outputMessage.close();
                }
            } catch (Throwable e) {
                dbg.warn("Error closing request-channel output message: ", e);
            }
            // From here on, writes to the request connection go to the new outgoing connection.
            connection.setOutputMessage(clientConnection.getOutputMessage());
        }
    }

    /**
     * Method invoked before the send of the fault.
     * @param threadCtx
     * @param ep
     * @param connection
     * @param statusCode
     */
    public void startFault(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection, Integer statusCode) {
        try {
            Map callContextData = threadCtx.callContext.getContextData();

            prepareOutputConnection(ep, connection, callContextData);

            if (connection.getOutputMessage() == null) {
                throw new RuntimeException("Transport does not support sending responses");
            }

            // finds and removes status code from CallContext Data if exists
            // if not, uses argument value
            Integer ccStatusCode = (Integer) callContextData
                    .remove("transport.StatusCode");

            int sc;
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else if (statusCode != null) {
                sc = statusCode.intValue();
            } else {
                // A fault with no status code from the context or the argument defaults to 500.
                sc = 500;
            }

            connection.getOutputMessage().setStatusCode(sc);
        } catch (Throwable t) {
            // Unlike startReply, failures come out unchecked, since this method declares no
            // checked exceptions.
            throw new RuntimeWrappedException(t);
        }
    }

    /**
     * Method invoked to process the request by passing the connection
     * to the raw service.
     * @param threadCtx
     * @param ep
     * @param connection
     * @throws RawAdaptorException
     */
    public void dispatch(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection)
                throws RawAdaptorException {
        try {
            WSRegistry registry = (WSRegistry) threadCtx.serviceEndpointContext
                        .getContextData().get("core.ws_registry");

            /* get the service implementation */
            RawService service = null;
            try {
                // A service that does not implement RawService is logged and turned into a
                // RawAdaptorException rather than a raw ClassCastException.
                service = (RawService) registry.getService(null);
            } catch (ClassCastException cce) {
                dbg.error("Invalid service type supplied, this adaptor requires service "
                        + "implementation derived from the 'org.ixretia.wasp.webservice.RawService' "
                        + "interface");
                throw new RawAdaptorException(new RuntimeWrappedException("Invalid type of service encountered", cce));
            }

            try {
                service.process(connection);
            } catch (Throwable t) {
                // Failures inside the service are wrapped separately so they can be told apart
                // from adaptor failures; the catch below passes RawAdaptorException subtypes
                // through as they are.
                throw new RawServiceException(t);
            }
        } catch (RawAdaptorException rae) {
            throw rae;
        } catch (Throwable t) {
            throw new RawAdaptorException(t);
        }
    }

    /**
     * Method called after sending reply/fault.
     * @param threadCtx
     * @param ep
     * @param connection
     */
    public void endCall(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection) {
        try {
            OutputMessage outmsg = connection.getOutputMessage();
            if (outmsg != null) {
                outmsg.close();
                // Clearing the output after closing keeps a second endCall from closing it again.
                connection.setOutputMessage(null);
            }

            // Try to close other connections here:
            Map cData = threadCtx.callContext.getContextData();
            Connection cConnection = (Connection) cData.get(CLIENT_CONNECTION);
            // Only a client connection opened by prepareOutputConnection is found here; its input
            // message is closed and cleared.
            if ((cConnection != null) && (cConnection.getInputMessage() != null)) {
                cConnection.getInputMessage().close();
                cConnection.setInputMessage(null);
            }
        } catch (Throwable t) {
            //warn only, we where in the end, we can't do anything about it.
            dbg.warn("Unexpected error during endCall():", t);
        }
    }

    /** 
     * Method invoked to destroy adaptor state and free allocated resources  
     */
    public void destroy() {
    }

    /**
     * Runs the interceptor chain named by the endpoint; with no chain id, or no chain found for
     * it, nothing happens.
     */
    private void processInterceptors(ServiceEndpointImpl serviceEndpoint
                                     , Connection connection)
                throws IOException, StopProcessingException {
        // processing after "arrived" event
        String serviceTIs = serviceEndpoint.getInterceptorsID();
        if (serviceTIs != null) {
            TransportInterceptorChain iChain = (TransportInterceptorChain)
                    interceptorRepository.getChain(serviceTIs);
            if (iChain != null) {
                iChain.intercept(connection);
            }
        }
    }

}
