/*
 * Reads an incoming transport message whole, picks SOAP 1.1 or 1.2 from its content type, parses
 * it with the SAAJ factory for that protocol, and records in the message context whether the
 * envelope has a header entry. The private constructor means read is the only way to build an
 * instance, which keeps the protocol, the parsed message and the input it came from.
 */
package org.ixretia.wasp.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.w3c.dom.Node;

/**
 * One incoming message, read whole from its InputMessage and parsed by saaj-impl in the
 * protocol its content type names.
 */
class MessageSourceImpl implements MessageSource {

    public static final String HEADER_PRESENT = "MessageSourceImpl.headerPresent";

    final String xmlProtocol;

    final SOAPMessage message;

    final InputStream input;

    private MessageSourceImpl(String xmlProtocol, SOAPMessage message, InputStream input) {
        this.xmlProtocol = xmlProtocol;
        this.message = message;
        this.input = input;
    }

    static MessageSourceImpl read(InputMessage in, SOAPMessageContext mc) throws SOAPException, IOException, UnsupportedMessageTypeException {
        String contentType = in.getStringHeader("Content-Type");
        // Only the media type before any ";" parameters counts, compared in lower case; e.g.
        // "Text/XML; charset=utf-8" gives "text/xml". A missing header gives "", which ends in the
        // unsupported-type exception.
        String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        String protocol;
        if (type.equals("text/xml")) {
            protocol = WaspSOAPMessage.XML_PROTOCOL_SOAP11;
        } else if (type.equals("application/soap+xml")) {
            protocol = WaspSOAPMessage.XML_PROTOCOL_SOAP12;
        } else {
            throw new UnsupportedMessageTypeException("Unsupported content type " + contentType + " of a message with status " + in.getStatusCode());
        }
        // The parser gets only Content-Type and, when present, SOAPAction; other transport headers
        // are not passed on.
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", contentType);
        String action = in.getStringHeader("SOAPAction");
        if (action != null) {
            headers.addHeader("SOAPAction", action);
        }
        // read to the end of the stream, so the parser never waits on an open connection
        byte[] content = in.readAllBytes();
        SOAPMessage message = WaspMessageFactoryImpl.saajFactoryOf(protocol).createMessage(headers, new ByteArrayInputStream(content));
        SOAPHeader header = message.getSOAPPart().getEnvelope().getHeader();
        // The property is set only when the Header has at least one element child, so a Header
        // holding just whitespace or comments leaves it unset; without a context nothing is
        // recorded.
        if (header != null && mc != null) {
            for (Node n = header.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    mc.setProperty(HEADER_PRESENT, Boolean.TRUE);
                    break;
                }
            }
        }
        return new MessageSourceImpl(protocol, message, in);
    }
}
