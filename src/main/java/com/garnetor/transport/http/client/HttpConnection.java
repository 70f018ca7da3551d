/*
 * Opens one HTTP exchange over a pooled socket and exposes the request as output, the response as
 * input, or both, depending on the method. POST exposes both. GET sends a request that is kept
 * only inside its response. PUT exposes only a request that checks the response when it is closed.
 * DELETE sends a request at once and closes it, so an error status surfaces as an IOException from
 * the constructor. Any other method throws IOException.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

public class HttpConnection implements ClientConnection {

  /** Transport socket. */
  private SocketEx socket;
  /** target endpoint of message. */
  private URI endpoint;
  /** transport method */
  private TransportMethod method;
  /** InputMessage. */
  private InputMessage response;
  /** OutputMessage. */
  private OutputMessage request;

  public HttpConnection(final SocketEx socket, final URI endpoint,
      final TransportMethod method, final boolean requestChunking)
      throws IOException {

    if (method == TransportMethod.POST) {
      this.request = newHttpRequest(socket, endpoint, method, requestChunking,
          false);
      // The response is bound to the request object just created, so it can tell when the request
      // has been sent.
      this.response = newHttpResponse(socket, (HttpRequest) this.request, false);
    } else if (method == TransportMethod.GET) {
      this.request = null;
      // The GET request is not stored; it is reached only through the response, built with
      // finishRequest set.
      this.response = newHttpResponse(socket, newHttpRequest(socket, endpoint,
          method, requestChunking, false), true);
    } else if (method == TransportMethod.PUT) {
      // checkResponse is true, so closing this request reads the reply and throws for a status of
      // 300 or more.
      this.request = newHttpRequest(socket, endpoint, method, requestChunking,
          true);
      this.response = null;
    } else if (method == TransportMethod.DELETE) {
      // if status code of response is >= 300 the exception will be thrown
      this.request = null;
      this.response = null;
      final HttpRequest request = newHttpRequest(socket, endpoint, method,
          requestChunking, true);
      // Closing writes the request line and headers, then reads and checks the response, because
      // checkResponse is true.
      request.close();
    } else {
      throw new IOException("Method " + method
          + " isn't supported for HTTP transport");
    }

    // Fields are assigned only after the method-specific setup succeeds; an exception above leaves
    // them unset.
    this.socket = socket;
    this.endpoint = endpoint;
    this.method = method;
  }

  /**
   * Overridable factory, so a subclass can supply another request type for the same flow.
   */
  protected HttpRequest newHttpRequest(final SocketEx socket,
      final URI endpoint, final TransportMethod method, final boolean chunking,
      final boolean checkResponse) throws IOException {
    return new HttpRequest(socket, endpoint, method, chunking, checkResponse);
  }

  protected HttpResponse newHttpResponse(final SocketEx socket,
      final HttpRequest request, final boolean finishRequest) {
    return new HttpResponse(socket, request, finishRequest);
  }

  public void setTimeout(final int time) throws IOException {
    // Delegates straight to the pooled socket; socket is null only if the constructor did not
    // finish.
    this.socket.setTimeout(time);
  }

  public InputMessage getInputMessage() {
    return response;
  }

  public void setInputMessage(final InputMessage message) {
    response = message;
  }

  public OutputMessage getOutputMessage() {
    return request;
  }

  public void setOutputMessage(final OutputMessage message) {
    request = message;
  }

  public TransportMethod getMethod() {
    return method;
  }

  public URI getURI() {
    return endpoint;
  }

}
