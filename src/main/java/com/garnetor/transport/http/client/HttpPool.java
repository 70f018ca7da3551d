/*
 * Supplies sockets for HTTP clients, connecting directly or through a configured proxy and
 * wrapping each socket's streams for chunked or length-framed bodies. newSocket decides whether
 * the target bypasses the proxy, then passes the connect to a background ConnectPool thread and
 * waits on a SocketHolder for at most the timeout. The worker retries failed connects after random
 * pauses and leaves either the socket or the last exception in the holder. The abandoned flag, set
 * under the holder's lock once the wait ends, makes a worker that finishes later close its socket
 * instead of storing it.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.SocketPool;
import com.garnetor.util.ThreadPool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpPool extends SocketPool {
  /**
   * Per-socket data stored in SocketEx.ext; HttpRequest reads useProxy to choose the absolute URI
   * form and add Proxy-Connection.
   */
  public static class HttpSocketData {

    public HttpSocketData(final float serverVersion, final HttpPool pool,
        final boolean useProxy) {
      this.serverVersion = serverVersion;
      this.pool = pool;
      this.useProxy = useProxy;
    }

    public float serverVersion;
    public HttpPool pool;
    public boolean useProxy;
  }

  /**
   * Hand-off between the waiting newSocket thread and a connect worker; socket and abandoned are
   * read and written while holding the holder's monitor.
   */
  static class SocketHolder {

    public SocketHolder(final String server, final int port) {
      this.server = server;
      this.port = port;
    }

    public Socket socket;
    public String server;
    public int port;
    public IOException exception;
    /** Set when newSocket stopped waiting; a socket connected later is closed, not stored. */
    public boolean abandoned;
  }

  static class ConnectPool extends ThreadPool {
    /**
     * Defaults, replaced by system properties in the static block; a value that is not a number
     * fails class initialization.
     */
    private static int RETRY_COUNT = 3;
    private static int RETRY_INTERVAL = 100;

    static {
      String value = System
          .getProperty("wasp.transport.http.connectRetryCount");
      if (value != null) {
        RETRY_COUNT = Integer.parseInt(value);
      }
      value = System.getProperty("wasp.transport.http.connectRetryInterval");
      if (value != null) {
        RETRY_INTERVAL = Integer.parseInt(value);
      }
    }

    public ConnectPool(final int minThreads, final int maxThreads,
        final boolean daemon) {
      super("SocketConnect", minThreads, maxThreads, daemon);
    }

    protected void handle(final Object object) {
      final SocketHolder holder = (SocketHolder) object;
      Socket socket = null;
      boolean connected = false;
      int retry_count = 0;
      Random random = null;
      // With RETRY_COUNT 3, the first two failures each sleep a random 0 to RETRY_INTERVAL-1 ms,
      // and the third stores its exception and stops.
      while (!connected) {
        try {
          socket = new Socket(holder.server, holder.port);
          connected = true;
        } catch (final IOException e) {
          if (random == null) {
            random = new Random();
          }
          retry_count++;
          if (retry_count < RETRY_COUNT) {
            try {
              Thread.sleep(random.nextInt(RETRY_INTERVAL));
            } catch (final InterruptedException ie) {// do nothing
            }
          } else {
            holder.exception = e;
            break;
          }
        }
      }
      // The lock makes the abandoned check and the store one step relative to newSocket setting
      // abandoned, so a late socket is closed, never leaked into the holder.
      synchronized (holder) {
        if (holder.abandoned && (socket != null)) {
          try {
            socket.close();
          } catch (final IOException e) {// do nothing
          }
        } else {
          holder.socket = socket;
        }
        // Wakes newSocket whether a socket, an exception or nothing was left.
        holder.notify();
      }
    }
  }

  private String proxyHost;

  private int proxyPort;

  private Set nonProxyHosts;

  /**
   * Up to 50 daemon threads, so pending connects do not keep the JVM alive.
   */
  private ConnectPool connectPool = new ConnectPool(0, 50, true);

  private int chunkSize = 16384;

  public HttpPool(final int initialSize) {
    super(initialSize);
  }

  public void setProxyHost(final String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(final int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setChunkSize(final int chunkSize) {
    this.chunkSize = chunkSize;
  }

  /**
   * Comma-separated host names are resolved to addresses; names that do not resolve are dropped,
   * and null removes the list.
   */
  public void setNonProxyHosts(final String nonProxyHosts) {
    this.nonProxyHosts = null;
    if (nonProxyHosts != null) {
      final StringTokenizer hostsTokenizer = new StringTokenizer(nonProxyHosts,
          ",", false);
      this.nonProxyHosts = new HashSet(0);
      while (hostsTokenizer.hasMoreTokens()) {
        try {
          this.nonProxyHosts.add(InetAddress.getByName(hostsTokenizer
              .nextToken()));
        } catch (final UnknownHostException u) {// do nothing
        }
      }
    }
  }

  protected Socket newSocket(final SocketEx socket, String server, int port,
      final int timeout) throws IOException {
    boolean nonProxyHost = false;
    // Bypass compares resolved addresses, so a host name and its IP literal match the same entry;
    // a server that does not resolve goes through the proxy.
    if (proxyHost != null) {
      if (nonProxyHosts != null) {
        try {
          final InetAddress serverAddress = InetAddress.getByName(server);
          for (final Iterator i = nonProxyHosts.iterator(); i.hasNext();) {
            final InetAddress host = (InetAddress) i.next();
            if (host.equals(serverAddress)) {
              nonProxyHost = true;
              break;
            }
          }
        } catch (final UnknownHostException u) {// do nothing
        }
      }
      if (!nonProxyHost) {
        server = proxyHost;
        port = proxyPort;
      }
    }

    final SocketHolder holder = new SocketHolder(server, port);

    try {
      // The job is queued while this thread holds the lock, so the worker cannot notify before the
      // wait starts and releases it.
      synchronized (holder) {
        connectPool.job(holder);
        // A negative timeout waits without limit; wait(0) is also unbounded, so a timeout of 0
        // does too.
        if (timeout < 0) {
          holder.wait();
        } else {
          holder.wait(timeout);
        }
        // From here on a worker that finishes late closes its socket.
        holder.abandoned = true;
      }
    } catch (final InterruptedException ex) {// do nothing
    }

    if (holder.exception != null) {
      if (holder.exception instanceof ConnectException) {
        // The message names the pooled socket, not the proxy address that may actually have been
        // dialed.
        throw new ConnectException("Connection to " + socket + " refused");
      }
      throw holder.exception;
    }

    // No socket and no exception means the wait ended first, by timeout or interrupt.
    if (holder.socket == null) {
      throw new NoRouteToHostException("Connection to " + socket
          + " timed out");
    }
    if (timeout >= 0) {
      // The connect timeout is reused as the read timeout.
      holder.socket.setSoTimeout(timeout);
    }

    // useProxy is true only when a proxy is set and the target is not in the bypass list.
    socket.ext = new HttpSocketData(0.0f, this, !nonProxyHost
        && (proxyHost != null));

    return holder.socket;
  }

  protected void hello(final SocketEx socket, final String userinfo,
      final String host, final int port) throws IOException {
    // Wraps the streams that SocketEx already holds; HttpRequest casts socket.output to
    // ChunkableOutputStream, which this step provides.
    socket.input = new ChunkableInputStream(socket.input);
    socket.output = new ChunkableOutputStream(socket.output, chunkSize);
  }

  public void clear() {
    // Stops the connect threads before the base pool clears its sockets.
    connectPool.destroy();
    super.clear();
  }

}
