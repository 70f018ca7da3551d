/*
 * Boots one runtime for the whole class on a free port stored in PublishTest.port. The config
 * declares three named handler chains, and five endpoints are published that use one of them or
 * none. Each test posts a SOAP 1.1 envelope through XMLAdaptorTest.post and checks the status at
 * index 0 and the reply text at index 2. The static lists are shared between handler instances,
 * the raw /back service and the tests. seen collects request body names, and posted collects
 * bodies that reach /back on another thread.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;

import java.util.ArrayList;
import java.util.List;

import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server handler chains around published ReqRespListeners, called over HTTP: handlers seeing
 * requests and replies, a stop, mustUnderstand faults, and WS-Routing replies to the rev via.
 */
public class ServerHandlersTest
{
    static final String SOAP11 = XMLAdaptorTest.SOAP11;
    static final String RP = "http://schemas.xmlsoap.org/rp";
    /**
     * Handlers add to this list while a request passes through them. The first test expects
     * exactly one entry, which holds because only that test posts to /marked and Stop overrides
     * the method that adds.
     */
    static List seen = new ArrayList();
    /**
     * Guarded by its own monitor: the /back service adds to it under the lock and notifies, and
     * the routed test waits on it.
     */
    static List posted = new ArrayList();

    /** Notes the request's body element; adds a "seen" header to the reply. */
    public static class Marker extends GenericHandler
    {
        public QName[] getHeaders()
        {
            // An empty array, so this handler declares no header that it understands.
            return new QName[0];
        }

        public boolean handleRequest(MessageContext c)
        {
            try {
                // Records the local name of the body's first child, for example ping for the test
                // envelope. XMLAdaptorTest.envelope puts no whitespace before that element.
                seen.add(((SOAPMessageContext) c).getMessage().getSOAPBody().getFirstChild().getLocalName());
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public boolean handleResponse(MessageContext c)
        {
            try {
                // Reuses the reply's header, or adds one when the reply has none, then appends a
                // seen element with the text reply; the tests match this as seen...>reply<.
                SOAPEnvelope envelope = ((SOAPMessageContext) c).getMessage().getSOAPPart().getEnvelope();
                (envelope.getHeader() == null ? envelope.addHeader() : envelope.getHeader()).addHeaderElement(new QName("urn:t", "seen")).addTextNode("reply");
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Answers every request itself, with a "stopped" body. */
    public static class Stop extends Marker
    {
        /**
         * Stop inherits handleResponse from Marker, so its own answer still carries the seen
         * header that the first test matches.
         */
        public boolean handleRequest(MessageContext c)
        {
            try {
                SOAPMessage m = ((SOAPMessageContext) c).getMessage();
                // Empties the body in place, so the request message itself becomes the answer.
                m.getSOAPBody().removeContents();
                m.getSOAPBody().addChildElement("stopped", "t", "urn:t");
                // Returning false ends request processing here, so Echo is not called; the test
                // checks that got hi is absent.
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Echoes the body text and the SOAPAction it got. */
    static class Echo implements ReqRespListener
    {
        public SOAPMessage onMessage(SOAPMessage request)
        {
            try {
                // The SOAPAction is appended after the text, so the routed test can check which
                // action reached the listener.
                SOAPMessage reply = ((WaspSOAPMessage) request).getMessageFactory().createMessage();
                String text = request.getSOAPBody().getFirstChild().getTextContent();
                reply.getSOAPBody().addChildElement("echo", "m", "urn:m")
                    .addTextNode("got " + text + " " + ((WaspSOAPMessage) request).getSOAPAction());
                return reply;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Creates an endpoint for the path and sets the context data key naming the handler chain, but
     * only for a non-null id; publish then makes the endpoint reachable over HTTP.
     */
    static void publish(String path, Object service, String handlersID) throws Exception
    {
        ServiceEndpoint se = ServiceEndpoint.create(path, service);
        if (handlersID != null)
            se.getContext().getContextData().put("core.handler.processing.id", handlersID);
        Registry.publish(se);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        String p = "com.garnetor.wasp.server.ServerHandlersTest$";
        PublishTest.port = RuntimeFixture.freePort();
        // Client config plus an HTTP server on the chosen port, then the chains marked and
        // stopping with one handler each, and bare with none.
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", PublishTest.port, "preload='true'")
            + "<handlerChain name='marked'><handler className='" + p + "Marker'/></handlerChain>"
            + "<handlerChain name='stopping'><handler className='" + p + "Stop'/></handlerChain><handlerChain name='bare'/>");
        publish("/marked", new Echo(), "marked");
        publish("/stopping", new Echo(), "stopping");
        publish("/bare", new Echo(), "bare");
        // Published with no chain id; the tests expect it to accept a mustUnderstand path header
        // and to answer routed requests at the rev via.
        publish("/routed", new Echo(), null);
        // Receives the replies sent back to the rev via. It reads the whole body as UTF-8, closes
        // the output with nothing written, and hands the text to the waiting test.
        publish("/back", new RawService() {
            public void process(Connection connection) throws Exception
            {
                String body = new String(connection.getInputMessage().readAllBytes(), "UTF-8");
                connection.getOutputMessage().close();
                synchronized (posted) {
                    posted.add(body);
                    posted.notifyAll();
                }
            }
        }, null);
    }

    @AfterClass
    public static void stop()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void handlersSeeRequestAndReplyAndMayStop() throws Exception
    {
        String[] r = XMLAdaptorTest.post("/marked", SOAP11, null, "<m:ping xmlns:m='urn:m'>hi</m:ping>");
        assertEquals("200", r[0]);
        assertEquals("[ping]", seen.toString());
        // The regex needs the seen header before got hi, so the reply passed through
        // Marker.handleResponse after Echo answered.
        assertTrue(r[2], r[2].matches(".*<[^>]*seen[^>]*>reply<.*got hi.*"));

        r = XMLAdaptorTest.post("/stopping", SOAP11, null, "<m:ping xmlns:m='urn:m'>hi</m:ping>");
        assertEquals("200", r[0]);
        // Still 200 although Echo never ran: the body must hold stopped, the inherited
        // handleResponse must have added seen, and got hi must be missing.
        assertTrue(r[2], r[2].matches(".*seen[^>]*>reply<.*stopped.*") && !r[2].contains("got hi"));
    }

    @Test
    public void mustUnderstandHeadersNeedAHandler() throws Exception
    {
        // The e prefix used for mustUnderstand is bound by the Envelope that
        // XMLAdaptorTest.envelope writes around this header.
        String path = "<r:path xmlns:r='" + RP + "' e:mustUnderstand='1'><r:id>uuid:mu</r:id></r:path>";
        String[] r = XMLAdaptorTest.post("/bare", SOAP11, path, "<m:ping xmlns:m='urn:m'>hi</m:ping>");
        // The empty bare chain leaves the header unhandled, so the call gets a 500 with a
        // MustUnderstand fault naming {RP}path; the regex escapes the braces.
        assertEquals("500", r[0]);
        assertTrue(r[2], r[2].matches(".*faultcode>[^<]*:MustUnderstand<.*\\{" + RP + "\\}path.*"));

        // The same header sent to /routed, which has no chain id, is answered normally.
        r = XMLAdaptorTest.post("/routed", SOAP11, path, "<m:ping xmlns:m='urn:m'>hi</m:ping>");
        assertEquals("200", r[0]);
        assertTrue(r[2], r[2].contains("got hi"));
    }

    @Test
    public void routedRequestsAreAnsweredOnTheRevVia() throws Exception
    {
        // Path header with an action, a rev via pointing back to /back on this runtime's own port,
        // and the id uuid:req-1. The newlines and indentation are part of the header text.
        String path = "\n  <r:path xmlns:r='" + RP + "' e:mustUnderstand='1'>\n    <r:action>urn:act</r:action>\n"
            + "    <r:rev>\n      <r:via>http://127.0.0.1:" + PublishTest.port + "/back</r:via>\n    </r:rev>\n"
            + "    <r:id>uuid:req-1</r:id>\n  </r:path>\n";
        String[] r = XMLAdaptorTest.post("/routed", SOAP11, path, "<m:ping xmlns:m='urn:m'>hi</m:ping>");
        // A 202 means the answer is not in this response; it is posted to the rev via instead.
        assertEquals("202", r[0]);
        synchronized (posted) {
            // Waits at most about 10 seconds, in waits of up to 500 ms each. Rechecking isEmpty
            // covers a post that arrived before waiting began and any wakeup with nothing posted.
            for (long end = System.currentTimeMillis() + 10000; posted.isEmpty() && System.currentTimeMillis() < end;)
                posted.wait(500);
        }
        String reply = (String) posted.get(0);
        // The reply sent back must relate to uuid:req-1 and carry Echo's text, with the
        // SOAPAction, quoted or not, equal to urn:act from r:action.
        assertTrue(reply, reply.matches(".*relatesTo>uuid:req-1<.*got hi \"?urn:act.*"));
    }
}
