package com.garnetor.transport;

import static org.junit.Assert.*;

import com.garnetor.transport.http.HttpTransport;

import java.beans.PropertyVetoException;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.junit.After;
import org.junit.Test;

/**
 * Edits of a transport's config entry reach its record in the repository.
 */
public class TransportConfigChangeTest
{
    /** A transport class to switch to. */
    public static class OtherHttpTransport extends HttpTransport
    {
    }

    /** A transport class that cannot start. */
    public static class NoStartTransport extends HttpTransport
    {
        /**
         * Always fails, so a switch to this class can never complete its start.
         */
        public void start(Object param) throws TransportStartException
        {
            throw new TransportStartException("no start");
        }
    }

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    /**
     * A vetoed setter throws a RuntimeWrappedException around a PropertyVetoException. The
     * AssertionError from fail is not caught here, so a setter that does not throw fails the test.
     */
    private static void assertVetoed(TransportConfig config, String property, String value)
    {
        try
        {
            if (property.equals("className"))
            {
                config.setClassName(value);
            }
            else
            {
                config.setClassSpaceName(value);
            }
            fail(property + " " + value + " must be vetoed");
        }
        catch (RuntimeWrappedException e)
        {
            assertTrue(e.getRootException() instanceof PropertyVetoException);
        }
    }

    @Test
    public void configChangesReloadStartOrAreVetoed() throws Exception
    {
        int portA = RuntimeFixture.freePort();
        int portB = RuntimeFixture.freePort();
        TransportRepository repository = RuntimeFixture.boot(
            RuntimeFixture.http("a", portA, "preload='true'") + RuntimeFixture.http("b", portB, ""));
        TransportConfig a = RuntimeFixture.config(0);
        TransportConfig b = RuntimeFixture.config(1);
        Transport first = repository.getTransportForName("a");
        assertTrue(first.isStarted());
        // looking up the scheme loads "b" (not started) and caches the http transports
        assertSame(first, repository.getTransport("http"));

        // className: the running transport is replaced by a started one of the new class
        a.setClassName(OtherHttpTransport.class.getName());
        Transport second = repository.getTransportForName("a");
        assertTrue(second instanceof OtherHttpTransport);
        assertTrue(second.isStarted());
        // The replaced transport has been stopped.
        assertFalse(first.isStarted());
        // The scheme lookup hands out the replacement, not the stopped transport.
        assertSame(second, repository.getTransport("http"));

        // classSpaceName: reloaded from the class space "classes" beside the config
        a.setClassSpaceName("classes");
        Transport third = repository.getTransportForName("a");
        // Same class, new instance: a class space change reloads even when the class name stays.
        assertNotSame(second, third);
        // The new instance binds portA again, so the old one must have released it.
        assertTrue(third.isStarted() && RuntimeFixture.listening(portA));

        // changes that cannot be applied leave the running transport and the config as they were
        assertVetoed(a, "className", "no.such.Transport");
        assertVetoed(a, "classSpaceName", "no-such-dir");
        assertSame(third, repository.getTransportForName("a"));
        assertTrue(third.isStarted());
        assertEquals(OtherHttpTransport.class.getName(), a.getClassName());
        assertEquals("classes", a.getClassSpaceName());

        // a new class that cannot start: the old transport, already destroyed, is not handed out
        assertSame(third, repository.getTransport("http"));
        assertVetoed(a, "className", NoStartTransport.class.getName());
        // The veto still happens, yet the record no longer gives out the destroyed transport.
        assertNotSame(third, repository.getTransportForName("a"));
        assertNotSame(third, repository.getTransport("http"));

        // preload turned on loads and starts
        assertFalse(RuntimeFixture.listening(portB));
        b.setPreload(true);
        assertTrue(repository.getTransportForName("b").isStarted() && RuntimeFixture.listening(portB));

        // scheme: the record moves to the list of the new scheme
        b.setScheme("httpx");
        assertEquals("httpx", repository.getTransportSchemeForName("b"));
        assertEquals(1, repository.getTransportForScheme("httpx").length);
        // "http" keeps "a" alone, and "b" is only under "httpx".
        assertEquals(1, repository.getTransportForScheme("http").length);
        assertSame(repository.getTransportForName("b"), repository.getTransportForScheme("httpx")[0]);
    }
}
