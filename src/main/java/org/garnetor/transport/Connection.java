package org.garnetor.transport;

/**
 * One exchange over a transport: the message read and the message written. On a server the
 * input is the request and the output the reply; on a client the other way round. Either may
 * be null.
 */
public interface Connection
{
    public InputMessage getInputMessage();

    /**
     * The setters let transport interceptors wrap or replace a message; whoever reads the
     * connection later gets the replacement.
     */
    public void setInputMessage(InputMessage message);

    public OutputMessage getOutputMessage();

    public void setOutputMessage(OutputMessage message);

    /**
     * The full external URL of the exchange, e.g. http://host:port/path.
     */
    public URI getURI();

    public TransportMethod getMethod();
}
