package org.ixretia.wasp.soap;

import java.io.IOException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Message factory of the Wasp runtime. It carries the XML protocol of the messages it makes
 * and the transport method they are sent with, so that a message's own factory builds the
 * reply in the protocol of the request.
 */
public abstract class WaspMessageFactory extends MessageFactory {

    /**
     * @return "get" for the HTTP-GET binding, "post" otherwise; never null
     */
    public abstract String getTransportMethod();

    /**
     * Builds the message read by a MessageSourceFactory, in the protocol the source's content
     * type says.
     */
    public abstract SOAPMessage createMessage(MessageSource source)
            throws SOAPException, IOException, UnsupportedMessageTypeException;

    /**
     * @param xmlProtocol "soap11", "soap12" or "httpget" (SOAP 1.1 messages sent by HTTP GET)
     */
    public static WaspMessageFactory newInstance(String xmlProtocol) {
        // Each call makes a new factory, and an unknown or null protocol throws
        // IllegalArgumentException. The saaj-impl factories behind them are shared, one per
        // protocol.
        return new WaspMessageFactoryImpl(xmlProtocol);
    }
}
