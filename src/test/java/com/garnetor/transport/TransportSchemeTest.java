/*
 * Tests how the repository handles several transports under one scheme: choosing a server for the
 * scheme, listing the endpoints of started servers, and mapping URIs to local paths. It also
 * checks that a transport which fails to load is not cached, and that a second transport with a
 * name already in use is rejected. Each test boots a fresh runtime through RuntimeFixture, and
 * tearDown shuts it down.
 */
package com.garnetor.transport;

import static org.junit.Assert.*;

import com.garnetor.transport.http.HttpTransport;

import java.util.Arrays;
import java.util.HashSet;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.Wasp;
import org.garnetor.util.RuntimeWrappedException;
import org.junit.After;
import org.junit.Test;

/**
 * Several transports of one scheme, and the rule of unique transport names.
 */
public class TransportSchemeTest
{
    /** Takes no handler: a client-only transport. */
    public static class ClientOnlyTransport extends HttpTransport
    {
        /**
         * Reporting CLIENT makes the repository pass this transport over when it picks the
         * scheme's transport, as the first test checks.
         */
        public int getType()
        {
            return CLIENT;
        }
    }

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void firstServerOfTheSchemeAndEndpointsOfTheStartedOnes() throws Exception
    {
        int port1 = RuntimeFixture.freePort();
        int port2 = RuntimeFixture.freePort();
        TransportRepository repository = RuntimeFixture.boot(
            "<transport name='client' scheme='http' className='" + ClientOnlyTransport.class.getName() + "'/>" +
            RuntimeFixture.http("first", port1, "") + RuntimeFixture.http("second", port2, ""));
        Transport first = repository.getTransportForName("first");
        Transport second = repository.getTransportForName("second");

        // The client-only entry comes first in the config, yet the scheme lookup gives "first".
        // While no transport is started, no endpoints exist and Wasp has no absolute path.
        assertSame(first, repository.getTransport("http"));
        assertEquals(0, repository.getAbsolutePath("/svc").length);
        assertNull(Wasp.getAbsolutePath("http", "/svc"));

        // Once second is started, its address is the only one for "/svc", and startServer returns
        // that started transport rather than first.
        second.start(null);
        assertEquals("http://127.0.0.1:" + port2 + "/svc", Wasp.getAbsolutePath("http", "/svc"));
        assertSame(second, Wasp.startServer("http"));

        first.start(null);
        // With both transports started, the endpoints are compared as a set, so their order does
        // not matter.
        HashSet urls = new HashSet();
        Endpoint[] endpoints = repository.getAbsolutePath("/svc");
        for (int i = 0; i < endpoints.length; i++)
        {
            urls.add(endpoints[i].toExternalForm());
        }
        assertEquals(new HashSet(Arrays.asList(new String[] {
            "http://127.0.0.1:" + port1 + "/svc", "http://127.0.0.1:" + port2 + "/svc"})), urls);
        // The local path is normalized as in URIPathNormalizerTest: "/a/./b" becomes "/a/b/". A
        // URI on a port that no transport serves gives null.
        assertEquals("/a/b/", repository.getLocalPath(new URI("http://127.0.0.1:" + port2 + "/a/./b")));
        assertNull(repository.getLocalPath(new URI("http://127.0.0.1:" + RuntimeFixture.freePort() + "/a")));
    }

    @Test
    public void aTransportThatFailsToLoadIsNotKept() throws Exception
    {
        TransportRepository repository = RuntimeFixture.boot(
            "<transport name='bad' scheme='http' className='" + HttpTransport.class.getName() + "' port='abc'/>");
        // Two rounds show the failed transport is not kept: each lookup loads it again and hits
        // the NumberFormatException from port 'abc'.
        for (int i = 0; i < 2; i++)
        {
            try
            {
                repository.getTransportForScheme("http");
                fail("port abc must fail every lookup");
            }
            catch (RuntimeWrappedException e)
            {
                assertTrue(e.getRootException() instanceof NumberFormatException);
            }
        }
    }

    @Test
    public void duplicateNameIsRejectedWithoutStartingIt() throws Exception
    {
        int port1 = RuntimeFixture.freePort();
        int port2 = RuntimeFixture.freePort();
        TransportRepository repository = RuntimeFixture.boot(
            RuntimeFixture.http("dup", port1, "") + RuntimeFixture.http("dup", port2, "preload='true'"));

        // Only one name is registered, and the preloaded second "dup" entry never binds port2.
        assertEquals(1, repository.getTransportNames().size());
        assertFalse(RuntimeFixture.listening(port2));
        // edits of the rejected entry reach no record
        RuntimeFixture.config(1).setClassName("no.such.Transport");
        assertTrue(repository.getTransportForName("dup") instanceof HttpTransport);
        try
        {
            repository.addTransport("dup", "http", new HttpTransport());
            fail("a second transport named dup must be rejected");
        }
        catch (RuntimeException e)
        {
            // > 0 requires the phrase to appear after the start of the message.
            assertTrue(e.getMessage().indexOf("already registered") > 0);
        }
    }
}
