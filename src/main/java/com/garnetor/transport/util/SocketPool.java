package com.garnetor.transport.util;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps idle client sockets per host and port for reuse (keep-alive). Subclasses make the
 * sockets and may wrap their streams.
 */
public abstract class SocketPool
{
    /**
     * "host:port" to a LinkedList of idle SocketEx, the most recently released last.
     */
    private Map idle;

    public SocketPool(int initialSize)
    {
        idle = new HashMap(initialSize);
    }

    /**
     * Connects a socket for s to server and port. A timeout of 0 or less means no limit.
     */
    protected abstract Socket newSocket(SocketEx s, String server, int port, int timeout)
        throws IOException;

    /**
     * Called after each connect of s, when its streams are set.
     */
    protected void hello(SocketEx s, String userinfo, String host, int port) throws IOException
    {
    }

    /**
     * An open socket to host and port: an idle one that is still alive, else a newly connected
     * one. properties become the socket's properties until it is released.
     */
    public SocketEx get(String userinfo, String host, int port, int timeout, Map properties)
        throws IOException
    {
        String key = host + ":" + port;

        for (;;)
        {
            SocketEx s;

            // The lock covers only the idle lists; the liveness probe and connecting run outside
            // it, so other threads are not blocked.
            synchronized (this)
            {
                LinkedList list = (LinkedList) idle.get(key);

                if ((list == null) || list.isEmpty())
                {
                    break;
                }

                // Takes the most recently released socket first.
                s = (SocketEx) list.removeLast();
            }

            if (s.isAlive())
            {
                s.setTimeout(timeout);
                s.setProperties(properties);

                return s;
            }

            // A dead socket is closed and the next idle one is tried; when none is left, a new one
            // is connected.
            closeQuietly(s);
        }

        // A new socket enters the idle map only through release().
        SocketEx s = new SocketEx(this, userinfo, host, port, timeout);

        s.setProperties(properties);
        s.open();

        return s;
    }

    /**
     * Takes back a socket whose last message was read to its end.
     */
    public synchronized void release(SocketEx s)
    {
        // Clearing properties means an idle socket holds no call context.
        s.setProperties(null);

        LinkedList list = (LinkedList) idle.get(s.getKey());

        if (list == null)
        {
            list = new LinkedList();
            // Lists are never removed, so an emptied key keeps its empty list.
            idle.put(s.getKey(), list);
        }

        list.addLast(s);
    }

    /**
     * Closes and drops every idle socket.
     */
    public synchronized void clear()
    {
        for (Iterator it = idle.values().iterator(); it.hasNext();)
        {
            LinkedList list = (LinkedList) it.next();

            for (Iterator s = list.iterator(); s.hasNext();)
            {
                closeQuietly((SocketEx) s.next());
            }
        }

        // Only idle sockets are closed; sockets handed out now are pooled again if they are later
        // released.
        idle.clear();
    }

    private static void closeQuietly(SocketEx s)
    {
        try
        {
            s.close();
        }
        catch (IOException e)
        {
        }
    }
}
