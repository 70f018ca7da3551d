/*
 * Sends client SOAP messages and returns the replies, either over a blocking connection or through
 * the async runtime. The call path builds a message context that carries the current thread
 * locals, then runs the outgoing handlers. It opens a POST connection, or a GET connection whose
 * URI is built from the serialized message, and writes the message for POST. `_receive` then
 * parses the response and runs the input or fault handlers over it. `send` and `beginCall` instead
 * queue a MessageHolder for `sendReceiveMsg`, and `endCall` waits for the result and runs the
 * incoming handlers. Every public method that saves state brackets its work with `startProcessing`
 * and `endProcessing` in a finally block.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;
import com.garnetor.soap.MustUnderstandException;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.async.MessageQueue;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.soap.GETInputMessageWrapper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.client.RAWInvocationHelper;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

public class XMLInvocationHelperImpl {
    private static Category log = Category.getCategory("com.ixretia.wasp.client.XMLInvocationHelperImpl");
    /**
     * Shared by all calls; `_receive` uses it to turn a connection's input message into a
     * MessageSource for the reply.
     */
    private static MessageSourceFactory messageSourceFactory = MessageSourceFactory.newInstance();
    private static XMLInvocationHelperImpl instance;

    /**
     * Lazy singleton, synchronized so that concurrent first calls still create one instance. The
     * object holds no fields, so every caller shares it without interference.
     */
    private synchronized static XMLInvocationHelperImpl getInstance() {
        if (instance == null) {
            instance = new XMLInvocationHelperImpl();
        }
        return instance;
    }

    /**
     * Blocking request/reply entry point. The context built here binds the caller's thread locals
     * to the message before `_call` decides between the async and direct paths.
     */
    public static SOAPMessage call(SOAPMessage message, ServiceClient serviceClient, boolean saveCurrentState) throws XMLInvocationException, RemoteException {
        XMLInvocationHelperImpl impl = getInstance();
        SOAPMessageContext msgContext = impl.createAndSetupMessageContext(message);

        return impl._call(msgContext, serviceClient, saveCurrentState);
    }

    /**
     * Returns the reply after the incoming handlers have run. It returns null when the server
     * answers 202 or 204, or when there is no input message.
     */
    private SOAPMessage _call(SOAPMessageContext msgContext, ServiceClient serviceClient, boolean saveCurrentState) throws XMLInvocationException, RemoteException {
        if (serviceClient.getAsyncTransport() != null) {
            // With an async transport the call is made blocking by pairing `beginCall` and
            // `endCall`. `beginCall` builds its own context, so only the message is taken from
            // `msgContext` here.
            AsyncConversation ac = beginCall(msgContext.getMessage(), serviceClient);
            try {
                return endCall(ac, saveCurrentState);
            } finally {
                // Runs even when `endCall` throws a timeout or handler error, so the conversation
                // is always finished.
                ac.finish();
            }
        } else {
            Connection con;
            ServiceClientImpl.CurrentSaver saver = null;
            // The saver records the current state so that `endProcessing` in the finally block can
            // restore it after the call.
            if (saveCurrentState) saver = ((ServiceClientImpl) serviceClient).startProcessing();
            try {
                try {
                    // A GET request carries the whole message in its URI, so only the POST branch
                    // writes a body with `sendMessage`.
                    if (((WaspMessageFactory) ((WaspInternalSOAPMessage) msgContext.getMessage()).getMessageFactory()).getTransportMethod().equals("get")) {
                        con = processGETMessage(serviceClient, msgContext);
                    } else {
                        con = processMessage(serviceClient, msgContext);
                        sendMessage(msgContext.getMessage(), con);
                    }
                } catch (StopProcessingException ex) {
                    // Outgoing handlers stopped the call. Nothing was sent, and the message the
                    // input handlers left in the context is returned as the reply.
                    return msgContext.getMessage();
                }
                return _receive(con, serviceClient, msgContext);
            } finally {
                if (saveCurrentState) ((ServiceClientImpl) serviceClient).endProcessing(saver);
            }
        }
    }

    /**
     * One-way send. The handlers run on this thread, and the actual write and read happen later in
     * the async runtime.
     */
    public static void send(SOAPMessage message, ServiceClient serviceClient) throws RemoteException {
        XMLInvocationHelperImpl impl = getInstance();
        ServiceClientImpl.CurrentSaver saver = ((ServiceClientImpl) serviceClient).startProcessing();
        try {
        SOAPMessageContext msgContext = impl.createAndSetupMessageContext(message);
        try {
            // The returned connection is not kept here. `sendReceiveMsg` later reads the
            // connection from the queued call context instead.
            impl.processByTransportMethod(serviceClient, msgContext);
        } catch (StopProcessingException ex) {
            // as in call, a stop sends nothing
            return;
        }
        // The snapshot is taken after the handlers have run, so the queued work sees the call
        // context as the handlers left it.
        ServiceClientImpl.CurrentSaver currentSaver = ((ServiceClientImpl) serviceClient).cloneCurrentSaver();
        AsyncRuntimeManager.submitMsg(new MessageQueue.MessageHolder(msgContext, serviceClient, currentSaver));
        } finally {
            ((ServiceClientImpl) serviceClient).endProcessing(saver);
        }
    }

    /**
     * Starts an async call and returns the conversation at once. The conversation is registered
     * with the runtime before any handler runs.
     */
    public static AsyncConversation beginCall(SOAPMessage message, ServiceClient serviceClient) throws XMLInvocationException, RemoteException {
        AsyncConversationImpl asyncResult = new AsyncConversationImpl(serviceClient);
        asyncResult.invocationStarted();
        AsyncRuntimeManager.setup(asyncResult);
        ServiceClientImpl.CurrentSaver saver = ((ServiceClientImpl) serviceClient).startProcessing();
        try {
        XMLInvocationHelperImpl impl = getInstance();
        SOAPMessageContext msgContext = impl.createAndSetupMessageContext(message);
        asyncResult.setSoapMessageContext(msgContext);
        // Lets `_receive` pass a 202/204 response straight to this conversation instead of closing
        // it.
        msgContext.setProperty("runtime.invocation.async.asyncresult", asyncResult);

        boolean stopped = false;
        try {
            impl.processByTransportMethod(serviceClient, msgContext);
        } catch (StopProcessingException ex) {
            // as in call, a stop sends nothing and the message the handlers leave is the reply
            stopped = true;
        }
        ServiceClientImpl.CurrentSaver currentSaver = ((ServiceClientImpl) serviceClient).cloneCurrentSaver();
        asyncResult.setCallContext(currentSaver.callContext);
        // A stopped call never reaches the runtime: the handler-produced message completes the
        // conversation immediately, so `endCall` does not block on the network.
        if (stopped) asyncResult.onMessage(msgContext.getMessage());
        else AsyncRuntimeManager.submitMsg(new MessageQueue.MessageHolder(msgContext, serviceClient, currentSaver));
        } finally {
            ((ServiceClientImpl) serviceClient).endProcessing(saver);
        }
        return asyncResult;
    }


    /**
     * Always stores the calling thread's thread locals in the new context. The fault checks later
     * read the call context from there.
     */
    private SOAPMessageContext createAndSetupMessageContext(SOAPMessage msg) {
        SOAPMessageContext msgContext = SOAPMessageContextFactory.newInstance();
        msgContext.setMessage(msg);
        setupMessageContext(msgContext, getCurrent().getThreadLocals());
        return msgContext;
    }

    /**
     * The key set here is the one read back in `endCall` and `_receive` to find the call context.
     */
    private void setupMessageContext(SOAPMessageContext msgContext, CurrentImpl.ThreadLocals threadLocals) {
        msgContext.setProperty("core.current.threadlocals", threadLocals);
    }

    /**
     * Rebinds the conversation to the given client before waiting, so the client's handler ID and
     * call context are taken from it.
     */
    public static SOAPMessage endCall(AsyncConversation asyncResult, ServiceClient serviceClient, boolean saveCurrentState) throws XMLInvocationException, RemoteException {
        ((AsyncConversationImpl) asyncResult).setServiceClient(serviceClient);
        return endCall(asyncResult, saveCurrentState);
    }

    /**
     * Blocks in `endInvoke` until a reply arrives. The reply then goes through the fault or input
     * handlers in the context built at `beginCall`.
     */
    public static SOAPMessage endCall(AsyncConversation asyncResult, boolean saveCurrentState) throws RemoteException {
        ServiceClient serviceClient = ((AsyncConversationImpl) asyncResult).getServiceClient();
        XMLInvocationHelperImpl impl = getInstance();
        SOAPMessage msg = impl.waitForMessage(asyncResult);
        if (msg == null) {
            // A null reply counts as a timeout only if the conversation's deadline has passed at
            // this moment; otherwise null is returned as "no reply".
            if (((AsyncConversationImpl) asyncResult).isTimeouted(System.currentTimeMillis())) throw new TimeoutException();
            return null;
        }

        // The handler chain ID comes from the client's context data, whereas `_receive` uses
        // `getHandlersID`.
        String id = (String) serviceClient.getContext().getContextData().get("core.handler.processing.id");
        WaspSOAPMessage wpm = (WaspSOAPMessage) msg;
        String protocol = wpm.getXMLProtocol();
        // Stores the reply's protocol only if the call context has none yet, so a protocol saved
        // on the way out is kept.
        impl.saveProtocol2CallContext(serviceClient.getCallContext(), protocol);

        ServiceClientImpl.CurrentSaver saver = null;
        if (saveCurrentState) {
            saver = ((ServiceClientImpl) serviceClient).startProcessing();
            final CurrentImpl current = (CurrentImpl) Context.getInstance(ICurrent.class);
            // Restores the call context captured at `beginCall`, so the handlers run with the
            // request's context on this thread.
            current.setCallContext(((AsyncConversationImpl) asyncResult).getCallContext());
        }
        try {
            SOAPMessageContext msgContext = ((AsyncConversationImpl) asyncResult).getSoapMessageContext();
            // A conversation with no stored context gets a new one bound to the current thread's
            // thread locals.
            if (msgContext == null) {
                msgContext = impl.createAndSetupMessageContext(msg);
                ((AsyncConversationImpl) asyncResult).setSoapMessageContext(msgContext);
            } else {
                msgContext.setMessage(msg);
            }

            int direction;
            try {
                CurrentImpl.ThreadLocals tls = (CurrentImpl.ThreadLocals) msgContext.getProperty("core.current.threadlocals");
                boolean hasFault = ((WaspInternalSOAPMessage) msg).hasFault(tls.callContext);
                // 12 = fault handling, 1 = input handling
                direction = (hasFault) ? 12 : 1;
            } catch (SOAPException e) {
                throw new XMLInvocationException("Exception while processing incoming message", e);
            }
            // A handler error is raised here as RemoteException. Otherwise the returned message is
            // the one the handlers leave in the context.
            impl.invokeHandlers(id, msgContext, direction);
            return msgContext.getMessage();
        } finally {
            if (saveCurrentState) ((ServiceClientImpl) serviceClient).endProcessing(saver);
        }
    }

    /**
     * Opens a POST connection to the client's service URL. Lookup, stop and I/O failures are all
     * rethrown as XMLInvocationException with the original as cause.
     */
    private static Connection _connect(ServiceClient serviceClient) throws XMLInvocationException {
        try {
            return RAWInvocationHelper.createConnection(serviceClient, serviceClient.getServiceURL(), TransportMethod.POST);
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } catch (StopProcessingException e) {
            throw new XMLInvocationException("Stop processing exception while creating connection", e);
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while creating connection", e);
        }
    }

    /**
     * Same as the POST variant, but it opens a GET connection to the given full URI.
     */
    private static Connection _connect(ServiceClient serviceClient, String uri) throws XMLInvocationException {
        try {
            return RAWInvocationHelper.createConnection(serviceClient, uri, TransportMethod.GET);
        } catch (LookupException e) {
            throw new XMLInvocationException("Lookup exception while creating connection", e);
        } catch (StopProcessingException e) {
            throw new XMLInvocationException("Stop processing exception while creating connection", e);
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while creating connection", e);
        }
    }


    /**
     * Copies the MIME headers onto the output message before writing the body.
     */
    private void sendMessage(SOAPMessage message, Connection con) throws XMLInvocationException {
        try {
            // the transport headers (Content-Type, SOAPAction) are the message's MIME headers
            if (message.saveRequired()) message.saveChanges();
            // `saveChanges` runs first when needed so that the copied headers match the body about
            // to be written.
            for (Iterator i = message.getMimeHeaders().getAllHeaders(); i.hasNext();) {
                MimeHeader header = (MimeHeader) i.next();
                con.getOutputMessage().setStringHeader(header.getName(), header.getValue());
            }
            message.writeTo(con.getOutputMessage());
        } catch (SOAPException e) {
            throw new XMLInvocationException("Exception while writing soap message to output stream", e);
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while writing message to output stream", e);
        }
    }

    /**
     * Creates the connection to the server and then runs the outgoing handlers.
     */
    private Connection processMessage(ServiceClient serviceClient, SOAPMessageContext msgContext) throws RemoteException, StopProcessingException {
        // The connection is opened before the handlers run. When the handlers stop, the connection
        // is left unused.
        Connection con = _connect(serviceClient);
        processHandlers(serviceClient, msgContext);
        return con;
    }

    /**
     * processGETMessage for a message whose factory sends by GET, else processMessage.
     */
    private Connection processByTransportMethod(ServiceClient serviceClient, SOAPMessageContext msgContext) throws RemoteException, StopProcessingException {
        if (((WaspMessageFactory) ((WaspInternalSOAPMessage) msgContext.getMessage()).getMessageFactory()).getTransportMethod().equals("get")) {
            return processGETMessage(serviceClient, msgContext);
        }
        return processMessage(serviceClient, msgContext);
    }

    /**
     * Handlers run first so that any changes they make to the message appear in the serialized URI
     * suffix.
     */
    private Connection processGETMessage(ServiceClient serviceClient, SOAPMessageContext msgContext) throws RemoteException, StopProcessingException {
        processHandlers(serviceClient, msgContext);
        WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) msgContext.getMessage();
        try {
            StringBuffer uri = new StringBuffer();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // For a GET factory the serialized message is the path-and-query part that is appended
            // to the service URL.
            message.writeTo(byteArrayOutputStream);
            String uriLast = byteArrayOutputStream.toString();
            String portLocation = null;
            try {
                portLocation = serviceClient.getServiceURL();
            } catch (LookupException e) {
                throw new RemoteException("Can't get port location", e);
            }
            if (uriLast == null) uriLast = "";
            if (portLocation == null) portLocation = "";
            uri.append(portLocation);
            if ((portLocation.length() != 0) &&
                    (portLocation.charAt(portLocation.length() - 1) != '/') &&
                    (uriLast.length() != 0) && (uriLast.charAt(0) != '/'))
                uri.append('/');
            if (uriLast.length() != 0 && uriLast.charAt(0) == '/' && portLocation.endsWith("/"))
                uri.append(uriLast.substring(1));
            else uri.append(uriLast);

            // A serialization failure is reported as RemoteException rather than
            // XMLInvocationException.
            return _connect(serviceClient, uri.toString());
        } catch (SOAPException e) {
            throw new RemoteException("Can't serialize message.", e);
        } catch (IOException e) {
            throw new RemoteException("Can't serialize message.", e);
        }
    }

    /**
     * Runs the outgoing handlers; when they stop processing, the incoming handlers are run and
     * the StopProcessingException is passed on.
     */
    private void processHandlers(ServiceClient serviceClient, SOAPMessageContext msgContext) throws RemoteException, StopProcessingException {
        // Every outgoing path runs this method, so the request's protocol is recorded here unless
        // the call context already has one.
        SOAPMessage msg = msgContext.getMessage();
        String protocol = ((WaspSOAPMessage) msg).getXMLProtocol();
        saveProtocol2CallContext(serviceClient.getCallContext(), protocol);

        String id = (String) serviceClient.getContext().getContextData().get("core.handler.processing.id");
        try {
            // Direction 2 runs the outgoing chain. An ERROR status has already been thrown inside
            // `invokeHandlers`, so only STOP is checked here.
            HandlerChainInvoker.State state = invokeHandlers(id, msgContext, 2);
            // status 2 = stop processing
            if (state.statusCode == HandlerChainInvoker.State.STOP) {
                throw new StopProcessingException();
            }
        } catch (StopProcessingException ex) {
            // On a stop, the input chain runs over whatever message the output handlers left, so
            // callers can treat that message as the reply.
            invokeHandlers(id, msgContext, 1);
            throw ex;
        }
    }

    /**
     * Parses the server response with the request's message factory and runs the incoming handlers
     * on it.
     */
    private SOAPMessage _receive(Connection con, ServiceClient serviceClient, SOAPMessageContext msgContext) throws XMLInvocationException, RemoteException {
        WaspSOAPMessage wmessage = (WaspSOAPMessage) msgContext.getMessage();
        WaspMessageFactory factory = (WaspMessageFactory) wmessage.getMessageFactory();
        try {
            // A connection with no input message yields null without touching the status code.
            if (con.getInputMessage() == null) return null;
            int sc = con.getInputMessage().getStatusCode();
            // 204 and 202 carry no SOAP reply. Any other code, error codes included, is parsed as
            // a message, because a fault body may be present.
            if (sc != HttpURLConnection.HTTP_NO_CONTENT && sc != HttpURLConnection.HTTP_ACCEPTED) {
                boolean hasFault;
                SOAPMessage inMessage;
                try {
                    InputMessage inputMessage = con.getInputMessage();
                    if (factory.getTransportMethod().equals("get")) {
                        // GET responses are read through a wrapper before a MessageSource is built
                        // from them.
                        inputMessage = new GETInputMessageWrapper(inputMessage);
                    }
                    MessageSource ms = messageSourceFactory.getMessageSource(inputMessage, msgContext);

                    inMessage = factory.createMessage(ms);
                    CurrentImpl.ThreadLocals tls = (CurrentImpl.ThreadLocals) msgContext.getProperty("core.current.threadlocals");
                    // Parse and fault-check failures include the HTTP status code in the exception
                    // message, for example "Server returned error code: 500".
                    hasFault = ((WaspInternalSOAPMessage) inMessage).hasFault(tls.callContext);
                } catch (SOAPException e) {
                    throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, e);
                } catch (TokenizerException e) {
                    throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, e);
                } catch (UnsupportedMessageTypeException e) {
                    throw new XMLInvocationException("Exception while processing incoming message. Server returned error code: " + sc, e);
                }

                // The reply replaces the request in the same context, so the handlers and the
                // caller see the reply and its properties together.
                msgContext.setMessage(inMessage);
                String id = ((ServiceClientImpl) serviceClient).getHandlersID();
                invokeHandlers(id, msgContext, hasFault ? 12 : 1);
                return msgContext.getMessage();
            } else {
                // With no reply body, an async conversation is completed with the raw input
                // message. Otherwise the stream is closed so that it is not left open.
                AsyncConversationImpl ar = (AsyncConversationImpl) msgContext.getProperty("runtime.invocation.async.asyncresult");
                if (ar != null) {
                    ar.onMessage(con.getInputMessage());
                } else {
                    con.getInputMessage().close();
                }
                return null;
            }

        } catch (RemoteException ex) {
            // RemoteException extends IOException, so this catch stops handler and lookup failures
            // from being rewrapped by the IOException branch below.
            throw ex;
        } catch (IOException e) {
            throw new XMLInvocationException("Exception while processing incoming message message. " + e.getMessage(), e);
        }

    }

    /**
     * Delegates to the conversation's `endInvoke`, which returns null in the no-reply case that
     * `endCall` handles.
     */
    private SOAPMessage waitForMessage(AsyncConversation asyncResult) {
        return ((AsyncConversationImpl) asyncResult).endInvoke();
    }

    /**
     * Runs the client handler chain; direction 1 = input, 2 = output, 12 = fault.
     */
    private HandlerChainInvoker.State invokeHandlers(String id, SOAPMessageContext msgContext, int direction) throws RemoteException {
        HandlerChainInvoker invoker = HandlerChainInvoker.getClientChainInvoker();
        HandlerChainInvoker.State state;
        // Uses the client-side chain. Any direction other than 1, 2 or 12 is a programming error
        // and throws an unchecked exception.
        switch (direction) {
            case 1:
                state = invoker.processInput(msgContext, id);
                break;
            case 12:
                state = invoker.processFault(msgContext, id);
                break;
            case 2:
                state = invoker.processOutput(msgContext, id);
                break;
            default:
                throw new RuntimeException("Wrong direction: " + direction);
        }

        // status 3 = error
        if (state.statusCode == HandlerChainInvoker.State.ERROR) {
            // Always throws, so the returned state is never ERROR; callers only have to test for
            // STOP.
            throwHandlerException(state.thrownException);
        }
        return state;
    }

    private void throwHandlerException(Exception thrownException) throws RemoteException {
        // A must-understand failure is reported by listing the headers with no cause attached. Any
        // other handler exception becomes the cause.
        if (thrownException instanceof MustUnderstandException) {
            MustUnderstandException muex = (MustUnderstandException) thrownException;
            QName[] causeHeaders = muex.getCauseHeaders();
            StringBuffer causeList = new StringBuffer();
            // Joins the QNames with commas and no trailing comma; two headers give "{ns}a,{ns}b".
            for (int i = 0; i < causeHeaders.length; i++) {
                causeList.append(causeHeaders[i].toString());
                if (i < (causeHeaders.length - 1)) causeList.append(",");
            }
            throw new RemoteException("Runtime exception occured during processing of handlers." +
                    "No handler found for must understand header:" + causeList);
        } else {
            throw new RemoteException("Runtime exception occured during processing of handlers", thrownException);
        }
    }

    private CurrentImpl getCurrent() {
        return (CurrentImpl) Context.getInstance(ICurrent.class);
    }

    /**
     * First protocol wins: returns true only when this call stored the value.
     */
    private boolean saveProtocol2CallContext(CallContext ctx, String protocol) {
        Map contextData = ctx.getContextData();
        if (!contextData.containsKey("wasp.xml.protocol")) {
            contextData.put("wasp.xml.protocol", protocol);
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    // async invocation methods
    //-----------------------------------------------------------------------------
    public static void destroy() {
        // Shuts down the async runtime that `send` and `beginCall` submit to.
        AsyncRuntimeManager.destroy();
    }

    /**
     * Performs the network part of a queued request, using the connection stored in the queued
     * call context under "wasp.transport.connection".
     */
    public static SOAPMessage sendReceiveMsg(MessageQueue.MessageHolder holder) throws LookupException, RemoteException {
        XMLInvocationHelperImpl impl = getInstance();
        Connection conn = (Connection) holder.currentSaver.callContext.getContextData().get("wasp.transport.connection");
        WaspMessageFactory factory = (WaspMessageFactory) ((WaspInternalSOAPMessage) holder.msg.getMessage()).getMessageFactory();
        // GET requests were already encoded into the connection URI, so only the response is read
        // for them.
        if (!factory.getTransportMethod().equals("get")) {
            impl.sendMessage(holder.msg.getMessage(), conn);
        }
        return impl.receiveMessage(holder, conn);
    }

    /**
     * Binds the queued request's call and service-client contexts to this thread before receiving.
     * The reply handlers and fault check then see the request's state.
     */
    private SOAPMessage receiveMessage(MessageQueue.MessageHolder currentMsg, Connection conn) throws XMLInvocationException, LookupException, RemoteException {
        String serviceURL = null;
        CurrentImpl.ThreadLocals threadLocals = getInstance().getCurrent().getThreadLocals();
        // These assignments change the current thread's shared thread-locals object in place, so
        // they also affect later code on this thread.
        threadLocals.callContext = currentMsg.currentSaver.callContext;
        threadLocals.serviceClientContext = currentMsg.currentSaver.scContext;
        // 1 = client side processing
        threadLocals.processingType = 1;
        // Replaces the context's thread-locals entry so that `_receive` reads the queued call
        // context rather than the one stored at submission.
        getInstance().setupMessageContext(currentMsg.msg, threadLocals);
        serviceURL = currentMsg.client.getServiceURL();

        // Returns null on 202/204 or when the connection has no input message, exactly as
        // `_receive` does.
        return (WaspSOAPMessage) _receive(conn, currentMsg.client, currentMsg.msg);
    }
}
