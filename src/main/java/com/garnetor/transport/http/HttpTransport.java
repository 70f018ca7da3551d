package com.garnetor.transport.http;

import com.garnetor.debug.Category;
import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.transport.http.client.HttpConnection;
import com.garnetor.transport.http.client.HttpPool;
import com.garnetor.transport.http.config.HttpTransportConfig;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.TransportMethodHelper;
import com.garnetor.transport.util.WriteLine;
import com.garnetor.util.ThreadPool;
import com.garnetor.wasp.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.ixretia.wasp.Version;

/**
 * HTTP/1.1 server and client. As a server it listens on the configured port, reads each request
 * (request line, headers, a Content-Length or chunked body), normalizes its path and hands a
 * Connection to the handler; the reply goes out with the status and headers the handler set,
 * with Content-Length when it fits in the buffer and chunked otherwise. Connections are kept
 * alive between requests. As a client it opens HttpConnections over pooled sockets.
 */
public class HttpTransport implements Transport {
  private static final Category log = Category
      .getCategory("com.garnetor.transport.http.HttpTransport");

  /** Idle time in ms after which a kept-alive server connection is closed. */
  private static final int KEEP_ALIVE_TIMEOUT = 30000;
  /** Reply bytes held back before the headers go out; a shorter reply gets Content-Length. */
  private static final int BUFFER_SIZE = 8192;
  private static final int MAX_THREADS = 50;

  private String name;
  private String scheme = "http";
  private String host;
  private int port = 0;
  private HttpPool pool;
  private ConnectionHandler handler;

  private ServerSocket serverSocket;
  private Thread acceptThread;
  private Workers workers;
  /** Sockets of the requests being served, closed by stop. */
  private Set sockets = Collections.synchronizedSet(new HashSet());

  public HttpTransport() {
  }

  public int getType() {
    return SERVER | CLIENT;
  }

  public void load(final Configurable c) {
    final HttpTransportConfig config = (HttpTransportConfig) c
        .narrow((httpTransportConfigClass == null) ? (httpTransportConfigClass = classForName("com.garnetor.transport.http.config.HttpTransportConfig"))
            : httpTransportConfigClass);
    name = config.getName();
    if (config.getScheme() != null) {
      scheme = config.getScheme();
    }
    host = config.getHost();
    // Port 0 binds a free port chosen by the system; getAbsolutePath and getLocalPath use the port
    // actually bound.
    if (config.getPort() != null) {
      port = config.getPort().intValue();
    }

    pool = new HttpPool(16);
    String proxyHost = config.getProxyHost();
    Integer proxyPort = config.getProxyPort();
    String nonProxyHosts = config.getNonProxyHosts();
    // The system properties are read only when the config names no proxy host, and the config's
    // own port and non-proxy hosts still take precedence. The '|' list of the Java property is
    // turned into a comma list.
    if (proxyHost == null) {
      proxyHost = System.getProperty("http.proxyHost");
      if ((proxyPort == null) && (System.getProperty("http.proxyPort") != null)) {
        // A non-numeric http.proxyPort makes load fail with NumberFormatException.
        proxyPort = Integer.valueOf(System.getProperty("http.proxyPort"));
      }
      if ((nonProxyHosts == null)
          && (System.getProperty("http.nonProxyHosts") != null)) {
        nonProxyHosts = System.getProperty("http.nonProxyHosts").replace('|', ',');
      }
    }
    // An empty proxy host means no proxy. The proxy port defaults to 80.
    if ((proxyHost != null) && (proxyHost.length() > 0)) {
      pool.setProxyHost(proxyHost);
      pool.setProxyPort((proxyPort == null) ? 80 : proxyPort.intValue());
      pool.setNonProxyHosts(nonProxyHosts);
    }
    if (config.getChunkSize() != null) {
      pool.setChunkSize(config.getChunkSize().intValue());
    }
  }

  public void setHandler(final ConnectionHandler handler) {
    this.handler = handler;
  }

  /**
   * Listens on the configured host and port; does nothing when already listening.
   */
  public synchronized void start(final Object param) throws TransportStartException {
    if (serverSocket != null) {
      return;
    }
    final ServerSocket s;
    try {
      s = new ServerSocket();
      // Address reuse lets a restarted server bind while earlier connections are still in
      // TIME_WAIT. The backlog is 50.
      s.setReuseAddress(true);
      s.bind((host == null) ? new InetSocketAddress(port) : new InetSocketAddress(
          InetAddress.getByName(host), port), 50);
    } catch (final IOException e) {
      throw new TransportStartException("HTTP transport '" + name
          + "' could not listen on " + ((host == null) ? "" : host) + ":" + port + ": " + e,
          e);
    }
    if (workers == null) {
      workers = new Workers("HttpTransport-" + name);
    }
    // Set only after a successful bind, so a failed start leaves isStarted false.
    serverSocket = s;
    acceptThread = new Acceptor(s);
    // not a daemon: the listening server keeps the JVM running until it is stopped
    acceptThread.setDaemon(false);
    acceptThread.start();
    log.info("HTTP transport '" + name + "' listening on port " + s.getLocalPort());
  }

  public boolean isStarted() {
    return serverSocket != null;
  }

  /**
   * Closes the listener and the connections being served and ends the worker threads.
   */
  public void stop() {
    final ServerSocket s;
    final Thread t;
    synchronized (this) {
      // The fields are cleared under the lock, so a concurrent or repeated stop returns early.
      s = serverSocket;
      t = acceptThread;
      serverSocket = null;
      acceptThread = null;
    }
    if (s == null) {
      return;
    }
    try {
      // Closing makes the blocked accept throw, which ends the Acceptor loop.
      s.close();
    } catch (final IOException e) {// do nothing
    }
    // Not joined when stop runs on the accept thread itself, which would wait forever.
    if (t != Thread.currentThread()) {
      try {
        t.join();
      } catch (final InterruptedException e) {// do nothing
      }
    }
    // Copied first because serve removes sockets from the set while they close. Closing them makes
    // blocked reads throw and ends each serve.
    final Object[] open = sockets.toArray();
    for (int i = 0; i < open.length; i++) {
      closeQuietly((Socket) open[i]);
    }
    workers.destroy();
    log.info("HTTP transport '" + name + "' stopped");
  }

  public void destroy() {
    stop();
    if (pool != null) {
      pool.clear();
    }
  }

  /**
   * The normalized path of uri when its scheme, port and host are this server's.
   */
  public String getLocalPath(final URI uri) {
    final ServerSocket s = serverSocket;
    if ((s == null) || !scheme.equalsIgnoreCase(uri.getScheme())) {
      return null;
    }
    // A URI without a port counts as port 80, whatever its scheme.
    final int uriPort = (uri.getPort() < 0) ? 80 : uri.getPort();
    // On a wildcard bind, any loopback, wildcard or local interface address matches; otherwise
    // only the bound address. An unresolvable host gives null.
    if ((uriPort != s.getLocalPort()) || !isServerAddress(uri.getHost(), s.getInetAddress())) {
      return null;
    }
    return normalize((uri.getPath().length() == 0) ? "/" : uri.getPath());
  }

  private static boolean isServerAddress(final String uriHost, final InetAddress bound) {
    try {
      final InetAddress address = InetAddress.getByName(uriHost);
      if (bound.isAnyLocalAddress()) {
        return address.isLoopbackAddress() || address.isAnyLocalAddress()
            || (NetworkInterface.getByInetAddress(address) != null);
      }
      return address.equals(bound);
    } catch (final IOException e) {
      return false;
    }
  }

  private static String normalize(final String path) {
    return URIPathNormalizer.isNormalized(path) ? path : URIPathNormalizer.normalize(path);
  }

  /**
   * <code>scheme://host:port/path</code> of this server, host being the configured one or the
   * local host name; null when the server is not started.
   */
  public Endpoint[] getAbsolutePath(final String path) throws MalformedURLException {
    final ServerSocket s = serverSocket;
    if (s == null) {
      return null;
    }
    String publicHost = host;
    if (publicHost == null) {
      try {
        // getHostName may need a reverse name lookup.
        publicHost = InetAddress.getLocalHost().getHostName();
      } catch (final UnknownHostException e) {
        publicHost = "localhost";
      }
    }
    return new Endpoint[] { new Endpoint(scheme + "://" + publicHost + ":"
        + s.getLocalPort() + (path.startsWith("/") ? path : ("/" + path))) };
  }

  /**
   * Opens an HttpConnection over a pooled socket. Reads from properties the read timeout
   * "wasp.transport.connection.timeout" (ms, none or 0 for no limit) and the chunking of the
   * request body "http.request.chunking" (Boolean or "true"; off by default).
   */
  public ClientConnection newConnection(final URI uri, final TransportMethod method,
      final Map properties) throws IOException {
    // -1 means the properties give no timeout. A non-numeric string makes parseInt throw.
    int timeout = -1;
    boolean chunking = false;
    if (properties != null) {
      final Object t = properties.get("wasp.transport.connection.timeout");
      if (t instanceof Number) {
        timeout = ((Number) t).intValue();
      } else if (t != null) {
        timeout = Integer.parseInt(t.toString().trim());
      }
      final Object c = properties.get("http.request.chunking");
      // String.valueOf(null) is "null", so a missing property leaves chunking off.
      chunking = (c instanceof Boolean) ? ((Boolean) c).booleanValue() : "true"
          .equalsIgnoreCase(String.valueOf(c));
    }
    final SocketEx socket = pool.get(uri.getUserInfo(), uri.getHost(),
        (uri.getPort() < 0) ? 80 : uri.getPort(), timeout, properties);
    try {
      return new HttpConnection(socket, uri, method, chunking);
    } catch (final IOException e) {
      // Closed so that a failed connection does not leave the socket open.
      socket.close();
      throw e;
    }
  }

  private static void closeQuietly(final Socket socket) {
    try {
      socket.close();
    } catch (final IOException e) {// do nothing
    }
  }

  class Acceptor extends Thread {
    private ServerSocket server;

    Acceptor(final ServerSocket server) {
      super("HttpTransport-" + name + "-accept-" + server.getLocalPort());
      this.server = server;
    }

    public void run() {
      while (!server.isClosed()) {
        try {
          final Socket socket = server.accept();
          // Registered before it is handed on, so stop closes it even if no worker has taken it
          // yet.
          sockets.add(socket);
          workers.job(socket);
        } catch (final IOException e) {
          // Errors after stop closed the socket are expected and not logged; other accept errors
          // are logged and the loop goes on.
          if (!server.isClosed()) {
            log.error("HTTP transport '" + name + "' failed to accept", e);
          }
        }
      }
    }
  }

  class Workers extends ThreadPool {
    Workers(final String threadName) {
      super(threadName, 0, MAX_THREADS, false);
    }

    protected void handle(final Object job) {
      serve((Socket) job);
    }
  }

  /**
   * Serves the requests of one connection until either side ends it.
   */
  void serve(final Socket socket) {
    try {
      // The timeout applies to every read, also within a request. A read idle for 30 s throws
      // SocketTimeoutException, which ends serve quietly as an InterruptedIOException.
      socket.setSoTimeout(KEEP_ALIVE_TIMEOUT);
      // Small replies go out at once instead of waiting to be merged.
      socket.setTcpNoDelay(true);
      final ChunkableInputStream in = new ChunkableInputStream(
          new BufferedInputStream(socket.getInputStream()));
      final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      while (serveRequest(socket, in, out)) {// next request on the same connection
      }
    } catch (final EOFException e) {// the client closed the connection
    } catch (final InterruptedIOException e) {// idle too long
    } catch (final SocketException e) {// closed by either side
    } catch (final IOException e) {
      log.warn("HTTP transport '" + name + "': " + e);
    } finally {
      sockets.remove(socket);
      closeQuietly(socket);
    }
  }

  /**
   * Reads one request, lets the handler answer it and finishes the reply and the request body.
   * Returns whether the connection stays open for another request.
   */
  private boolean serveRequest(final Socket socket, final ChunkableInputStream in,
      final OutputStream out) throws IOException {
    while (in.line.read() == 0) {// empty lines may precede a request
    }
    final StringTokenizer requestLine = new StringTokenizer(in.line.getString(), " ");
    final Headers headers = new Headers(13);
    // The headers are consumed even for a bad request line, before the error reply goes out.
    headers.read(in.line);
    if (requestLine.countTokens() != 3) {
      return sendError(new Response(out, false, false), 400, "Bad request line");
    }
    final String methodToken = requestLine.nextToken();
    String target = requestLine.nextToken();
    final String version = requestLine.nextToken();
    // Any version other than "HTTP/1.0" is treated as HTTP/1.1.
    final boolean http11 = !version.equals("HTTP/1.0");
    final String connection = headers.get("Connection");
    // HTTP/1.1 stays open unless "close" is sent; HTTP/1.0 stays open only with "keep-alive".
    final boolean keepAlive = http11 ? !"close".equalsIgnoreCase(connection) : "keep-alive"
        .equalsIgnoreCase(connection);
    final Response response = new Response(out, keepAlive, http11);

    // the request body: chunked, Content-Length, or none
    try {
      // The body framing must be set before anything reads the body. With a bad Content-Length the
      // body's end is unknown, so the connection is closed after the error.
      in.setFraming(headers.get("Transfer-Encoding"), headers.get("Content-Length"));
    } catch (final NumberFormatException e) {
      return sendError(new Response(out, false, http11), 400, "Bad Content-Length");
    }

    // an absolute target (sent to proxies) is cut to its path
    final int schemeEnd = target.indexOf("://");
    if (schemeEnd != -1) {
      final int slash = target.indexOf('/', schemeEnd + 3);
      target = (slash == -1) ? "/" : target.substring(slash);
    }
    if (!target.startsWith("/")) {
      return sendError(new Response(out, false, http11), 400, "Bad request target");
    }
    final int question = target.indexOf('?');
    // Only the path is normalized; the query is kept exactly as sent.
    final String location = (question == -1) ? normalize(target) : (normalize(target
        .substring(0, question)) + target.substring(question));
    String hostHeader = headers.get("Host");
    if ((hostHeader == null) || (hostHeader.length() == 0)) {
      // Without a Host header the local address and port of the connection stand in.
      hostHeader = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }
    final URI uri;
    try {
      uri = new URI(scheme + "://" + hostHeader + location);
    } catch (final MalformedURLException e) {
      return sendError(new Response(out, false, http11), 400, "Bad Host header");
    }

    final TransportMethod method = TransportMethodHelper.toMethod(methodToken);
    if (method == null) {
      // The body of an unknown method is not read, so the reply asks to close and commit marks the
      // connection closed.
      response.setStringHeader("Connection", "close");
      return sendError(response, 501, "Method " + methodToken + " is not implemented");
    }
    // Sent raw, not through the Response, so the interim reply neither commits the real one nor
    // consumes its status.
    if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
      out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
      out.flush();
    }

    final Request request = new Request(in, headers);
    // Read once, so a concurrent setHandler cannot change the handler in the middle of a request.
    final ConnectionHandler h = handler;
    if (h == null) {
      return sendError(response, 503, "No handler for requests");
    }
    try {
      h.handle(new ServerConnection(uri, method, request, response));
    } catch (final Throwable t) {
      log.error("Error handling HTTP request " + methodToken + " " + location, t);
      // A fresh Response drops the bytes the handler left uncommitted. Once headers are out the
      // reply cannot be replaced, so the connection is just closed.
      if (!response.committed) {
        return sendError(new Response(out, false, http11), 500, "Error handling the request");
      }
      return false;
    }
    // Closing ends the reply with its Content-Length or last chunk before the connection is
    // reused.
    response.close();
    if (!response.keepAlive) {
      return false;
    }
    // The rest of the request body is drained so that the next read starts at the next request
    // line.
    in.close();
    return true;
  }

  /**
   * Always false: every error reply ends the connection.
   */
  private static boolean sendError(final Response response, final int status,
      final String message) throws IOException {
    response.setStatusCode(status);
    response.setContentType("text/plain; charset=utf-8");
    response.write(message.getBytes(Constants.UTF_8));
    response.close();
    return false;
  }

  static String reason(final int status) {
    switch (status) {
    case 100: return "Continue";
    case 200: return "OK";
    case 201: return "Created";
    case 202: return "Accepted";
    case 204: return "No Content";
    case 400: return "Bad Request";
    case 401: return "Unauthorized";
    case 403: return "Forbidden";
    case 404: return "Not Found";
    case 405: return "Method Not Allowed";
    case 500: return "Internal Server Error";
    case 501: return "Not Implemented";
    case 503: return "Service Unavailable";
    // An unlisted status gets "Status N" as its reason phrase.
    default: return "Status " + status;
    }
  }

  /**
   * A received request: its body, with the headers; the status is the <code>x-wasp-sc</code>
   * header HttpRequest.setStatusCode sends, or 200.
   */
  static class Request extends InputMessage {
    private ChunkableInputStream in;
    private Headers headers;
    private boolean closed = false;

    Request(final ChunkableInputStream in, final Headers headers) {
      this.in = in;
      this.headers = headers;
    }

    public int getStatusCode() {
      final String sc = headers.get("x-wasp-sc");
      if (sc != null) {
        // A non-numeric x-wasp-sc header counts as absent and gives 200.
        try {
          return Integer.parseInt(sc.trim());
        } catch (final NumberFormatException e) {// not a status; taken as none
        }
      }
      return 200;
    }

    public String getStringHeader(final String name) {
      return headers.get(name);
    }

    public int read() throws IOException {
      // After close the body reads as ended, though the stream goes on with the next request.
      return closed ? -1 : in.read();
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
      return closed ? -1 : in.read(b, off, len);
    }

    public long skip(final long n) throws IOException {
      return closed ? 0 : in.skip(n);
    }

    /**
     * Reads the rest of the body, leaving the connection open.
     */
    public void close() throws IOException {
      if (!closed) {
        closed = true;
        in.close();
      }
    }
  }

  /**
   * The reply. Up to BUFFER_SIZE bytes are held back; a reply that ends within them goes out
   * with Content-Length, a longer one with the Content-Length the handler set, else chunked
   * (HTTP/1.0: ended by closing the connection). <code>Connection: close</code> set by the
   * handler closes the connection after the reply. nextPart makes it multipart/related.
   */
  static class Response extends OutputMessage {
    private OutputStream out;
    private WriteLine line;
    private boolean http11;
    boolean keepAlive;
    boolean committed = false;
    private boolean closed = false;
    private boolean chunked = false;
    private int statusCode = 200;
    private Headers headers = new Headers(13);
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** Set by the first nextPart. */
    private String boundary;
    /** Headers of the part begun, written before its first byte. */
    private Headers partHeaders;
    private int parts = 0;

    Response(final OutputStream out, final boolean keepAlive, final boolean http11) {
      this.out = out;
      this.line = new WriteLine(out);
      this.keepAlive = keepAlive;
      this.http11 = http11;
    }

    private void checkCommitted() {
      if (committed) {
        // The status line and headers are already sent, so they can no longer change.
        throw new RuntimeException("Headers already committed");
      }
    }

    public void setStatusCode(final int sc) {
      checkCommitted();
      statusCode = sc;
    }

    public void setStringHeader(final String name, final String value) {
      // After nextPart, headers go to the part just begun. Once that part's headers are written,
      // setting one throws.
      if (partHeaders != null) {
        partHeaders.set(name, value);
        return;
      }
      if (boundary != null) {
        throw new RuntimeException("Headers of this part already written");
      }
      checkCommitted();
      headers.set(name, value);
    }

    public void write(final int b) throws IOException {
      // Single bytes take the array path, so part headers and buffering still apply.
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException {
      if (closed) {
        throw new IOException("HTTP reply already closed");
      }
      if (partHeaders != null) {
        writePartHeaders();
      }
      send(b, off, len);
    }

    private void send(final byte[] b, final int off, final int len) throws IOException {
      if (committed) {
        writeBody(b, off, len);
      } else {
        buffer.write(b, off, len);
        // A strict ">" keeps exactly 8192 bytes in the buffer; the 8193rd commits the reply
        // without a Content-Length.
        if (buffer.size() > BUFFER_SIZE) {
          commit(false);
        }
      }
    }

    /**
     * Bytes held back stay so until the buffer fills or the reply is closed.
     */
    public void flush() throws IOException {
      if (committed) {
        out.flush();
      }
    }

    public void close() throws IOException {
      if (closed) {
        return;
      }
      // A part begun but never written still gets its headers before the closing delimiter.
      if (boundary != null) {
        if (partHeaders != null) {
          writePartHeaders();
        }
        final byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("ISO-8859-1");
        send(end, 0, end.length);
      }
      closed = true;
      if (!committed) {
        // The whole reply is still in the buffer, so commit can send its exact Content-Length.
        commit(true);
      } else if (chunked) {
        // Only chunked replies need a last chunk; the others end at their length or when the
        // connection closes.
        out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
      }
      out.flush();
    }

    /**
     * Starts the next part of a multipart/related reply. The first call turns the reply into one:
     * the bytes written so far, with the Content-Type set so far, become the first part, so it
     * must come before they were sent (more than BUFFER_SIZE bytes). The headers set after a
     * call belong to the part it began.
     */
    public void nextPart() throws IOException {
      if (closed) {
        throw new IOException("HTTP reply already closed");
      }
      if (boundary == null) {
        if (committed) {
          throw new IOException("HTTP reply already sent as a single part");
        }
        // The boundary is not checked against the content of the parts.
        boundary = "=_part_" + Long.toHexString(System.nanoTime());
        final String type = headers.get("Content-Type");
        partHeaders = new Headers(5);
        if (type == null) {
          headers.set("Content-Type", "multipart/related; boundary=\"" + boundary + "\"");
        } else {
          final int semi = type.indexOf(';');
          // For example, "text/xml; charset=utf-8" gives "multipart/related; type="text/xml";
          // boundary=..." and the full type moves to the first part's headers.
          headers.set("Content-Type", "multipart/related; type=\""
              + ((semi == -1) ? type : type.substring(0, semi)).trim() + "\"; boundary=\""
              + boundary + "\"");
          partHeaders.set("Content-Type", type);
        }
        // The bytes held so far become the first part's body, so they are taken out and re-sent
        // after its headers.
        final byte[] first = buffer.toByteArray();
        buffer.reset();
        writePartHeaders();
        send(first, 0, first.length);
      } else if (partHeaders != null) {
        writePartHeaders();
      }
      // Each part's headers are written at its first byte, or at the next nextPart or close.
      partHeaders = new Headers(5);
    }

    private void writePartHeaders() throws IOException {
      final ByteArrayOutputStream head = new ByteArrayOutputStream();
      final WriteLine w = new WriteLine(head);
      // Every delimiter after the first is preceded by the CRLF that ends the previous part's
      // body.
      w.write(((parts++ == 0) ? "--" : "\r\n--") + boundary, true);
      final Headers h = partHeaders;
      // Cleared so that further setStringHeader calls on this part throw.
      partHeaders = null;
      h.write(w);
      send(head.toByteArray(), 0, head.size());
    }

    private void commit(final boolean last) throws IOException {
      committed = true;
      if ("close".equalsIgnoreCase(headers.get("Connection"))) {
        keepAlive = false;
      }
      // 1xx, 204 and 304 replies carry no body, so the held bytes are dropped.
      if ((statusCode < 200) || (statusCode == 204) || (statusCode == 304)) {
        // replies without a body
        headers.remove("Content-Length");
        buffer.reset();
      } else if (last) {
        headers.set("Content-Length", String.valueOf(buffer.size()));
      } else if (headers.get("Content-Length") == null) {
        if (http11) {
          chunked = true;
          headers.set("Transfer-Encoding", "chunked");
        } else {
          keepAlive = false;
        }
      }
      // Always overwritten with the final keep-alive decision.
      headers.set("Connection", keepAlive ? "keep-alive" : "close");
      if (headers.get("Server") == null) {
        headers.set("Server", Version.getVersion());
      }
      // The status line says HTTP/1.1 even to HTTP/1.0 clients.
      line.write("HTTP/1.1 " + statusCode + " " + reason(statusCode), true);
      headers.write(line);
      if (buffer.size() > 0) {
        writeBody(buffer.toByteArray(), 0, buffer.size());
      }
      // After commit, send writes straight to the stream, and nextPart refuses to start parts.
      buffer = null;
    }

    private void writeBody(final byte[] b, final int off, final int len) throws IOException {
      // An empty chunk would read as the last chunk and end the body early.
      if (len == 0) {
        return;
      }
      if (chunked) {
        line.write(Integer.toHexString(len), true);
        out.write(b, off, len);
        out.write('\r');
        out.write('\n');
      } else {
        out.write(b, off, len);
      }
    }
  }

  /**
   * A request and its reply. The transport does not lock on it, so handlers may.
   */
  static class ServerConnection implements Connection {
    private URI uri;
    private TransportMethod method;
    private InputMessage input;
    private OutputMessage output;

    ServerConnection(final URI uri, final TransportMethod method,
        final InputMessage input, final OutputMessage output) {
      this.uri = uri;
      this.method = method;
      this.input = input;
      this.output = output;
    }

    public InputMessage getInputMessage() {
      return input;
    }

    public void setInputMessage(final InputMessage message) {
      input = message;
    }

    public OutputMessage getOutputMessage() {
      return output;
    }

    public void setOutputMessage(final OutputMessage message) {
      output = message;
    }

    public URI getURI() {
      return uri;
    }

    public TransportMethod getMethod() {
      return method;
    }
  }

  static Class httpTransportConfigClass;

  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException e) {
      // A missing config class fails load with an Error instead of a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
