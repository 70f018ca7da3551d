package com.garnetor.transport.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * A pooled client socket to one host and port. open (re)connects it through its pool, which may
 * wrap the streams; ext is for the pool's own data.
 */
public class SocketEx
{
    public InputStream input;
    public OutputStream output;
    public Object ext;

    private SocketPool pool;
    private String userinfo;
    private String host;
    private int port;
    private int timeout;
    private Map properties;
    private Socket socket;

    public SocketEx(SocketPool pool, String userinfo, String host, int port, int timeout)
    {
        this.pool = pool;
        this.userinfo = userinfo;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * Must equal the key SocketPool builds in get().
     */
    String getKey()
    {
        return host + ":" + port;
    }

    /**
     * The call context data of the connection currently using the socket; may be null.
     */
    public Map getProperties()
    {
        return properties;
    }

    public void setProperties(Map properties)
    {
        this.properties = properties;
    }

    /**
     * Connects (again) and sets up fresh streams.
     */
    public void open() throws IOException
    {
        socket = pool.newSocket(this, host, port, timeout);
        // Turns off Nagle's algorithm so small writes such as header lines are not held back.
        socket.setTcpNoDelay(true);
        // Buffering makes ReadLine's one-byte reads cheap.
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        // Runs after input and output are set, so the pool can wrap or replace them here.
        pool.hello(this, userinfo, host, port);
    }

    public void close() throws IOException
    {
        if (socket != null)
        {
            socket.close();
        }
    }

    /**
     * Read timeout in milliseconds; 0 or less means no limit.
     */
    public void setTimeout(int millis) throws IOException
    {
        timeout = millis;

        if (socket != null)
        {
            // Socket rejects a negative timeout, and 0 there means wait forever.
            socket.setSoTimeout((millis < 0) ? 0 : millis);
        }
    }

    /**
     * Whether an idle socket can carry another request: it is open, nothing unread waits in its
     * buffer, and the peer has not closed it (a read of 1 ms times out).
     */
    boolean isAlive()
    {
        if ((socket == null) || socket.isClosed())
        {
            return false;
        }

        try
        {
            // Buffered bytes left from an earlier reply mean the stream is out of step, so the
            // socket is not reused.
            if (input.available() > 0)
            {
                return false;
            }

            socket.setSoTimeout(1);

            try
            {
                // Reads the raw stream, bypassing the buffer. Any byte taken here would be lost,
                // so getting one also makes the socket unusable.
                socket.getInputStream().read();

                // end of stream, or bytes nobody asked for
                return false;
            }
            catch (SocketTimeoutException e)
            {
                // The timeout is restored only when the socket is kept. Callers close the socket
                // after false.
                socket.setSoTimeout((timeout < 0) ? 0 : timeout);

                return true;
            }
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public String toString()
    {
        return host + ":" + port;
    }
}
