/*
 * Each test boots the runtime in-process through RuntimeFixture.boot, passing module and config
 * entries as XML text. Results are checked through Context lookups or port probes, and tearDown
 * shuts the runtime down and clears wasp.impl.class. Waits are polling loops with a fixed number
 * of short sleeps, because a shutdown or port move may finish after the triggering call returns.
 * The tests cover stopping via Main.stop and via a byte on the connector port, moving the
 * connector's port, and port type mappings per named config. They also cover undoing a failed boot
 * and the usage output of Main and NTServiceMain.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.server.config.ConnectorConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.junit.After;
import org.junit.Test;

/**
 * Boots the runtime in this JVM from a test config, as Main start does.
 */
public class WaspRuntimeTest
{
    static void start(String body) throws Exception
    {
        RuntimeFixture.boot(body);
    }

    static boolean listening(int port)
    {
        return RuntimeFixture.listening(port);
    }

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
        System.clearProperty("wasp.impl.class");
    }

    @Test
    public void startBootsModulesAndStopShutsThemDown() throws Exception
    {
        int port = RuntimeFixture.freePort();
        // The client and server Connector modules are both given the same port.
        start("<module name='com.garnetor.wasp.client.Connector' className='com.garnetor.wasp.client.Connector' port='" + port + "'/>"
              + "<module name='com.garnetor.wasp.server.Connector' className='com.garnetor.wasp.server.Connector' port='" + port + "'/>");
        Object server = Context.getInstance("com.garnetor.wasp.server.Connector");
        assertTrue(server instanceof Connector);
        assertTrue(listening(port));

        Main.stop();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the server Connector is no longer
        // registered in Context.
        for (int i = 0; i < 100 && Context.getInstance("com.garnetor.wasp.server.Connector") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Context.getInstance("com.garnetor.wasp.server.Connector"));
        assertFalse(listening(port));
    }

    /**
     * The shutdown byte is honoured from any loopback address, not only the host's own.
     */
    @Test
    public void shutdownByteOverLoopbackStops() throws Exception
    {
        int port = RuntimeFixture.freePort();
        start("<module name='com.garnetor.wasp.server.Connector' className='com.garnetor.wasp.server.Connector' port='" + port + "'/>");
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0);
        // A single byte is all that is sent before the socket is closed.
        s.getOutputStream().write('k');
        s.close();
        for (int i = 0; i < 100 && listening(port); i++) {
            Thread.sleep(50);
        }
        assertFalse(listening(port));
    }

    @Test
    public void portSetterMovesTheConnector() throws Exception
    {
        int port = RuntimeFixture.freePort();
        int newPort = RuntimeFixture.freePort();
        start("<module name='com.garnetor.wasp.server.Connector' className='com.garnetor.wasp.server.Connector' port='" + port + "'/>");
        // The test treats the second top-level module entry as the connector's and narrows it to
        // ConnectorConfig. Calling setPort alone is expected to rebind the listener.
        Configurable[] modules = Configurator.getTopEntries("module");
        ((ConnectorConfig)modules[1].narrow(ConnectorConfig.class)).setPort(newPort);
        // Up to 40 waits of 50 ms for the old port to close.
        for (int i = 0; i < 40 && listening(port); i++) {
            Thread.sleep(50);
        }
        assertTrue(listening(newPort));
        assertFalse(listening(port));
    }

    @Test
    public void portTypeMappingsComeFromTheirConfig() throws Exception
    {
        start("<module name='com.garnetor.wasp.PortTypeMappingRegistry' className='com.garnetor.wasp.interrefs.PortTypeMappingRegistryImpl'/>"
              + "<portTypeMappingRegistryConfig name='default'>"
              + "<implementationMapping className='java.lang.Thread' serviceQName='{urn:t}ThreadService'/>"
              + "<implementationMapping className='no.such.Class' serviceQName='{urn:t}Missing'/>"
              + "</portTypeMappingRegistryConfig>"
              + "<portTypeMappingRegistryConfig name='other'>"
              + "<implementationMapping className='java.lang.String' serviceQName='{urn:t}StringService'/>"
              + "</portTypeMappingRegistryConfig>");
        PortTypeMappingRegistry registry =
            (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
        // A null registry name selects the default config, where Thread is mapped. The entry for
        // no.such.Class did not stop that config from loading.
        assertEquals(new QName("urn:t", "ThreadService"), registry.getServiceForClass(null, Thread.class));
        // String is mapped only under other, so the default lookup finds nothing.
        assertNull(registry.getServiceForClass(null, String.class));
        assertEquals(new QName("urn:t", "StringService"), registry.getServiceForClass("other", String.class));
    }

    @Test
    public void failingModuleUndoesTheBoot() throws Exception
    {
        // Port 0 takes any free port. It stays bound until the finally block, so the Connector
        // configured on it cannot bind.
        ServerSocket busy = new ServerSocket(0);
        try {
            start("<module name='com.garnetor.wasp.PortTypeMappingRegistry' className='com.garnetor.wasp.interrefs.PortTypeMappingRegistryImpl'/>"
                  + "<module name='com.garnetor.wasp.server.Connector' className='com.garnetor.wasp.server.Connector' port='" + busy.getLocalPort() + "'/>");
            fail("a connector on a port in use must stop the boot");
        } catch (WaspInternalException e) {
            // indexOf > 0 requires the phrase to appear after the start of the message.
            assertTrue(e.getMessage().indexOf("is in use") > 0);
        } finally {
            busy.close();
        }
        // The registry module, which booted before the failing Connector, is gone again.
        assertNull(Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry"));
    }

    @Test
    public void usageForMissingOrWrongArguments() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            Main.main(new String[0]);
            Main.main(new String[] {"restart"});
            NTServiceMain.main(new String[] {"start", "now"});
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString();
        // Splitting on the escaped usage line and subtracting one counts its occurrences: text
        // with two copies splits into three pieces, giving 2. The empty call and restart are each
        // expected to print it once.
        assertEquals(2, text.split("Usage: java com.garnetor.wasp.server.Main \\(start \\| stop\\)").length - 1);
        assertTrue(text.contains("Usage: java com.garnetor.wasp.server.NTServiceMain (start | stop)"));
    }
}
