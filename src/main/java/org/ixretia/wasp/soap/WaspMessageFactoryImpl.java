package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * WaspMessageFactory of one XML protocol; the SAAJ work is done by the saaj-impl factory of
 * that protocol and the results are wrapped in WaspSOAPMessageImpl.
 */
class WaspMessageFactoryImpl extends WaspMessageFactory {

    private final String xmlProtocol;

    /** the saaj-impl factories, made once */
    private static MessageFactory soap11;

    private static MessageFactory soap12;

    WaspMessageFactoryImpl(String xmlProtocol) {
        // Only the three known protocols are accepted, null included among the rejected. This is
        // why saajFactoryOf and getTransportMethod need no other case.
        if (!WaspSOAPMessage.XML_PROTOCOL_SOAP11.equals(xmlProtocol) && !WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(xmlProtocol)
                && !WaspSOAPMessage.XML_PROTOCOL_HTTPGET.equals(xmlProtocol)) {
            throw new IllegalArgumentException("Unknown XML protocol: " + xmlProtocol);
        }
        this.xmlProtocol = xmlProtocol;
    }

    public String getTransportMethod() {
        return WaspSOAPMessage.XML_PROTOCOL_HTTPGET.equals(xmlProtocol) ? "get" : "post";
    }

    public SOAPMessage createMessage() throws SOAPException {
        // For "httpget" this is the SOAP 1.1 saaj factory, because saajFactoryOf maps every
        // protocol except soap12 to it.
        return new WaspSOAPMessageImpl(saajFactoryOf(xmlProtocol).createMessage(), this, xmlProtocol, null);
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        return new WaspSOAPMessageImpl(saajFactoryOf(xmlProtocol).createMessage(headers, in), this, xmlProtocol, null);
    }

    public SOAPMessage createMessage(MessageSource source) throws UnsupportedMessageTypeException {
        // Only MessageSourceImpl carries the parsed message, protocol and input stream that are
        // read below.
        if (!(source instanceof MessageSourceImpl)) {
            throw new UnsupportedMessageTypeException("Message source not made by MessageSourceFactory: " + source);
        }
        MessageSourceImpl ms = (MessageSourceImpl) source;
        // the message keeps the protocol it came in, and its factory builds replies in it
        WaspMessageFactory factory = ms.xmlProtocol.equals(xmlProtocol) ? this : new WaspMessageFactoryImpl(ms.xmlProtocol);
        return new WaspSOAPMessageImpl(ms.message, factory, ms.xmlProtocol, ms.input);
    }

    /**
     * The saaj-impl factory of an XML protocol.
     */
    static synchronized MessageFactory saajFactoryOf(String xmlProtocol) throws SOAPException {
        // Synchronized so that two threads cannot each make a factory. The first factory made is
        // kept and returned from then on.
        if (WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(xmlProtocol)) {
            return (soap12 == null) ? (soap12 = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL)) : soap12;
        }
        // Both soap11 and httpget get the SOAP 1.1 factory.
        return (soap11 == null) ? (soap11 = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL)) : soap11;
    }
}
