/*
 * Client-side module that asks a server on the local host to shut down over a socket. load reads
 * the server port from the ConnectorConfig view of the configuration and falls back to -1 when it
 * cannot. shutdown connects to that port, sends one signal byte, flushes and closes; init and
 * destroy do nothing.
 */
package com.garnetor.wasp.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.client.config.ConnectorConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

public class Connector implements Module {
   
    private static final Category log =
        Category.getCategory("com.garnetor.wasp.client.Connector");
   
    /**
     * Read timeout in milliseconds (60 seconds) set on the shutdown socket.
     */
    private static int CLIENT_SOCKET_TIMEOUT = 60000;
    private static byte SIGNAL_SHUTDOWN = (byte) 'k';
   
    private int port = -1;
    private Configurable config;

    public void load(Configurable c) {
        ConnectorConfig config =
            (ConnectorConfig) c.narrow(connectorConfigClass == null ? (connectorConfigClass =
                                                                      classForName("com.garnetor.wasp.client.config.ConnectorConfig")) :
                                                                     connectorConfigClass);
        try {
            port = config.getPort();
        } catch (Exception e) {
            log.warn(
                "Config does not contain server port for connector " +
                c.getName());
            // -1 makes shutdown refuse to connect.
            port = -1;
        }
    }

    public void init() {
    }

    public void destroy() {
    }
   
    public void shutdown() throws IOException {
        // Rejects both the unset value -1 and 0.
        if (port <= 0) {
            throw new IOException("Connector can't connect to the server: " +
                                  "unknown port");
        }
        Socket client = new Socket(InetAddress.getLocalHost(), port);
        client.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
        // Nothing is read back; the byte is flushed and the socket is closed at once.
        client.getOutputStream().write(SIGNAL_SHUTDOWN);
        client.getOutputStream().flush();
        client.close();
    }

	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class connectorConfigClass;
}
