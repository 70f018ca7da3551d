package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.InputMessage;

/**
 * Reads the reply to an HttpRequest. Nothing is read until the status, a header or the body is
 * asked for; then the request is finished first (a request that is not chunked sends its headers
 * only at close, and a chunked one ends its body only at close). When the response is closed its
 * body is read to the end and the socket goes back to its pool, or is closed after
 * <code>Connection: close</code>, an HTTP/1.0 reply without keep-alive or a body that ends
 * with the connection.
 */
public class HttpResponse extends InputMessage {

  private SocketEx socket;
  private HttpRequest request;

  /** Set once the status line and headers are read. */
  private ChunkableInputStream input;
  private int statusCode;
  private String statusMessage;
  private Headers headers;
  private boolean keepAlive;
  private boolean closed = false;

  /**
   * Does no I/O.
   *
   * @param finishRequest true when the response owns the request (GET); every response
   *          finishes its request before reading, so both cases read the same way
   */
  public HttpResponse(final SocketEx socket, final HttpRequest request,
      final boolean finishRequest) {
    this.socket = socket;
    this.request = request;
  }

  private void readHead() throws IOException {
    if (input != null) {
      return;
    }
    // Closing is idempotent, so it does not matter whether the caller closed the request
    // already; a GET (finishRequest) has no other owner that could.
    request.close();

    // socket.input must be a ChunkableInputStream here, or this cast throws ClassCastException.
    final ChunkableInputStream in = (ChunkableInputStream) socket.input;
    float version;
    do {
      while (in.line.read() == 0) {// skip empty lines before the status line
      }
      final String status = in.line.getString();
      final int sp1 = status.indexOf(' ');
      if (!status.startsWith("HTTP/") || (sp1 == -1)) {
        throw new IOException("HTTP server " + socket + " sent a bad status line: "
            + status);
      }
      // A status line without a reason phrase, e.g. "HTTP/1.1 204", is accepted; the message is
      // then "".
      int sp2 = status.indexOf(' ', sp1 + 1);
      if (sp2 == -1) {
        sp2 = status.length();
      }
      try {
        // The version is the text between "HTTP/" and the first space, e.g. "HTTP/1.1 200 OK"
        // gives 1.1f.
        version = Float.parseFloat(status.substring(5, sp1));
        statusCode = Integer.parseInt(status.substring(sp1 + 1, sp2));
      } catch (final NumberFormatException e) {
        throw new IOException("HTTP server " + socket + " sent a bad status line: "
            + status);
      }
      statusMessage = (sp2 < status.length()) ? status.substring(sp2 + 1) : "";
      headers = new Headers(13);
      headers.read(in.line);
      // 1xx replies (100 Continue) precede the real one
    } while ((statusCode >= 100) && (statusCode < 200));

    ((HttpPool.HttpSocketData) socket.ext).serverVersion = version;

    final String connection = headers.get("Connection");
    // HTTP/1.1 connections persist unless the server says close; HTTP/1.0 ones only when it says
    // keep-alive.
    if (version >= 1.1f) {
      keepAlive = !"close".equalsIgnoreCase(connection);
    } else {
      keepAlive = "keep-alive".equalsIgnoreCase(connection);
    }

    final String contentLength = headers.get("Content-Length");
    boolean framed;
    try {
      framed = in.setFraming(headers.get("Transfer-Encoding"), contentLength);
    } catch (final NumberFormatException e) {
      throw new IOException("HTTP server " + socket
          + " sent a bad Content-Length: " + contentLength);
    }
    // 204 and 304 replies never carry a body, so a missing length does not mean reading until
    // close for them.
    if (!framed && (statusCode != 204) && (statusCode != 304)) {
      // the body ends when the server closes the connection
      in.setHaveLength(false);
      // The socket is only finished once the server closes it, so it cannot go back to the pool.
      keepAlive = false;
    }
    // Assigned last, so a head that fails to parse leaves input null, and close() then closes the
    // socket instead of pooling it.
    input = in;
  }

  public int getStatusCode() throws IOException {
    readHead();
    return statusCode;
  }

  public String getStatusMessage() throws IOException {
    readHead();
    return statusMessage;
  }

  public String getStringHeader(final String name) throws IOException {
    readHead();
    return headers.get(name);
  }

  public int read() throws IOException {
    // Once closed, the socket may already serve another request from the pool, so it must not be
    // touched here.
    if (closed) {
      return -1;
    }
    readHead();
    return input.read();
  }

  public int read(final byte[] b, final int off, final int len)
      throws IOException {
    if (closed) {
      return -1;
    }
    readHead();
    return input.read(b, off, len);
  }

  public long skip(final long n) throws IOException {
    if (closed) {
      return 0;
    }
    readHead();
    return input.skip(n);
  }

  /**
   * While the request is open the response is only registered with it, and the request closes
   * it when it is closed itself. A response whose head was never read closes its socket, as the
   * reply may still be on the way.
   */
  public void close() throws IOException {
    if (closed || !request.isClosed(this)) {
      return;
    }
    // Marked first, so a failing drain is not retried by a second close.
    closed = true;
    boolean reuse = false;
    try {
      // input.close() reads the rest of the body. reuse turns true only after that succeeds, so
      // any exception ends in socket.close().
      if ((input != null) && keepAlive) {
        input.close();
        reuse = true;
      }
    } finally {
      if (reuse) {
        ((HttpPool.HttpSocketData) socket.ext).pool.release(socket);
      } else {
        socket.close();
      }
    }
  }
}
