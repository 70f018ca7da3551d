/*
 * Boots a runtime from the client configuration, an HTTP server on a free port and a transport
 * interceptor chain naming XMLAdaptorTest$Refusing. The other server tests reuse boot, shutdown
 * and port. call makes one raw HTTP request and returns its status, Content-Type and body. Echo is
 * a RawService and Initializable that records its init, its destroy, and the contexts it sees
 * during a call, so the tests can check the publish and unpublish life cycle, WebServiceContext
 * and instance counting.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing in a runtime booted from conf/clientconf.xml with an HTTP server on a free port:
 * raw services, unpublish, WebServiceContext and the life cycle of instances.
 */
public class PublishTest
{
    /**
     * call connects to this port. InterrefReplyTest assigns it when it boots its own runtime.
     */
    static int port;

    @BeforeClass
    public static void boot() throws Exception
    {
        port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", port, "preload='true'")
                            + "<transportInterceptorChain name='refusing' className='com.garnetor.wasp.server.XMLAdaptorTest$Refusing'/>");
    }

    @AfterClass
    public static void shutdown()
    {
        RuntimeFixture.shutdown();
    }

    /**
     * POSTs body (GET when null) to path; returns the status, the Content-Type and the body.
     */
    static String[] call(String path, String contentType, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The timeouts make a stuck server fail the test instead of blocking it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        // For statuses from 400 up the body is in the error stream, which may be null; that case
        // gives an empty body.
        InputStream in = (status >= 400) ? c.getErrorStream() : c.getInputStream();
        String text = (in == null) ? "" : new String(in.readAllBytes(), "UTF-8");
        return new String[] {String.valueOf(status), c.getContentType(), text};
    }

    static class Echo implements RawService, Initializable
    {
        ServiceInstance initialised;
        boolean destroyed;
        WebServiceContext context;
        Object connection;

        public void process(Connection connection) throws Exception
        {
            // Both values are captured during the call, because outside a call the test expects
            // getInstance to return null.
            context = WebServiceContext.getInstance();
            this.connection = CallContext.getInstance().get("wasp.transport.connection");
            byte[] request = connection.getInputMessage().readAllBytes();
            connection.getOutputMessage().setContentType("text/plain");
            connection.getOutputMessage().write(("echo:" + new String(request, "UTF-8")).getBytes("UTF-8"));
        }

        public void init(ServiceInstance instance)
        {
            initialised = instance;
        }

        public void destroy()
        {
            destroyed = true;
        }
    }

    @Test
    public void rawServiceEchoesUntilUnpublished() throws Exception
    {
        Echo echo = new Echo();
        ServiceEndpoint se = ServiceEndpoint.create("/raw", echo);
        Registry.publish(se);
        // Publishing calls init with the endpoint's own ServiceInstance.
        assertSame(se.getServiceInstance(), echo.initialised);

        String[] reply = call("/raw", "application/octet-stream", "hi there");
        assertEquals("200", reply[0]);
        assertEquals("echo:hi there", reply[2]);
        // A path below /raw does not reach the service.
        assertEquals("404", call("/raw/other", null, null)[0]);

        Registry.unpublish(se);
        // Unpublishing calls destroy, and afterwards the path answers 404.
        assertTrue(echo.destroyed);
        assertEquals("404", call("/raw", "application/octet-stream", "again")[0]);
    }

    @Test
    public void webServiceContextOnlyInsideACall() throws Exception
    {
        Echo echo = new Echo();
        ServiceEndpoint se = ServiceEndpoint.create("/context", echo);
        Registry.publish(se);
        try {
            assertEquals("200", call("/context", "text/plain", "x")[0]);
        } finally {
            Registry.unpublish(se);
        }
        assertSame(se.getServiceInstance().getContext(), echo.context);
        assertSame(echo, echo.context.getServiceInstance().getImplementationObject());
        assertTrue(echo.connection instanceof Connection);
        // These are checked on the test thread after the call has ended.
        assertNull(WebServiceContext.getInstance());
        assertNull(CallContext.getInstance());
    }

    /**
     * Two limitors chained on the service's LifeCycleService both count the instances
     * registered by publish and WSRegistry.registerService, and deregistered by unpublish.
     */
    @Test
    public void limitorsCountInstancesThroughTheControllerChain() throws Exception
    {
        ServiceEndpoint se = ServiceEndpoint.create("/limited", new Echo());
        WebServiceContext context = (WebServiceContext) se.getServiceInstance().getContext();
        InstanceNumberLimitorImpl older = new InstanceNumberLimitorImpl();
        InstanceNumberLimitorImpl newer = new InstanceNumberLimitorImpl();
        // Only older gets a limit, 2. With two instances registered, the test expects older to
        // refuse a new one while newer still allows it.
        older.init(2);
        older.registerAsLifecycleController(context.getLifeCycleService());
        newer.registerAsLifecycleController(context.getLifeCycleService());

        Registry.publish(se);
        assertEquals(1, older.getCurrentInstances());
        assertTrue(older.canCreateInstance());
        // The endpoint's context data holds the WSRegistry under "core.ws_registry". Registering
        // one more service through it brings both limitors to two.
        WSRegistry registry = (WSRegistry) se.getContext().getContextData().get("core.ws_registry");
        String id = registry.registerService(new Object(), false);
        assertNotNull(registry.getService(id));
        assertEquals(2, older.getCurrentInstances());
        assertFalse(older.canCreateInstance());
        assertEquals(2, newer.getCurrentInstances());
        assertTrue(newer.canCreateInstance());

        Registry.unpublish(se);
        // Unpublishing deregisters both instances, including the one added through
        // registerService.
        assertEquals(0, older.getCurrentInstances());
        assertEquals(0, newer.getCurrentInstances());
    }
}
