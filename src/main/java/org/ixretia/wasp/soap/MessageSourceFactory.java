package org.ixretia.wasp.soap;

import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.TokenizerException;

/**
 * Reads incoming messages from the transport into MessageSources that a WaspMessageFactory
 * turns into messages.
 */
public abstract class MessageSourceFactory {

    /**
     * Each call returns a new stateless factory that only delegates to MessageSourceImpl.read.
     */
    public static MessageSourceFactory newInstance() {
        return new MessageSourceFactory() {
            // This override declares no TokenizerException, so this implementation never throws
            // it.
            public MessageSource getMessageSource(InputMessage in, SOAPMessageContext mc) throws SOAPException, IOException, UnsupportedMessageTypeException {
                return MessageSourceImpl.read(in, mc);
            }
        };
    }

    /**
     * Reads and parses the whole message. Sets the context property
     * "MessageSourceImpl.headerPresent" when the message has a non-empty SOAP Header.
     *
     * @throws UnsupportedMessageTypeException if the content type is neither text/xml nor
     *         application/soap+xml
     * @throws SOAPException if the content is no SOAP envelope of that protocol
     */
    public abstract MessageSource getMessageSource(InputMessage in, SOAPMessageContext mc)
            throws SOAPException, TokenizerException, UnsupportedMessageTypeException, IOException;
}
