/*
 * Boots a runtime with an HTTP server and publishes an /echo service that records the reply-to
 * endpoint it receives, then runs calls whose client has the "http" async transport. Replies must
 * reach a callback endpoint under the shared base address rather than the request's own HTTP
 * response, and the idle callback endpoint must later be unpublished. Persistent conversations are
 * written to a file that deserialize reads back after a shutdown and a new boot(). A shared
 * callback transport must stay up while another client still uses it. XMLInvocationHelperTest.base
 * is rewritten by every boot, so the helpers borrowed from that class always target the current
 * port.
 */
package org.ixretia.wasp.client;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.async.config.AsyncConfigHelper;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replies routed back to the client's callback endpoint (WS-Routing in both handler chains),
 * and persistent conversations kept across a restart of the runtime.
 */
public class AsyncTransportTest
{
    /**
     * Directory handed to the runtime through the "wasp.location" system property; the property is
     * cleared again in stop().
     */
    static File location;
    static String replyTo;

    @BeforeClass
    public static void start() throws Exception
    {
        // createTempFile reserves a unique name; deleting the file and calling mkdirs turns that
        // name into an empty directory.
        location = File.createTempFile("wasp", "loc");
        location.delete();
        location.mkdirs();
        System.setProperty("wasp.location", location.getPath());
        boot();
    }

    /**
     * Starts the runtime on a fresh free port with a preloaded HTTP server named "httpServer", and
     * then publishes the recording /echo service. It is called again after each restart, because
     * shutdown() leaves no port or published endpoint behind.
     */
    static void boot() throws Exception
    {
        int port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", port, "preload='true'"));
        XMLInvocationHelperTest.base = "http://127.0.0.1:" + port;
        Registry.publish(ServiceEndpoint.create("/echo", new XMLInvocationHelperTest.Echo(0) {
            public SOAPMessage onMessage(SOAPMessage request)
            {
                // The value the server side finds under this context key is kept in replyTo, so
                // the test can compare it with the callback address that the client advertised.
                replyTo = (String) Current.getCallContext().getContextData().get("async.routing.replyto_endpoint.recv");
                return super.onMessage(request);
            }
        }));
    }

    @AfterClass
    public static void stop()
    {
        RuntimeFixture.shutdown();
        System.clearProperty("wasp.location");
    }

    /**
     * A client of /echo whose replies are to come back over the "http" async transport.
     */
    static ServiceClient asyncClient()
    {
        ServiceClient client = XMLInvocationHelperTest.client("/echo");
        client.setAsyncTransport("http");
        return client;
    }

    @Test
    public void replyArrivesAtTheCallbackEndpoint() throws Exception
    {
        ServiceClient client = asyncClient();
        AsyncConversation ac = XMLInvocationHelper.beginCall(XMLInvocationHelperTest.request("routed"), client);
        SOAPMessage reply = XMLInvocationHelper.endCall(ac, true);
        assertEquals("got routed", reply.getSOAPBody().getTextContent());
        ac.finish();

        String callback = (String) client.getCallContext().getContextData().get("wsa.replyTo");
        // The callback endpoint is published under the runtime's own base address, with a name
        // that starts with "AsyncCallback_".
        assertTrue(callback, callback.startsWith(XMLInvocationHelperTest.base + "/AsyncCallback_"));
        assertEquals(callback, replyTo);
        Connection request = (Connection) ac.getCallContext().getContextData().get(CallContext.TRANSPORT_CONNECTION);
        // The request's HTTP exchange was answered with 202 Accepted, so the reply text checked
        // above came in at the callback endpoint and not on this connection.
        assertEquals(202, request.getInputMessage().getStatusCode());

        assertEquals("a sync call over the async transport", "got again",
                     XMLInvocationHelper.call(XMLInvocationHelperTest.request("again"), client, true).getSOAPBody().getTextContent());

        // Polls the callback URL every 500 ms for up to 30 s, stopping at the first 404. The sleep
        // sits in the loop's update clause, so the first probe runs at once.
        int status = 0;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && status != 404; Thread.sleep(500)) {
            HttpURLConnection c = (HttpURLConnection) new URL(callback).openConnection();
            status = c.getResponseCode();
            c.disconnect();
        }
        assertEquals("the idle callback endpoint is unpublished", 404, status);
    }

    @Test
    public void persistentConversationSurvivesARestart() throws Exception
    {
        AsyncConversation kept = XMLInvocationHelper.beginCall(XMLInvocationHelperTest.request("kept"), asyncClient());
        kept.setID("orders");
        kept.setPersistent();
        AsyncConversation other = XMLInvocationHelper.beginCall(XMLInvocationHelperTest.request("other"), asyncClient());
        other.setID("others");
        other.finish();
        // By now "orders" has been marked persistent, and the finished "others" conversation has
        // also gone through the store.
        assertTrue(AsyncConfigHelper.getFile().exists());

        RuntimeFixture.shutdown();
        boot();
        // After the restart, the store maps each conversation ID to a set of conversations. Only
        // "orders" is present, so a finished conversation that was not persistent is not kept.
        Map stored = AsyncConfigHelper.deserialize();
        assertEquals(1, stored.size());
        AsyncConversationImpl read = (AsyncConversationImpl) ((Set) stored.get("orders")).iterator().next();
        AsyncConversationImpl was = (AsyncConversationImpl) kept;
        assertEquals(was.getCorrelationID(), read.getCorrelationID());
        assertEquals(was.getReversePath(), read.getReversePath());
        assertEquals("http", read.getAsyncTransport());
        assertEquals(was.getTimeout(), read.getTimeout());
        assertEquals(was.getInvocationStartTime(), read.getInvocationStartTime());
        assertTrue(read.isPersistent() && !read.isFinished());

        // Finishing the only persistent conversation leaves nothing to store, and the file is
        // deleted.
        kept.finish();
        assertFalse("nothing left to keep", AsyncConfigHelper.getFile().exists());
    }

    @Test
    public void startedTransportStaysWhileAnotherCallbackUsesIt() throws Exception
    {
        // Replaces the shared runtime with one whose transport is named "http" and is not
        // preloaded. The finally block boots the standard runtime again, so the other tests still
        // find the recording /echo.
        RuntimeFixture.shutdown();
        int port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("http", port, ""));
        XMLInvocationHelperTest.base = "http://127.0.0.1:" + port;
        Registry.publish(ServiceEndpoint.create("/echo", new XMLInvocationHelperTest.Echo(0)));
        try {
            ServiceClient one = asyncClient(), two = asyncClient();
            XMLInvocationHelper.call(XMLInvocationHelperTest.request("1"), one, true);
            XMLInvocationHelper.call(XMLInvocationHelperTest.request("2"), two, true);
            ((ServiceClientImpl) one).getAsyncService().unpublishAsyncService();
            String callback = (String) two.getCallContext().getContextData().get("wsa.replyTo");
            // After client one unpublishes its async service, the callback of client two must
            // still answer with something other than 404.
            assertNotEquals(404, ((HttpURLConnection) new URL(callback).openConnection()).getResponseCode());
            ((ServiceClientImpl) two).getAsyncService().unpublishAsyncService();
        } finally {
            RuntimeFixture.shutdown();
            boot();
        }
    }
}
