package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.soap.MustUnderstandException;
import com.garnetor.wasp.serialization.attachments.MessageAttachmentSerializer;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.XMLService;

/**
 * The XML adaptor: reads the request into a SOAP message, hands it to the OnewayListener,
 * ReqRespListener or XMLService of the endpoint, and writes the reply or a SOAP fault in the
 * request's protocol. It keeps no state of its own, so one instance serves every request.
 */
public class XMLAdaptorImpl implements XMLAdaptor
{
    private static final Category dbg = Category.getCategory("com.garnetor.wasp.server.adaptor.XMLAdaptorImpl");

    public void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep)
    {
    }

    /**
     * Reads the whole request into a WaspInternalSOAPMessage left in mc, and puts its protocol
     * into the call context as "wasp.xml.protocol".
     */
    public void startRequest(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws XMLAdaptorException
    {
        // Its input message carries the raw request.
        Connection connection = (Connection) mc.getProperty(SOAP_MCONTEXT_CONNECTION);
        try {
            MessageSource source = MessageSourceFactory.newInstance().getMessageSource(connection.getInputMessage(), mc);
            // The factory is made for SOAP 1.1, but the protocol recorded next is the one msg
            // reports, and later replies and faults follow it.
            WaspInternalSOAPMessage msg = (WaspInternalSOAPMessage) WaspMessageFactory.newInstance(
                WaspSOAPMessage.XML_PROTOCOL_SOAP11).createMessage(source);
            mc.setMessage(msg);
            // Set before the handler chain runs, so a fault from here on uses the request's
            // protocol. If reading failed, faults fall back to 1.1.
            threadCtx.callContext.getContextData().put(CallContext.XML_PROTOCOL, msg.getXMLProtocol());
        } catch (Exception e) {
            throw new XMLAdaptorException(e);
        }
        // Input handlers see the request only once it is fully read. A stop raises
        // XMLAdaptorStopException.
        runHandlerChain(threadCtx, mc, ep, 1);
    }

    /**
     * Releases the request in mc and replaces it by an empty reply of its protocol, for the Java
     * adaptor to write into.
     */
    public void prepareReply(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws XMLAdaptorException
    {
        try {
            // The request is released before the reply replaces it, so nothing refers to it
            // afterwards.
            release(mc.getMessage());
            mc.setMessage(newMessage(threadCtx));
        } catch (Exception e) {
            throw new XMLAdaptorException(e);
        }
    }

    /**
     * Writes the reply in mc, then the attachments its serializers queued; after a one-way call
     * there is none.
     */
    public void startReply(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws XMLAdaptorException
    {
        // A one-way call left no message in mc, so there is nothing to write.
        if (mc.getMessage() == null) {
            return;
        }
        // Output handlers may still change the reply before it is serialized.
        runHandlerChain(threadCtx, mc, ep, 2);
        try {
            write(mc);
            // Attachments follow the envelope on the same output.
            MessageAttachmentSerializer.sendAttachments(((Connection) mc.getProperty(SOAP_MCONTEXT_CONNECTION)).getOutputMessage());
        } catch (Exception e) {
            throw new XMLAdaptorException(e);
        }
    }

    /**
     * Writes a SOAP fault of the request's protocol (a 1.1 Server or 1.2 Receiver fault, or
     * MustUnderstand for a MustUnderstandException, whose reason is t's message), or, when t is null, the fault the Java adaptor put into mc.
     */
    public void startFault(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep,
                           Throwable t)
    {
        try {
            // With t null, the message already in mc is the fault and is written as is.
            if (t != null) {
                SOAPMessage fault = newMessage(threadCtx);
                boolean soap12 = WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(protocol(threadCtx));
                String reason = (t.getMessage() != null) ? t.getMessage() : t.getClass().getName();
                boolean mu = t instanceof MustUnderstandException;
                fault.getSOAPBody().addFault(soap12 ? (mu ? SOAPConstants.SOAP_MUSTUNDERSTAND_FAULT : SOAPConstants.SOAP_RECEIVER_FAULT)
                                             : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, mu ? "MustUnderstand" : "Server"), reason);
                // The old message is released only after the fault was built, so a failure above
                // leaves mc unchanged.
                release(mc.getMessage());
                mc.setMessage(fault);
            }
            // Fault handlers run in either case, on whichever fault is in mc.
            runHandlerChain(threadCtx, mc, ep, 12);
            write(mc);
            // Set only after the fault was written; a failure before that leaves it unset.
            mc.setProperty(SOAP_MCONTEXT_FAULT_GENERATED, Boolean.TRUE);
        } catch (Exception e) {
            // Logged, not thrown, because there is no further fault to fall back to.
            dbg.error("Cannot write SOAP fault", e);
        }
    }

    /**
     * Hands the request to the endpoint's service.
     * @return true for a one-way call, which gets no reply
     */
    public boolean dispatch(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws XMLAdaptorException
    {
        WSRegistry registry = (WSRegistry) threadCtx.serviceEndpointContext.getContextData().get("core.ws_registry");
        Object service = registry.getService(null);
        SOAPMessage msg = mc.getMessage();
        try {
            // Checked in this order; a service implementing several of these types is handled as
            // the first match.
            if (service instanceof OnewayListener) {
                ((OnewayListener) service).onMessage(msg);
                // the listener keeps the request; it is not released here
                mc.setMessage(null);
                return true;
            }
            if (service instanceof ReqRespListener) {
                SOAPMessage reply = ((ReqRespListener) service).onMessage(msg);
                // A listener may return the request itself as its reply. The request is released
                // only when a different message comes back.
                if (reply != msg) {
                    release(msg);
                }
                // A null reply becomes an empty message of the request's protocol.
                mc.setMessage((reply == null) ? newMessage(threadCtx) : reply);
                return false;
            }
            if (service instanceof XMLService) {
                // the view is live: the service's header changes go back in the reply
                ((XMLService) service).process(MessageConvertor.convertSOAPMessage((WaspSOAPMessage) msg, true, false));
                // mc still holds the request, so it is also what startReply writes back.
                return false;
            }
        } catch (Exception e) {
            throw new XMLAdaptorException(e);
        }
        // Reached when the service is none of the three types.
        throw new XMLAdaptorException(new UnsupportedOperationException(
            "The Java mapping is not available for " + service.getClass().getName() + " at " + ep.getPath()));
    }

    /**
     * Closes the reply and releases the message in mc.
     */
    public void endCall(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
    {
        Connection connection = (Connection) mc.getProperty(SOAP_MCONTEXT_CONNECTION);
        // A missing connection or output is tolerated, and the message is still released.
        OutputMessage output = (connection == null) ? null : connection.getOutputMessage();
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            dbg.warn("Unable to close connection:", e);
        }
        // Releasing null or a message that is not a WaspSOAPMessage does nothing.
        release(mc.getMessage());
    }

    public void destroy()
    {
    }

    /**
     * Runs the endpoint's server handler chain (its context data "core.handler.processing.id",
     * DefaultServerHandlers when unset) in direction 1 (input), 2 (output) or 12 (fault). A stop
     * on input skips the service, and the reply is what the chain left in mc; an error on input
     * or output ends in a fault, one on a fault is only logged.
     */
    private void runHandlerChain(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep,
                                 int direction) throws XMLAdaptorException
    {
        String id = (String) ep.getContext().getContextData().get("core.handler.processing.id");
        if (id == null) {
            id = HandlerRepository.HandlerChainRepresentation.DEF_SERVER_HANDLERS;
        }
        HandlerChainInvoker invoker = HandlerChainInvoker.getServerChainInvoker();
        HandlerChainInvoker.State state = (direction == 1) ? invoker.processInput(mc, id)
            : (direction == 2) ? invoker.processOutput(mc, id) : invoker.processFault(mc, id);
        if (state.statusCode == HandlerChainInvoker.State.ERROR) {
            // A failing fault chain must not throw, since startFault has nothing to fall back to.
            if (direction == 12) {
                dbg.error("Fault handlers of " + ep.getPath() + " failed", state.thrownException);
            } else {
                throw new XMLAdaptorException(state.thrownException);
            }
        } else if (state.statusCode == HandlerChainInvoker.State.STOP && direction == 1) {
            throw new XMLAdaptorStopException();
        }
    }

    private static String protocol(CurrentImpl.ThreadLocals threadCtx)
    {
        String protocol = (String) threadCtx.callContext.getContextData().get(CallContext.XML_PROTOCOL);
        // Anything other than SOAP 1.2, unset included, counts as 1.1.
        return WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(protocol) ? protocol : WaspSOAPMessage.XML_PROTOCOL_SOAP11;
    }

    /**
     * An empty message of the request's protocol (SOAP 1.1 when the request was not read).
     */
    private static SOAPMessage newMessage(CurrentImpl.ThreadLocals threadCtx) throws Exception
    {
        return WaspMessageFactory.newInstance(protocol(threadCtx)).createMessage();
    }

    private static void write(SOAPMessageContext mc) throws Exception
    {
        SOAPMessage msg = mc.getMessage();
        Connection connection = (Connection) mc.getProperty(SOAP_MCONTEXT_CONNECTION);
        OutputMessage output = connection.getOutputMessage();
        // Saved first so the MIME headers, Content-Type among them, match the body about to be
        // written.
        if (msg.saveRequired()) {
            msg.saveChanges();
        }
        String[] type = msg.getMimeHeaders().getHeader("Content-Type");
        // Without a Content-Type header the output keeps its own.
        if (type != null && type.length > 0) {
            output.setContentType(type[0]);
        }
        msg.writeTo(output);
    }

    private static void release(SOAPMessage msg)
    {
        // null fails instanceof and is skipped.
        if (msg instanceof WaspSOAPMessage) {
            ((WaspSOAPMessage) msg).release();
        }
    }
}
