package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Interface to interact with target Web Service call context.
 *
 * @xrm.template
 */
public interface CallContext {
    /**
     * The connection between client and server
     */
    public static final String TRANSPORT_CONNECTION = "wasp.transport.connection";
    /**
     * the connection timeout
     */
    public static final String TRANSPORT_CONNECTION_TIMEOUT = "wasp.transport.connection.timeout";
    /**
     * The property value is of type <code>HttpServletRequest</code> defining the
     * http servlet request that arrived from client.
     */
    public static final String SERVLET_REQUEST = "wasp.transport.servlet_request";
    /**
     * The property value is of type <code>HttpServletResponse</code> defining the
     * http servlet response
     */
    public static final String SERVLET_RESPONSE = "wasp.transport.servlet_response";

    /**
     * The property value defines the
     * servlet currently processing the request
     */
    public static final String SERVLET = "wasp.transport.servlet";

    /**
     * The property under which the instance id is stored in contexts map
     */
    public static final String INSTANCE_ID = "wasp.service.instance.id";

    /**
     * The property used to to set the XML Protocol used by client.
     */
    public static final String XML_PROTOCOL = "wasp.xml.protocol";

    /**
     * Is used to hint service client for proper SOAP encoding.
     */

    public static final String WSDL_ENCODING_URI = "wasp.service.endpoint.encoding";

    /**
     * Is used to hint service client for proper service binding style.
     */

    public static final String WSDL_BINDING_STYLE = "wasp.service.endpoint.style";

    /**
     * Controls the packaging of SOAP calls using either chunked encoding or content-length header
     */

    public static final String HTTP_REQUEST_CHUNKING = "http.request.chunking";
    /**
     * HTTP(S) proxy user may be specified by this property.
     */
    public static final String HTTP_PROXY_USER_NAME = "http.proxyUserName";
    /**
     * HTTP(S) proxy password may be specified by this property.
     */
    public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    /**
     * Is used to set the target mail server
     */
    public static final String MAIL_OUTPUT_SERVER = "mail.output.server";

    /**
     * Is used to set the originator mail address
     */
    public static final String MAIL_OUTPUT_FROM = "mail.output.from";

    /**
     * Is used to set password for mail account
     */
    public static final String MAIL_INPUT_PASSWORD = "mail.input.password";

    /**
     * The key for lazy input request processing.
     */

    public static final String LAZY_INPUT_PROCESSING = "lazy.input.processing";

    /**
     * The key for the unwrapped proxy interface of the client.
     */
    public static final String UNWRAPPED_PROXY_INTERFACE = "client.proxy.unwrapped";

    /**
     * sets replyTo endpoint
     */
    public static final String REPLY_TO_ENDPOINT = "wsa.replyTo";

    /**
     * sets faultTo endpoint
     */
    public static final String FAULT_TO_ENDPOINT = "wsa.faultTo";

    /**
     * sets messageID for request
     */
    public static final String MESSAGE_ID = "wsa.messageID";

    /**
     * sets relatesTo for request
     */
    public static final String RELATES_TO_MESSAGE_ID = "wsa.relatesTo";

    /**
     * Get the call context data.
     *
     * @return the map with callcontext data.
     */
    public Map getContextData();
}
