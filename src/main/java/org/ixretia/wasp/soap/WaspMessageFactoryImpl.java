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

    private MessageFactory saajFactory;

    WaspMessageFactoryImpl(String xmlProtocol) {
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
        return new WaspSOAPMessageImpl(saajFactory().createMessage(), this, xmlProtocol, null);
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        return new WaspSOAPMessageImpl(saajFactory().createMessage(headers, in), this, xmlProtocol, null);
    }

    public SOAPMessage createMessage(MessageSource source) throws UnsupportedMessageTypeException {
        if (!(source instanceof MessageSourceImpl)) {
            throw new UnsupportedMessageTypeException("Message source not made by MessageSourceFactory: " + source);
        }
        MessageSourceImpl ms = (MessageSourceImpl) source;
        // the message keeps the protocol it came in, and its factory builds replies in it
        WaspMessageFactory factory = ms.xmlProtocol.equals(xmlProtocol) ? this : new WaspMessageFactoryImpl(ms.xmlProtocol);
        return new WaspSOAPMessageImpl(ms.message, factory, ms.xmlProtocol, ms.input);
    }

    private MessageFactory saajFactory() throws SOAPException {
        if (saajFactory == null) {
            saajFactory = saajFactoryOf(xmlProtocol);
        }
        return saajFactory;
    }

    /**
     * The saaj-impl factory of an XML protocol.
     */
    static MessageFactory saajFactoryOf(String xmlProtocol) throws SOAPException {
        return MessageFactory.newInstance(WaspSOAPMessage.XML_PROTOCOL_SOAP12.equals(xmlProtocol)
                ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL);
    }
}
