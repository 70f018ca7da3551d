package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;
import com.garnetor.soap.MustUnderstandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;

/**
 * Runs the handler chain of an id (from the HandlerRepository; a null or unknown id is an empty
 * chain) on a SOAPMessageContext, for the client (processing type 1) or the server (2). On the
 * client output runs handleRequest and input handleResponse, on the server input runs
 * handleRequest and output handleResponse; faults run handleFault. Before input, every
 * mustUnderstand header aimed at this node must be one a handler lists in getHeaders().
 */
public class HandlerChainInvoker
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.rpc.handler.HandlerChainInvoker");

    /**
     * Each run builds its own State, so these two shared instances keep no per-call data.
     */
    private static final HandlerChainInvoker clientInvoker = new HandlerChainInvoker(1);
    private static final HandlerChainInvoker serverInvoker = new HandlerChainInvoker(2);

    /**
     * The outcome of one run: statusCode 0 done, 2 stopped (a handler returned false), 3 error
     * (thrownException: the handler's exception or a MustUnderstandException).
     */
    public static class State
    {
        public static final int DONE = 0;
        public static final int STOP = 2;
        public static final int ERROR = 3;

        public int statusCode = DONE;
        public Exception thrownException;
    }

    private int processingType;

    private HandlerChainInvoker(int processingType)
    {
        this.processingType = processingType;
    }

    public static HandlerChainInvoker getClientChainInvoker()
    {
        return clientInvoker;
    }

    public static HandlerChainInvoker getServerChainInvoker()
    {
        return serverInvoker;
    }

    public State processInput(SOAPMessageContext context, String handlerChainId)
    {
        return process(context, handlerChainId, 1);
    }

    public State processOutput(SOAPMessageContext context, String handlerChainId)
    {
        return process(context, handlerChainId, 2);
    }

    public State processFault(SOAPMessageContext context, String handlerChainId)
    {
        // 12 marks the fault direction, which ignores the processing type.
        return process(context, handlerChainId, 12);
    }

    /**
     * direction: 1 input, 2 output, 12 fault.
     */
    private State process(SOAPMessageContext context, String handlerChainId, int direction)
    {
        State state = new State();
        HandlerChain chain = getChain(handlerChainId);
        try {
            // Input is checked even without a chain, so an unknown id rejects every mustUnderstand
            // header aimed at this node.
            if (direction == 1)
                checkMustUnderstand(context, chain);
            if (chain == null)
                return state;
            boolean go;
            if (direction == 12)
                go = chain.handleFault(context);
            else if (direction == (processingType == 1 ? 2 : 1))
                go = chain.handleRequest(context);
            else
                go = chain.handleResponse(context);
            // A false return gives STOP; the handler chain's caller decides what follows.
            if (!go)
                state.statusCode = State.STOP;
        } catch (Exception e) {
            log.debug("Handler chain " + handlerChainId + " failed: " + e);
            state.statusCode = State.ERROR;
            state.thrownException = e;
        }
        return state;
    }

    private HandlerChain getChain(String handlerChainId)
    {
        if (handlerChainId == null)
            return null;
        HandlerRepository repository = (HandlerRepository) Context.getInstance(HandlerRepository.HANDLER_REPOSITORY);
        HandlerRepository.HandlerChainRepresentation chain = (repository == null) ? null : repository.getHandlerChain(handlerChainId);
        // Always index 0 of the chain, built for this invoker's processing type.
        return (chain == null) ? null : chain.getHandlerChain(0, processingType);
    }

    /**
     * Throws a MustUnderstandException naming each mustUnderstand header, for this node (no
     * actor, next, ultimate receiver or one of the chain's roles), that no handler understands.
     */
    private static void checkMustUnderstand(SOAPMessageContext context, HandlerChain chain) throws SOAPException, MustUnderstandException
    {
        SOAPMessage message = context.getMessage();
        SOAPHeader header = (message == null) ? null : message.getSOAPPart().getEnvelope().getHeader();
        if (header == null)
            return;
        Set understood = new HashSet();
        // "" stands for a header without actor (see the actor check below); SOAP 1.1 next and SOAP
        // 1.2 next and ultimate receiver all address this node.
        List roles = new ArrayList(Arrays.asList(new String[] {"", SOAPConstants.URI_SOAP_ACTOR_NEXT,
            SOAPConstants.URI_SOAP_1_2_ROLE_NEXT, SOAPConstants.URI_SOAP_1_2_ROLE_ULTIMATE_RECEIVER}));
        if (chain != null) {
            for (Iterator i = chain.iterator(); i.hasNext();) {
                QName[] headers = ((Handler) i.next()).getHeaders();
                // A handler may return null headers; it then understands none.
                if (headers != null)
                    understood.addAll(Arrays.asList(headers));
            }
            roles.addAll(Arrays.asList(chain.getRoles()));
        }
        List missed = new ArrayList();
        for (Iterator i = header.examineAllHeaderElements(); i.hasNext();) {
            SOAPHeaderElement element = (SOAPHeaderElement) i.next();
            String actor = element.getActor();
            if (element.getMustUnderstand() && roles.contains(actor == null ? "" : actor)
                && !understood.contains(element.getElementQName()))
                missed.add(element.getElementQName());
        }
        // Every unmatched header is collected first, so one exception names them all.
        if (missed.size() > 0)
            throw new MustUnderstandException((QName[]) missed.toArray(new QName[missed.size()]));
    }
}
