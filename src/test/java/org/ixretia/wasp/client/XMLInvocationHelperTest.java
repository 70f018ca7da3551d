/*
 * Boots one runtime for the class with an HTTP server and an extra handler chain named "stop", and
 * publishes request-reply, failing, raw and one-way listeners on their own paths. The tests then
 * drive XMLInvocationHelper's call, send, beginCall and endCall through clients built by
 * client(path) against base. They check the reply text, the fault replies, the error messages for
 * refused or non-XML answers, the timeouts, the restored call context, and the direct queuing
 * rules of AsyncConversationImpl. base, request, client and Echo are also used by
 * AsyncTransportTest, which reassigns base when it boots its own runtime.
 */
package org.ixretia.wasp.client;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import com.ixretia.wasp.async.AsyncConversationImpl;
import org.ixretia.wasp.async.AsyncConversation;
import org.garnetor.transport.Connection;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XML calls of a service client over HTTP against listeners published in this runtime:
 * call, send, beginCall / endCall, faults, refused connections and timeouts.
 */
public class XMLInvocationHelperTest
{
    /**
     * Root URL of whichever runtime was booted last; AsyncTransportTest writes it too.
     */
    static String base;
    /**
     * Opened by the first message that reaches /sink, so a single one-way delivery can be awaited.
     */
    static CountDownLatch received = new CountDownLatch(1);
    static String onewayText;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = RuntimeFixture.freePort();
        // The handler chain named "stop" can be selected per client through the
        // "core.handler.processing.id" context key, as aHandlerStopSendsNothingFromSendOrBeginCall
        // does.
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", port, "preload='true'") +
            "<handlerChain name='stop'><handler className='com.ixretia.wasp.rpc.handler.HandlerChainInvokerTest$Stop'/></handlerChain>");
        base = "http://127.0.0.1:" + port;
        Registry.publish(ServiceEndpoint.create("/echo", new Echo(0)));
        Registry.publish(ServiceEndpoint.create("/slow", new Echo(3000)));
        Registry.publish(ServiceEndpoint.create("/fail", new ReqRespListener() {
            public SOAPMessage onMessage(SOAPMessage m)
            {
                throw new IllegalStateException("no luck today");
            }
        }));
        // Answers a raw connection with the HTTP method and the request location as XML. The GET
        // tests read back exactly which URI was sent, so "GET /shop/find?item=..." is the expected
        // shape.
        Registry.publish(ServiceEndpoint.create("/shop/find", new RawService() {
            public void process(Connection c) throws Exception
            {
                c.getOutputMessage().setContentType("text/xml");
                c.getOutputMessage().write(("<found>" + c.getMethod() + " " + c.getURI().getLocation() + "</found>").getBytes("UTF-8"));
                c.getOutputMessage().close();
            }
        }));
        Registry.publish(ServiceEndpoint.create("/sink", new OnewayListener() {
            public void onMessage(SOAPMessage m)
            {
                try {
                    onewayText = m.getSOAPBody().getTextContent();
                } catch (Exception e) {
                    onewayText = e.toString();
                }
                received.countDown();
            }
        }));
    }

    @AfterClass
    public static void stop()
    {
        RuntimeFixture.shutdown();
    }

    /**
     * Answers after waiting sleep milliseconds with "got " plus the request body text. For
     * example, "hi" comes back as "got hi". /slow uses 3000 ms to outlast the 1000 ms async
     * timeout set in endCallTimesOut.
     */
    static class Echo implements ReqRespListener
    {
        long sleep;

        Echo(long sleep)
        {
            this.sleep = sleep;
        }

        public SOAPMessage onMessage(SOAPMessage request)
        {
            try {
                Thread.sleep(sleep);
                // The reply is built by the request's own message factory, so it keeps the
                // request's protocol.
                SOAPMessage reply = ((WaspSOAPMessage) request).getMessageFactory().createMessage();
                reply.getSOAPBody().addChildElement("echo", "m", "urn:m").addTextNode("got " + request.getSOAPBody().getTextContent());
                return reply;
            } catch (Exception e) {
                // Checked exceptions are wrapped because onMessage declares none.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A SOAP 1.1 request whose body holds one urn:m "hello" element with the given text.
     */
    static SOAPMessage request(String text) throws Exception
    {
        SOAPMessage m = WaspMessageFactory.newInstance("soap11").createMessage();
        m.getSOAPBody().addChildElement("hello", "m", "urn:m").addTextNode(text);
        return m;
    }

    static ServiceClient client(String path)
    {
        ServiceClient client = ServiceClient.create();
        client.setServiceURL(base + path);
        return client;
    }

    @Test
    public void callByURLAndByWSDL() throws Exception
    {
        SOAPMessage reply = XMLInvocationHelper.call(request("hi"), client("/echo"), true);
        assertEquals("got hi", reply.getSOAPBody().getTextContent());
        // After the call returns, the helper has left no call context on the calling thread.
        assertNull("the caller's state is restored", Current.getCallContext());

        File wsdl = File.createTempFile("echo", ".wsdl");
        wsdl.deleteOnExit();
        FileWriter w = new FileWriter(wsdl);
        // A minimal WSDL with one service, one port and a soap:address pointing at /echo. A client
        // created from it must take the service name, the port name and the URL from this
        // document.
        w.write("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
                + " xmlns:tns='urn:echo' targetNamespace='urn:echo'><portType name='EchoPT'/>"
                + "<binding name='EchoBinding' type='tns:EchoPT'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/></binding>"
                + "<service name='EchoService'><port name='EchoPort' binding='tns:EchoBinding'><soap:address location='"
                + base + "/echo'/></port></service></definitions>");
        w.close();
        ServiceClient byWsdl = ServiceClient.create(wsdl.toURI().toString());
        assertEquals("EchoService", byWsdl.getWSDLServiceName().getLocalPart());
        assertEquals("EchoPort", byWsdl.getWSDLPortName());
        assertEquals(base + "/echo", byWsdl.getServiceURL());
        assertEquals("got there", XMLInvocationHelper.call(request("there"), byWsdl, true).getSOAPBody().getTextContent());
    }

    @Test
    public void sendReturnsAndTheListenerGetsTheMessage() throws Exception
    {
        XMLInvocationHelper.send(request("one way"), client("/sink"));
        assertNull(Current.getCallContext());
        // One-way delivery may finish after send returns, so the test waits on the latch for up to
        // 10 s.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertEquals("one way", onewayText);
    }

    @Test
    public void faultComesBackAsTheFaultMessage() throws Exception
    {
        // An exception thrown by the listener comes back as a fault reply and not as an exception,
        // and its message is carried in the fault string.
        SOAPMessage reply = XMLInvocationHelper.call(request("x"), client("/fail"), true);
        assertTrue(reply.getSOAPBody().hasFault());
        assertTrue(reply.getSOAPBody().getFault().getFaultString(), reply.getSOAPBody().getFault().getFaultString().contains("no luck today"));
    }

    @Test
    public void refusedConnectionNamesTheAddress() throws Exception
    {
        // A free port has nothing listening on it, so the connection is refused. The exception
        // must name both the host and the port, and it must arrive within 10 s.
        int port = RuntimeFixture.freePort();
        long start = System.currentTimeMillis();
        try {
            XMLInvocationHelper.call(request("x"), clientAt(port), true);
            fail("no server listens");
        } catch (XMLInvocationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1") && e.getMessage().contains(String.valueOf(port)));
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    static ServiceClient clientAt(int port)
    {
        ServiceClient client = ServiceClient.create();
        client.setServiceURL("http://127.0.0.1:" + port + "/nothing");
        return client;
    }

    @Test
    public void beginCallThenEndCall() throws Exception
    {
        ServiceClient client = client("/echo");
        AsyncConversation ac = XMLInvocationHelper.beginCall(request("later"), client);
        assertEquals("got later", XMLInvocationHelper.endCall(ac, true).getSOAPBody().getTextContent());
        ac.finish();
    }

    @Test
    public void endCallTimesOut() throws Exception
    {
        ServiceClient client = client("/slow");
        // The 1000 ms async timeout is shorter than the 3000 ms sleep of /slow, so endCall must
        // throw TimeoutException well before the service could answer; 2900 ms is the bound.
        client.setAsyncTimeout(1000);
        long start = System.currentTimeMillis();
        AsyncConversation ac = XMLInvocationHelper.beginCall(request("slow"), client);
        try {
            XMLInvocationHelper.endCall(ac, true);
            fail("the service sleeps 3 s");
        } catch (TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start < 2900);
        }
    }

    /**
     * Builds an "httpget" message whose body parameters become a query string appended to the
     * client URL plus the "/find" location.
     */
    static SOAPMessage getRequest(String item) throws Exception
    {
        WaspInternalSOAPMessage m = (WaspInternalSOAPMessage) WaspMessageFactory.newInstance("httpget").createMessage();
        m.getSOAPBody().addBodyElement(new QName("urn:m", "find", "m")).addChildElement("item").addTextNode(item);
        m.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_LOCATION, "/find");
        return m;
    }

    @Test
    public void beginCallSendsAGetWithItsParameters() throws Exception
    {
        AsyncConversation ac = XMLInvocationHelper.beginCall(getRequest("tape & glue"), client("/shop"));
        // The item value "tape & glue" is URL-encoded, with each space turned into "+" and "&"
        // into "%26", which gives item=tape+%26+glue on /shop/find.
        assertEquals("GET /shop/find?item=tape+%26+glue", XMLInvocationHelper.endCall(ac, true).getSOAPBody().getTextContent());
        ac.finish();
    }

    @Test
    public void getReplyThatIsNotXMLNamesItsStatus() throws Exception
    {
        try {
            XMLInvocationHelper.call(getRequest("x"), client("/nowhere"), true);
            fail("nothing is published there");
        } catch (XMLInvocationException e) {
            // No XML comes back from the unpublished path, and the exception message carries the
            // HTTP status 404.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test
    public void aHandlerStopSendsNothingFromSendOrBeginCall() throws Exception
    {
        final CountDownLatch got = new CountDownLatch(1);
        Registry.publish(ServiceEndpoint.create("/stopped", new OnewayListener() {
            public void onMessage(SOAPMessage m)
            {
                got.countDown();
            }
        }));
        ServiceClient client = client("/stopped");
        // Selects the "stop" handler chain for this client, so send must deliver nothing to
        // /stopped within 1 s.
        client.getContext().getContextData().put("core.handler.processing.id", "stop");
        XMLInvocationHelper.send(request("no"), client);
        assertFalse(got.await(1, TimeUnit.SECONDS));

        client.setServiceURL(base + "/echo");
        AsyncConversation ac = XMLInvocationHelper.beginCall(request("kept"), client);
        // The reply is the request text "kept" without the echo's "got " prefix, so the echo
        // service did not answer this call.
        assertEquals("the handlers' message, as call returns it", "kept", XMLInvocationHelper.endCall(ac, true).getSOAPBody().getTextContent());
        ac.finish();
    }

    @Test
    public void endInvokeTakesEachQueuedReplyOnce() throws Exception
    {
        // Drives the conversation directly without any transport: "1" arrives before interrupt and
        // resume, while "2" and "3" arrive after them.
        AsyncConversationImpl ac = new AsyncConversationImpl();
        ac.invocationStarted();
        SOAPMessage second = request("2");
        ac.onMessage(request("1"));
        ac.interrupt();
        ac.resume();
        ac.onMessage(second);
        ac.onMessage(request("3"));
        // endInvoke returns "2", not the earlier "1", and takes one reply per call, so "3" is
        // still waiting.
        assertSame(second, ac.endInvoke());
        assertTrue("3 is still queued", ac.isResponseReady());
    }
}
