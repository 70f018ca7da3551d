/*
 * Writes one HTTP/1.1 request on a pooled socket: the request line and headers, then a body
 * through a ChunkableOutputStream that either sends chunks as they are written or collects the
 * body so its length can be sent. letsGo commits the headers on the first write or flush when
 * chunking, and otherwise on close. Once the headers are out, canResponseGo is set and this
 * object's monitor notified for any thread waiting on it. close finishes the body and, when
 * checkResponse is set, reads the reply and throws IOException for a status of 300 or more. init
 * lets one object be reused for a new request.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.TransportMethodHelper;
import com.garnetor.transport.util.WriteLine;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.garnetor.transport.RawOutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Version;

public class HttpRequest extends RawOutputMessage {

  private static final byte SPACE = (byte) ' ';
  /**
   * Encoded once to ASCII; an encoding failure surfaces as an unchecked wrapped exception at class
   * load.
   */
  private static final byte[] HTTP;
  private static final byte[] CRLF;
  static {
    try {
      HTTP = "HTTP/1.1".getBytes("US-ASCII");
      CRLF = "\r\n".getBytes("US-ASCII");
    } catch (final UnsupportedEncodingException e) {
      throw new RuntimeWrappedException(e);
    }
  }

  private SocketEx socket;
  private boolean chunking;
  private TransportMethod method;
  private URI endpoint;
  private String path;
  private Headers headers;
  /**
   * Once true, setStringHeader throws; a reconnect in letsGo or a resend clears it so the headers
   * are written again.
   */
  private boolean committedHeaders = false;

  private boolean checkResponse;

  /**
   * Response registered through isClosed; close closes it before this request finishes.
   */
  private HttpResponse response;

  /**
   * Set, and the monitor notified, after headers go out or a send fails; read by canResponseGo.
   */
  private boolean canResponseGo = false;
  private boolean closed = false;

  public HttpRequest(final SocketEx socket, final URI endpoint,
      final TransportMethod method, final boolean chunking,
      final boolean checkResponse) throws IOException {
    // init sets the wrapped stream again from the same socket.
    super(socket.output);
    this.chunking = chunking;
    this.method = method;
    this.checkResponse = checkResponse;

    headers = new Headers(13);
    init(socket, endpoint);
  }

  public void init(final SocketEx socket, final URI endpoint) {
    init(socket);

    headers.set("User-Agent", Version.getVersion());
    this.endpoint = endpoint;
    // Through a proxy the request line carries the full URI; directly it carries only the
    // location, and an empty one becomes "/".
    if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
      path = endpoint.toExternalForm();
    } else {
      path = endpoint.getLocation();
    }

    if ((path == null) || (path.length() == 0)) {
      path = "/";
    }

    // Only POST and PUT can be chunked; for GET or DELETE chunking is switched off even when
    // requested.
    if (this.chunking
        && ((this.method == TransportMethod.POST) || (this.method == TransportMethod.PUT))) {
      ((ChunkableOutputStream) getWrappedStream()).setChunking(true);
    } else {
      ((ChunkableOutputStream) getWrappedStream()).setChunking(false);
    }

    // The port is added only when the URI has one, for example "h:8080" versus "h".
    if (endpoint.getPort() >= 0) {
      headers.set("Host", endpoint.getHost() + ':' + endpoint.getPort());
    } else {
      headers.set("Host", endpoint.getHost());
    }

    // Transfer-Encoding follows the stream's final chunking state, so a reused object drops it
    // when chunking is off.
    if (((ChunkableOutputStream) getWrappedStream()).isChunking()) {
      headers.set("Transfer-Encoding", "chunked");
    } else {
      headers.remove("Transfer-Encoding");
    }

    headers.set("Connection", "keep-alive");

    if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
      headers.set("Proxy-Connection", "keep-alive");
    }

    // Proxy credentials come from the socket's properties or system properties; basic credentials
    // come only from the socket's.
    String auth = getProxyAuthString(socket, getProxyUsernameKey(),
        getProxyPasswordKey());
    if (auth != null) {
      setStringHeader("Proxy-Authorization", auth);
    }

    auth = getBasicAuthString(socket, getBasicUsernameKey(),
        getBasicPasswordKey());
    if (auth != null) {
      setStringHeader("Authorization", auth);
    }

  }

  public URI getEndpoint() {
    return endpoint;
  }

  /**
   * Returns property name key for proxy username.
   * 
   * @return proxy username property name key
   */
  protected String getProxyUsernameKey() {
    return "http.proxyUserName";
  }

  /**
   * Returns property name key for proxy password.
   * 
   * @return proxy password property name key
   */
  protected String getProxyPasswordKey() {
    return "http.proxyPassword";
  }

  /**
   * Returns property name key for basic authentication username.
   * 
   * @return basic authentication username property name key
   */
  protected String getBasicUsernameKey() {
    return "http.basicUserName";
  }

  /**
   * Returns property name key for basic authentication password.
   * 
   * @return basic authentication password property name key
   */
  protected String getBasicPasswordKey() {
    return "http.basicPassword";
  }

  /**
   * Resets all per-request state and retargets output to this socket, so the object can carry a
   * new request.
   */
  public void init(final SocketEx socket) {
    this.socket = socket;
    closed = false;
    committedHeaders = false;
    response = null;
    canResponseGo = false;
    setWrappedStream(this.socket.output);
  }

  public static String getProxyAuthString(final SocketEx socket,
      final String usernameKey, final String passwordKey) {
    String proxyAuthName = null;
    String proxyAuthPass = null;
    final Map props = socket.getProperties();
    if (props != null) {
      proxyAuthName = (String) props.get(usernameKey);
      proxyAuthPass = (String) props.get(passwordKey);
    }
    // Falls back to system properties only when the socket has no user name, and then the password
    // is taken from there too.
    if (proxyAuthName == null) {
      proxyAuthName = System.getProperty(usernameKey);
      proxyAuthPass = System.getProperty(passwordKey);
    }

    // A user name with no password yields "name:" before encoding; the header value is "Basic "
    // plus the Base64 of its UTF-8 bytes.
    if (proxyAuthName != null) {
      if (proxyAuthPass == null) {
        proxyAuthPass = "";
      }
      try {
        byte[] user_pass = (proxyAuthName + ":" + proxyAuthPass)
            .getBytes(Constants.UTF_8);
        user_pass = Base64.encode(user_pass, false);

        return "Basic " + new String(user_pass, Constants.UTF_8);
      } catch (final UnsupportedEncodingException e) {
        throw new RuntimeWrappedException(e);
      }
    }
    return null;
  }

  public static String getBasicAuthString(final SocketEx socket,
      final String usernameKey, final String passwordKey) {
    String basicAuthName = null;
    String basicAuthPass = null;
    final Map props = socket.getProperties();

    // Unlike the proxy variant there is no system-property fallback; without socket properties
    // there is no Authorization header.
    if (props == null)
      return null;

    basicAuthName = (String) props.get(usernameKey);
    basicAuthPass = (String) props.get(passwordKey);

    if (basicAuthName == null)
      return null;

    if (basicAuthPass == null) {
      basicAuthPass = "";
    }

    try {
      byte[] user_pass = (basicAuthName + ":" + basicAuthPass)
          .getBytes(Constants.UTF_8);
      user_pass = Base64.encode(user_pass, false);
      return "Basic " + new String(user_pass, Constants.UTF_8);
    } catch (final UnsupportedEncodingException e) {
      throw new RuntimeWrappedException(e);
    }
  }

  public void setStatusCode(final int sc) {
    // Carried to the peer as an ordinary integer header.
    setIntHeader("x-wasp-sc", sc);
  }

  public void setStringHeader(final String name, final String value) {
    // Headers written after commit would never reach the wire, so changing one then throws.
    if (committedHeaders) {
      throw new RuntimeException("Headers already committed");
    }
    headers.set(name, value);
  }

  public void write(final int b) throws IOException {
    // With chunking the headers must precede the first chunk; without it they wait for close, when
    // the body length is known.
    if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking()) {
      letsGo(false);
    }
    super.write(b);
  }

  public void write(final byte[] b) throws IOException {
    if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking()) {
      letsGo(false);
    }
    super.write(b, 0, b.length);
  }

  public void write(final byte[] b, final int off, final int len)
      throws IOException {
    if (!committedHeaders && ((ChunkableOutputStream) getWrappedStream()).isChunking()) {
      letsGo(false);
    }
    super.write(b, off, len);
  }

  public void flush() throws IOException {
    // Commits headers only when chunking, since letsGo is not closing; otherwise it just flushes
    // the wrapped stream.
    letsGo(false);
  }

  public synchronized boolean isClosed(final HttpResponse response) {
    // Records the response so close can close it; the closed state is read under the same lock.
    this.response = response;
    return this.closed;
  }

  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    // Commits any pending headers, flushes and closes the wrapped stream before marking the
    // request closed.
    letsGo(true);
    closed = true;
    if (response != null) {
      response.close();
    }

    // Reads the reply on the same socket; a 404 is closed and thrown as an IOException with its
    // status and message, while a 204 is just closed.
    if (checkResponse) {
      response = new HttpResponse(socket, this, false);
      if (response.getStatusCode() >= 300) {
        response.close();
        throw new IOException("HTTP server " + socket
            + " returned an error: " + response.getStatusCode() + " - "
            + response.getStatusMessage());
      } else {
        response.close();
      }
    }
    // Cleared so a later init or resend starts without a response.
    response = null;
  }

  public boolean canResponseGo() {
    return canResponseGo;
  }

  public void resend() throws IOException {
    // Clearing both flags lets close run letsGo again and rewrite the headers; restore is called
    // on the stream first.
    committedHeaders = false;
    closed = false;
    ((ChunkableOutputStream) getWrappedStream()).restore();
    close();
  }

  /**
   * On the first IOException the socket is reopened, the buffered body is moved to the new output
   * stream and committedHeaders is cleared so the headers are written again. A second failure is
   * rethrown. InterruptedIOException is rethrown without retry. canResponseGo is set and a waiting
   * thread notified both after the headers go out and on every other failure path, so a thread
   * waiting for the response does not block forever.
   */
  private void letsGo(final boolean close)
      throws IOException {

    // on failure the socket is reopened once and the request is sent again
    for (int i = 0; i < 2; i++) {
      try {
        boolean committed = false;
        // Headers are written only once per attempt, and only when closing or chunking.
        if (!committedHeaders
            && (close || ((ChunkableOutputStream) getWrappedStream()).isChunking())) {
          final OutputStream rawOutput = ((ChunkableOutputStream) getWrappedStream()).getRawStream();
          final WriteLine line = ((ChunkableOutputStream) getWrappedStream()).line;

          // Request line, for example "POST /svc HTTP/1.1" followed by CRLF; the path goes through
          // WriteLine, the other parts raw.
          rawOutput.write(TransportMethodHelper.toBytes(method));
          rawOutput.write(SPACE);
          line.write(path, false);
          rawOutput.write(SPACE);
          rawOutput.write(HTTP);
          rawOutput.write(CRLF);

          // Content-length is set only when closing an unchunked POST or PUT, from the length the
          // stream collected.
          if (close
              && !((ChunkableOutputStream) getWrappedStream()).isChunking()
              && ((method == TransportMethod.POST) || (method == TransportMethod.PUT))) {
            setIntHeader("Content-length",
                ((ChunkableOutputStream) getWrappedStream()).getContentLength());
          }
          headers.write(line);

          // committed records that this call wrote the headers, so only that call sends the signal
          // below.
          committedHeaders = true;
          committed = true;
        }

        getWrappedStream().flush();

        if (close) {
          getWrappedStream().close();
        }

        // The flag is set and notify called while holding this object's monitor, which any thread
        // waiting on it needs.
        if (committed && !canResponseGo) {
          synchronized (this) {
            canResponseGo = true;
            this.notify();
          }
        }
        break;
      } catch (final InterruptedIOException ie) {
        // Timeouts and interrupts are not retried.
        throw ie;
      } catch (final IOException e) {

        if (i == 0) {
          try {
            socket.close();
          } catch (final IOException e2) {// do nothing
          }
          // The collected body is taken from the old stream so it can be attached to the stream of
          // the reopened socket.
          final OutputStream buffer = ((ChunkableOutputStream) socket.output).getBufferStream();
          try {
            socket.open();
          } catch (final IOException e3) {
            // If reopening fails, any waiter is still released before the error propagates.
            if (!canResponseGo) {
              synchronized (this) {
                canResponseGo = true;
                this.notify();
              }
            }
            throw e3;
          }
          ((ChunkableOutputStream) socket.output).setChunking(((ChunkableOutputStream) getWrappedStream()).isChunking());
          ((ChunkableOutputStream) socket.output).setBufferStream(buffer);
          // The request now writes to the new socket's stream, and committedHeaders is cleared, so
          // the second pass writes the headers again.
          setWrappedStream(socket.output);
          committedHeaders = false;
        } else {
          // Second failure: waiters are released and the error is rethrown.
          if (!canResponseGo) {
            synchronized (this) {
              canResponseGo = true;
              this.notify();
            }
          }
          throw e;
        }
      }
    }
  }
}
