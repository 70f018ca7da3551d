/*
 * Helpers that boot the runtime in the test JVM from generated config text and probe it. boot
 * writes a config made of the repository module plus the given entries into a temp dir, points
 * wasp.config.location at it and calls Wasp.init. It then returns the repository that Context
 * holds under its interface name. shutdown undoes both steps and is meant to follow each boot.
 * http builds transport entries, freePort picks ports for them, config reads the parsed transport
 * entries back, and listening checks with a TCP connect whether a port accepts.
 */
package com.garnetor.transport;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;

/**
 * Boots the runtime in this JVM from a config written to a temp dir (with a "classes" dir
 * beside it for class space tests).
 */
public class RuntimeFixture
{
    /**
     * Placed ahead of the test's own entries in every booted config, so the repository is
     * registered under its interface name.
     */
    public static final String REPOSITORY =
        "<module name='org.garnetor.transport.TransportRepository' className='com.garnetor.transport.TransportRepositoryImpl'/>";

    public static int freePort() throws Exception
    {
        // Port 0 lets the OS pick a free port. The socket is closed so that the caller can bind
        // that port itself.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static String http(String name, int port, String more)
    {
        // more is inserted as raw attribute text, for example "preload='true'". Every transport
        // built here binds 127.0.0.1.
        return "<transport name='" + name + "' scheme='http' className='com.garnetor.transport.http.HttpTransport' host='127.0.0.1' port='" +
            port + "' " + more + "/>";
    }

    /**
     * The entries of conf/clientconf.xml but its transport repository and transports.
     */
    public static String clientConf() throws Exception
    {
        String text = new String(java.nio.file.Files.readAllBytes(new File("conf/clientconf.xml").toPath()), "UTF-8");
        // 8 is the length of "<config>", so this keeps the text between the tags. The two
        // replacements then drop every transport tag and the repository module tag, which boot
        // supplies itself.
        text = text.substring(text.indexOf("<config>") + 8, text.indexOf("</config>"));
        return text.replaceAll("<transport [^>]*>", "").replaceAll("<module name=\"org.garnetor.transport.TransportRepository\"[^>]*>", "");
    }

    public static TransportRepository boot(String entries) throws Exception
    {
        // createTempFile reserves a unique name. Deleting the file frees that name for use as a
        // directory, with "classes" created inside it.
        File dir = File.createTempFile("wasp", "conf");
        dir.delete();
        new File(dir, "classes").mkdirs();
        File file = new File(dir, "test.xml");
        // deleteOnExit deletes in reverse order of registration, so the file and "classes" go
        // before their parent directory.
        dir.deleteOnExit();
        new File(dir, "classes").deleteOnExit();
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<config>" + REPOSITORY + entries + "</config>");
        w.close();
        System.setProperty("wasp.config.location", file.getAbsolutePath());
        Wasp.init();
        return (TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository");
    }

    public static void shutdown()
    {
        Wasp.destroy();
        System.clearProperty("wasp.config.location");
    }

    /**
     * The config of the index-th transport entry.
     */
    public static TransportConfig config(int index)
    {
        // index counts transport entries in config order, including an entry the repository
        // rejected.
        return (TransportConfig) Configurator.getTopEntries("transport")[index].narrow(TransportConfig.class);
    }

    public static boolean listening(int port)
    {
        try
        {
            Socket s = new Socket();
            // 2000 ms connect timeout. Any failure, whether refused or timed out, counts as not
            // listening.
            s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            s.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
