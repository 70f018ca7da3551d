/*
 * Tests publish listeners under a path, post hand-built envelopes through PublishTest.call, and
 * check the returned status, content type and body at indexes 0, 1 and 2. envelope and post are
 * shared helpers, also used by ServerHandlersTest, that pick the envelope namespace and the
 * matching content type. publishAndPost publishes a service for one call only and unpublishes it
 * even when the call fails, so several tests can reuse /soap. The runtime is booted once for the
 * class through PublishTest.boot.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.xml.Element2Tokenizer;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.XMLService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP services over HTTP: listeners, XMLService, one-way calls and faults in the request's
 * SOAP version.
 */
public class XMLAdaptorTest
{
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    @BeforeClass
    public static void start() throws Exception
    {
        PublishTest.boot();
    }

    @AfterClass
    public static void stop()
    {
        PublishTest.shutdown();
    }

    static String envelope(String ns, String header, String body)
    {
        // The prefix e is always bound to ns, so header and body fragments may use e: attributes.
        // A null header leaves the Header element out entirely.
        return "<e:Envelope xmlns:e='" + ns + "'>" + ((header == null) ? "" : "<e:Header>" + header + "</e:Header>")
            + "<e:Body>" + body + "</e:Body></e:Envelope>";
    }

    static String[] post(String path, String ns, String header, String body) throws Exception
    {
        // Only the exact SOAP 1.1 namespace gets text/xml; any other value, SOAP12 included, is
        // sent as application/soap+xml.
        return PublishTest.call(path, SOAP11.equals(ns) ? "text/xml; charset=utf-8" : "application/soap+xml; charset=utf-8",
                                envelope(ns, header, body));
    }

    static String[] publishAndPost(Object service, String ns, String body) throws Exception
    {
        ServiceEndpoint se = ServiceEndpoint.create("/soap", service);
        Registry.publish(se);
        try {
            return post("/soap", ns, null, body);
        } finally {
            // Unpublishing in finally frees /soap for the next call even when post throws.
            Registry.unpublish(se);
        }
    }

    static class Echo implements ReqRespListener
    {
        public SOAPMessage onMessage(SOAPMessage request)
        {
            try {
                // The reply is built from the factory the request carries; the tests expect it in
                // the request's SOAP version.
                SOAPMessage reply = ((WaspSOAPMessage) request).getMessageFactory().createMessage();
                // Text of the body's first child, for example world for the hello element.
                String text = request.getSOAPBody().getFirstChild().getTextContent();
                reply.getSOAPBody().addChildElement("echo", "m", "urn:m").addTextNode("got " + text);
                return reply;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void reqRespListenerAnswersInTheRequestVersion() throws Exception
    {
        String[] reply = publishAndPost(new Echo(), SOAP11, "<m:hello xmlns:m='urn:m'>world</m:hello>");
        assertEquals("200", reply[0]);
        // The SOAP 1.1 reply comes back as text/xml, and the SOAP 1.2 one below as
        // application/soap+xml.
        assertTrue(reply[1], reply[1].startsWith("text/xml"));
        assertTrue(reply[2], reply[2].contains(SOAP11) && reply[2].contains("got world"));

        reply = publishAndPost(new Echo(), SOAP12, "<m:hello xmlns:m='urn:m'>twelve</m:hello>");
        assertEquals("200", reply[0]);
        assertTrue(reply[1], reply[1].startsWith("application/soap+xml"));
        assertTrue(reply[2], reply[2].contains(SOAP12) && reply[2].contains("got twelve"));
    }

    @Test
    public void onewayListenerGets202AndTheMessage() throws Exception
    {
        // One-slot array, so the anonymous listener can hand its result to the test.
        final String[] got = new String[1];
        String[] reply = publishAndPost(new OnewayListener() {
            public void onMessage(SOAPMessage message)
            {
                try {
                    // Text content of the whole body, which here is just sent.
                    got[0] = message.getSOAPBody().getTextContent();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, SOAP11, "<m:note xmlns:m='urn:m'>sent</m:note>");
        // A one-way listener returns nothing, so the expected answer is 202 with an empty body.
        assertEquals("202", reply[0]);
        assertEquals("", reply[2]);
        assertEquals("sent", got[0]);
    }

    /**
     * The service reads a header through the Message view and adds one; the reply is the
     * message it changed.
     */
    @Test
    public void xmlServiceWorksThroughMessage() throws Exception
    {
        final String[] got = new String[1];
        ServiceEndpoint se = ServiceEndpoint.create("/xml", new XMLService() {
            public void process(Message msg) throws Exception
            {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                // Fetches the token header by QName and turns it into an element of a fresh DOM
                // document to read its text, which is abc in this test.
                got[0] = msg.getHeader(new QName("urn:h", "token")).getDOMRepresentation(doc).getTextContent();
                Element added = doc.createElementNS("urn:h", "h:answer");
                added.setTextContent("seen " + got[0]);
                Tokenizer t = new Element2Tokenizer(added);
                // Moves the tokenizer onto the added element's start before handing it to
                // addHeader.
                t.next();
                msg.addHeader(t);
            }
        });
        Registry.publish(se);
        try {
            String[] reply = post("/xml", SOAP11, "<h:token xmlns:h='urn:h'>abc</h:token>", "<m:op xmlns:m='urn:m'>body</m:op>");
            assertEquals("200", reply[0]);
            assertEquals("abc", got[0]);
            // The reply still holds the unchanged body, so >body< shows the changed request
            // message was returned with the extra header.
            assertTrue(reply[2], reply[2].contains("seen abc") && reply[2].contains(">body<"));
        } finally {
            Registry.unpublish(se);
        }
    }

    static class Failing implements ReqRespListener
    {
        public SOAPMessage onMessage(SOAPMessage request)
        {
            throw new IllegalStateException("no answer today");
        }
    }

    /**
     * A failing service and a body that is not SOAP are answered with a fault of the request's
     * SOAP version, status 500.
     */
    @Test
    public void faultsFollowTheRequestVersion() throws Exception
    {
        String[] reply = publishAndPost(new Failing(), SOAP11, "<m:op xmlns:m='urn:m'/>");
        assertEquals("500", reply[0]);
        // A SOAP 1.1 fault with Server in its code and the exception message in its text.
        assertTrue(reply[2], reply[2].contains(SOAP11) && reply[2].contains("Server") && reply[2].contains("no answer today"));

        reply = publishAndPost(new Failing(), SOAP12, "<m:op xmlns:m='urn:m'/>");
        assertEquals("500", reply[0]);
        assertTrue(reply[1], reply[1].startsWith("application/soap+xml"));
        // SOAP 1.2 uses Receiver instead, and the reply keeps the 1.2 content type.
        assertTrue(reply[2], reply[2].contains(SOAP12) && reply[2].contains("Receiver") && reply[2].contains("no answer today"));

        ServiceEndpoint se = ServiceEndpoint.create("/plain", new Echo());
        Registry.publish(se);
        try {
            // A text/plain request with a non-XML body is still answered, with a Fault and status
            // 500.
            reply = PublishTest.call("/plain", "text/plain", "hello");
            assertEquals("500", reply[0]);
            assertTrue(reply[2], reply[2].contains("Fault"));
        } finally {
            Registry.unpublish(se);
        }
    }

    public static class Refusing implements TransportInterceptorChain
    {
        public void intercept(Connection c) throws IOException
        {
            // Fails on every connection, before any SOAP processing.
            throw new IOException("refused by interceptor");
        }
    }

    /**
     * A transport interceptor failing before a SOAP service is reached answers with a fault.
     */
    @Test
    public void failingInterceptorGivesAFault() throws Exception
    {
        // The interceptors id refusing is set on the implementation class before publishing. The
        // test expects the IOException message to reach the fault text.
        ServiceEndpoint se = ServiceEndpoint.create("/refused", new Echo());
        ((ServiceEndpointImpl) se).setInterceptorsID("refusing");
        Registry.publish(se);
        try {
            String[] reply = post("/refused", SOAP11, null, "<m:hello xmlns:m='urn:m'>x</m:hello>");
            assertEquals("500", reply[0]);
            assertTrue(reply[2], reply[2].contains("refused by interceptor"));
        } finally {
            Registry.unpublish(se);
        }
    }
}
