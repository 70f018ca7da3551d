/*
 * Runs the server as a separate JVM from a temporary location. That location holds copies of
 * conf/clientconf.xml and conf/serverconf.xml with their ports replaced by free ones. main builds
 * the java command from the current java.home and class path, and logs each child to <command>.log
 * in that location. One test starts the server, probes it with a raw HTTP request and stops it
 * from a second child. The other test runs this class's own main in a child and expects it to exit
 * with 0.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Main start in a child JVM, with conf/ of this project moved to free ports, serves 404
 * for every path until Main stop from a second process ends it.
 */
public class ServerProcessTest
{
    private Process server;

    @After
    public void tearDown()
    {
        if (server != null)
        {
            // Kills a child left running when a test fails before the child ends.
            server.destroyForcibly();
        }
    }

    static void copyConf(File to, String name, int http, int connector) throws Exception
    {
        String text = new String(Files.readAllBytes(new File("conf", name).toPath()), "UTF-8");
        FileWriter w = new FileWriter(new File(to, name));
        // Replaces only the quoted values "6060" and "6061". With http 50123, a value "6060"
        // becomes "50123"; all other text is copied unchanged.
        w.write(text.replaceAll("\"6060\"", "\"" + http + "\"").replaceAll("\"6061\"", "\"" + connector + "\""));
        w.close();
    }

    static Process main(File location, String mainClass, String command) throws Exception
    {
        // Merged output goes to a file, so nobody has to drain the child's pipes, which could
        // otherwise fill and block it. command is both the program argument and the log file name.
        return new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dwasp.location=" + location,
            "-Dwasp.config.include=conf/serverconf.xml", mainClass, command})
            .redirectErrorStream(true).redirectOutput(new File(location, command + ".log")).start();
    }

    static Process main(File location, String command) throws Exception
    {
        return main(location, "com.garnetor.wasp.server.Main", command);
    }

    static File location(int http, int connector) throws Exception
    {
        File location = Files.createTempDirectory("wasp").toFile();
        File conf = new File(location, "conf");
        conf.mkdirs();
        copyConf(conf, "clientconf.xml", http, connector);
        copyConf(conf, "serverconf.xml", http, connector);
        return location;
    }

    /**
     * In the child JVM of the NT service test: start, then stop, as a service wrapper calls them.
     */
    public static void main(String[] args) throws Exception
    {
        // Calls start and then stop within one JVM; the service test expects this process to end
        // with exit code 0.
        NTServiceMain.main(new String[] {"start"});
        NTServiceMain.main(new String[] {"stop"});
    }

    @Test
    public void startServesNotFoundUntilStop() throws Exception
    {
        int http = RuntimeFixture.freePort();
        int connector = RuntimeFixture.freePort();
        File location = location(http, connector);

        server = main(location, "start");
        // the connector module is initialised last
        for (int i = 0; i < 200 && !RuntimeFixture.listening(connector); i++)
        {
            // Polls up to 200 times every 100 ms, about 20 seconds, for the connector port. After
            // that the HTTP port is expected to be open already.
            Thread.sleep(100);
        }
        assertTrue(RuntimeFixture.listening(http));

        Socket s = new Socket("127.0.0.1", http);
        // Connection: close makes the server close the socket, which lets readAllBytes return.
        s.getOutputStream().write("GET /no/such/service HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
        String reply = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        s.close();
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(server.isAlive());

        // The stop child must exit with 0; then the server child must end within 20 seconds and
        // free its HTTP port.
        assertEquals(0, main(location, "stop").waitFor());
        assertTrue("the server process ends", server.waitFor(20, TimeUnit.SECONDS));
        assertFalse(RuntimeFixture.listening(http));
    }

    @Test
    public void ntServiceStopEndsTheSameJvm() throws Exception
    {
        // The child runs ServerProcessTest.main, which ignores its arguments; service only names
        // the log file.
        server = main(location(RuntimeFixture.freePort(), RuntimeFixture.freePort()),
                      "com.garnetor.wasp.server.ServerProcessTest", "service");
        assertTrue("the service JVM ends", server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
