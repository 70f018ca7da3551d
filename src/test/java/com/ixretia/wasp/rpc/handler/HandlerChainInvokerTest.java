/*
 * Boots the runtime with a handler repository module and three named chains built from the nested
 * handlers: trace (A, B), stop (Stop, T) and fail (Fail). Trace appends the call kind and its
 * configured name to the context's "trace" property, so that text records which handlers ran and
 * in what order. The tests compare that order for the server and client invokers, check that a
 * false return gives STOP and an exception gives ERROR, check that a null or unknown chain gives
 * DONE, and check which mustUnderstand headers raise an error.
 */
package com.ixretia.wasp.rpc.handler;

import static org.junit.Assert.*;

import com.garnetor.soap.MustUnderstandException;
import com.garnetor.transport.RuntimeFixture;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ixretia.wasp.handler.WaspHandlerInfo;

/**
 * Handler chains from the repository's config run by the client and server invokers.
 */
public class HandlerChainInvokerTest
{
    /**
     * The only header Trace reports through getHeaders, so it is the one a Trace chain claims to
     * understand.
     */
    static final QName UNDERSTOOD = new QName("urn:test", "understood");

    /** Appends its name and the call to the "trace" property; understands {urn:test}understood. */
    public static class Trace extends GenericHandler
    {
        String name;

        public void init(HandlerInfo info)
        {
            name = ((WaspHandlerInfo) info).getName();
        }

        public QName[] getHeaders()
        {
            return new QName[] {UNDERSTOOD};
        }

        boolean trace(MessageContext c, String call)
        {
            // The property starts as "" (see context), and each call appends a space, the call
            // kind and the name, so handler A's request adds " reqA". The handler also stores
            // itself, so a test can compare which instance ran.
            c.setProperty("trace", c.getProperty("trace") + " " + call + name);
            c.setProperty("handler", this);
            return true;
        }

        public boolean handleRequest(MessageContext c)
        {
            return trace(c, "req");
        }

        public boolean handleResponse(MessageContext c)
        {
            return trace(c, "resp");
        }

        public boolean handleFault(MessageContext c)
        {
            return trace(c, "fault");
        }
    }

    public static class Stop extends Trace
    {
        /**
         * Returns false without calling trace, so a STOP leaves nothing in the trace text.
         */
        public boolean handleRequest(MessageContext c)
        {
            return false;
        }
    }

    public static class Fail extends Trace
    {
        public boolean handleRequest(MessageContext c)
        {
            // The exception escapes the handler, and the invoker is expected to report ERROR with
            // it in thrownException.
            throw new JAXRPCException("failed");
        }
    }

    @BeforeClass
    public static void boot() throws Exception
    {
        // Binary-name prefix with $, because the handler classes are nested in this test class.
        String p = "com.ixretia.wasp.rpc.handler.HandlerChainInvokerTest$";
        RuntimeFixture.boot("<module name='wasp.core.jaxrpc_handler_repository' className='com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl'/>" +
            "<handlerChain name='trace'><handler name='A' className='" + p + "Trace'/><handler name='B' className='" + p + "Trace'/></handlerChain>" +
            "<handlerChain name='stop'><handler className='" + p + "Stop'/><handler name='T' className='" + p + "Trace'/></handlerChain>" +
            "<handlerChain name='fail'><handler className='" + p + "Fail'/></handlerChain>");
    }

    @AfterClass
    public static void shutdown()
    {
        RuntimeFixture.shutdown();
    }

    static SOAPMessageContext context(SOAPMessage message)
    {
        // Starting "trace" as "" keeps the first concatenation from beginning with "null".
        SOAPMessageContext c = SOAPMessageContextFactory.newInstance();
        c.setMessage(message);
        c.setProperty("trace", "");
        return c;
    }

    @Test
    public void clientAndServerRunTheChainBySide() throws Exception
    {
        HandlerChainInvoker server = HandlerChainInvoker.getServerChainInvoker();
        SOAPMessageContext c = context(null);
        // On the server, processInput runs the requests A then B, while processOutput and
        // processFault run in reverse, B then A, giving the expected string.
        assertEquals(HandlerChainInvoker.State.DONE, server.processInput(c, "trace").statusCode);
        Object serverHandler = c.getProperty("handler");
        assertEquals(HandlerChainInvoker.State.DONE, server.processOutput(c, "trace").statusCode);
        server.processFault(c, "trace");
        assertEquals(" reqA reqB respB respA faultB faultA", c.getProperty("trace"));

        HandlerChainInvoker client = HandlerChainInvoker.getClientChainInvoker();
        c = context(null);
        // On the client, processOutput runs the request handlers and processInput runs the
        // response handlers, so the trace text matches the server's.
        client.processOutput(c, "trace");
        client.processInput(c, "trace");
        client.processFault(c, "trace");
        assertEquals(" reqA reqB respB respA faultB faultA", c.getProperty("trace"));
        // The client chain uses different handler instances from the server chain, while the
        // server reuses its own instance on a later call.
        assertNotSame(serverHandler, c.getProperty("handler"));
        server.processInput(c, "trace");
        assertSame(serverHandler, c.getProperty("handler"));
    }

    @Test
    public void falseStopsAndAnExceptionIsAnError() throws Exception
    {
        SOAPMessageContext c = context(null);
        // Stop returns false first, so T never runs and the trace stays "".
        HandlerChainInvoker.State state = HandlerChainInvoker.getServerChainInvoker().processInput(c, "stop");
        assertEquals(HandlerChainInvoker.State.STOP, state.statusCode);
        assertEquals("", c.getProperty("trace"));

        state = HandlerChainInvoker.getClientChainInvoker().processOutput(c, "fail");
        assertEquals(HandlerChainInvoker.State.ERROR, state.statusCode);
        assertTrue(state.thrownException instanceof JAXRPCException);

        // Both a null chain name and an unknown one give DONE with no handler run.
        assertEquals(HandlerChainInvoker.State.DONE, HandlerChainInvoker.getClientChainInvoker().processOutput(c, null).statusCode);
        assertEquals(HandlerChainInvoker.State.DONE, HandlerChainInvoker.getServerChainInvoker().processInput(c, "unknown").statusCode);
        assertEquals("", c.getProperty("trace"));
    }

    @Test
    public void mustUnderstandHeadersNeedAHandler() throws Exception
    {
        // Three mustUnderstand headers: understood, which Trace reports; other, which no handler
        // reports; and elsewhere, which targets a different actor.
        SOAPMessage m = MessageFactory.newInstance().createMessage();
        m.getSOAPHeader().addHeaderElement(UNDERSTOOD).setMustUnderstand(true);
        SOAPHeaderElement other = m.getSOAPHeader().addHeaderElement(new QName("urn:test", "other"));
        other.setMustUnderstand(true);
        SOAPHeaderElement elsewhere = m.getSOAPHeader().addHeaderElement(new QName("urn:test", "elsewhere"));
        elsewhere.setMustUnderstand(true);
        elsewhere.setActor("urn:test:someone-else");

        // The unknown chain has no handlers, so understood and other are both reported. elsewhere
        // is left out because of its actor.
        HandlerChainInvoker.State state = HandlerChainInvoker.getServerChainInvoker().processInput(context(m), "unknown");
        assertEquals(HandlerChainInvoker.State.ERROR, state.statusCode);
        assertEquals("[{urn:test}understood, {urn:test}other]",
                     java.util.Arrays.asList(((MustUnderstandException) state.thrownException).getCauseHeaders()).toString());

        // With other removed, the trace chain claims understood, so processInput runs. On the
        // client that means the responses, B then A.
        other.detachNode();
        SOAPMessageContext c = context(m);
        assertEquals(HandlerChainInvoker.State.DONE, HandlerChainInvoker.getClientChainInvoker().processInput(c, "trace").statusCode);
        assertEquals(" respB respA", c.getProperty("trace"));
    }
}
