/*
 * Runs a local control listener that shuts the whole WASP runtime down when a connecting client
 * sends a single shutdown byte. load reads the port from the configuration and registers for its
 * changes, init starts the listener and destroy stops it; a port change through propertyChange
 * moves the listener to the new port. The listener is a daemon ServerThread that polls accept with
 * a short timeout so it notices the volatile listening flag turning false. Setting the system
 * property wasp.connector.disable.shutdown to true makes start and stop do nothing.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.config.ConnectorConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;

public class Connector implements Module, PropertyChangeListener
{
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.Connector");

    /**
     * Each accepted client has 60 seconds to send its byte before the read times out.
     */
    private static int CLIENT_SOCKET_TIMEOUT = 60 * 1000; // 60 seconds
    /**
     * accept gives up every half second, letting the loop recheck listening and exit within about
     * that time after stop.
     */
    private static int SERVER_SOCKET_TIMEOUT = 500; // 0.5 second
    /**
     * The single byte a client must send first to trigger shutdown; any other first byte just
     * closes the connection.
     */
    private static byte SIGNAL_SHUTDOWN = 0x6B; // 'k'

    /**
     * Zero or a negative value means start creates no listener.
     */
    private int port = -1;
    private Configurable config;
    private ServerSocket server;
    private Thread serverThread;
    private volatile boolean listening = true;
    private static final String PROPERTY_CONNECTOR_DISABLE_SHUTDOWN = "wasp.connector.disable.shutdown";
    private boolean disableShutdownSocket = false;

    public void load(Configurable c)
    {
        try {
            String s = System.getProperty(PROPERTY_CONNECTOR_DISABLE_SHUTDOWN, "false");
            if ("true".equalsIgnoreCase(s)) {
                disableShutdownSocket = true;
            }
        } catch (Exception e) {
            log.error(e);
        }

        // The ConnectorConfig class is looked up once and cached in connectorConfigClass; a
        // missing or unreadable port leaves the port at -1, so init starts nothing.
        ConnectorConfig config = (ConnectorConfig)c.narrow(connectorConfigClass == null ? (connectorConfigClass = classForName("com.garnetor.wasp.server.config.ConnectorConfig")) : connectorConfigClass);
        try {
            port = config.getPort();
        } catch (Exception e) {
            log.warn("Config does not contain server port for connector " + c.getName());
            port = -1;
        }

        c.addPropertyChangeListener(this); // we are also listener on changes
        this.config = c;
    }

    public void init()
    {
        start();
    }

    public void destroy()
    {
        stop();

        port = -1;

        // remove us from listener of changes
        if (config != null) {
            config.removePropertyChangeListener(this);
            config = null;
        }
    }

    private void start()
    {
        if (disableShutdownSocket) {
            return;
        }
        if (port <= 0) {
            return;
        }
        // An earlier listener is stopped first, so its thread has ended before a new socket and
        // thread are created.
        if (server != null) {
            stop();
        }

        try
        {
            log.info("Starting connector server on port " + port);

            server = new ServerSocket(port);
            server.setSoTimeout(SERVER_SOCKET_TIMEOUT);

            listening = true;
            serverThread = new ServerThread(this);
            // Daemon, so the listener alone does not keep the JVM alive.
            serverThread.setDaemon(true);
            serverThread.start();
        }
        catch (BindException exc) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error occurred while attempting to bind a socket to a local address and port ").append(port);
            sb.append(".\nProbably, the port ").append(port).append(" is in use, or the requested local address could not be assigned. ");
            sb.append("\nPlease check if another instance of WASP or another program is using this port.");
            sb.append("\nTo change the port numbers used by WASP please edit WASP configuration file.");
            throw new RuntimeWrappedException(sb.toString(), exc);
        }
        catch (Exception exc)
        {
            throw new RuntimeWrappedException(exc);
        }
    }

    private void stop()
    {
        if (disableShutdownSocket) {
            return;
        }
        try
        {
            log.info("Stopping connector server");

            // Clearing the flag before interrupt lets the loop end at its next accept timeout;
            // join then waits until the thread has closed the socket.
            listening = false;

            if (serverThread != null)
            {
                serverThread.interrupt();

                try
                {
                    serverThread.join();
                }
                catch (InterruptedException exc) {}

                serverThread = null;
            }

            server = null;
        }
        catch (Exception exc)
        {
            throw new RuntimeWrappedException(exc);
        }
    }

    /**
     * Runs the runtime shutdown on a new non-daemon thread, so the listener thread is not blocked
     * by it and the JVM stays up until shutdown finishes.
     */
    private void shutdown() {
        Thread destroyThread = new Thread() {
            public void run() {
                org.ixretia.wasp.Wasp.shutdown();
            }
        };
        destroyThread.setDaemon(false);
        destroyThread.start();
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        // Example: moving from 8000 to 9000 stops the old listener and starts one on 9000; a null
        // new value stops it and sets the port to -1; a repeat of the current port does nothing.
        if (event.getPropertyName().equals("port"))
        {
            int port = -1;

            if (event.getNewValue() == null) {
                log.warn("Config does not contain server port for " + config.getName());
                port = -1;
            } else {
                port = ((java.lang.Integer)event.getNewValue()).intValue();
            }

            if (this.port > 0 && this.port != port)
            {
                stop();
            }

            if (port > 0 && this.port != port)
            {
                this.port = port;
                start();
            }

            this.port = port;
        }
    }

    static class ServerThread
        extends Thread
    {
        private ServerSocket serverSocket;
        private final Connector connector;

        public ServerThread(Connector connector)
        {
            super("WaspConnector");

            this.connector = connector;
        }

        public void run()
        {
            // Uses the socket captured at start; if it has already been cleared, the thread ends
            // at once.
            if (null == (serverSocket = connector.server))
                return;

            while (connector.listening)
            {
                try
                {
                    Socket socket = serverSocket.accept();

                    if (socket == null) {
                        continue;
                    }

                    // Only connections from the local host, over its own address or loopback, are
                    // honoured; others are closed unread.
                    if (!socket.getInetAddress().isLoopbackAddress() && !socket.getInetAddress().equals(InetAddress.getLocalHost())) {
                        socket.close();
                        continue;
                    }

                    socket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);

                    try
                    {
                        // Only the first byte is read; a timeout while reading it is ignored and
                        // the socket is still closed in finally.
                        if (socket.getInputStream().read() == SIGNAL_SHUTDOWN)
                        {
                            // With listening cleared, the loop exits and the thread closes the
                            // server socket itself.
                            connector.server = null;

                            connector.shutdown();

                            connector.listening = false;
                        }
                    }
                    catch (InterruptedIOException exc) {}
                    finally
                    {
                        socket.close();
                    }
                }
                catch (InterruptedIOException exc) {}
                catch (IOException e)
                {
                    log.error("Error during accepting new socket", e);
                }
            }

            try
            {
                // Closing on the listener thread releases the port, and the fields are reset so a
                // later start begins afresh.
                serverSocket.close();

                connector.server = null;
                connector.serverThread = null;
            }
            catch (IOException exc)
            {
                log.error("Error during closing server socket", exc);
            }
        }
    }

    static Class connectorConfigClass;
    
    /**
     * Loads a class by name, turning a missing class into NoClassDefFoundError; used to fill the
     * cached connectorConfigClass.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
