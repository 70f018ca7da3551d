package org.ixretia.wasp.soap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

/**
 * Internal interface for custom implementation of SAAJ messages in
 * Wasp framework.
 *
 * @horse.skip
 */
public abstract class WaspSOAPMessage extends SOAPMessage {
    /**
     * Defines SOAP 1.1 protocol
     */
    public static final String XML_PROTOCOL_SOAP11 = "soap11";

    /**
     * Defines SOAP 1.2 protocol
     */
    public static final String XML_PROTOCOL_SOAP12 = "soap12";

    /**
     * Defines HTTPGET xml protocol
     */
    public static final String XML_PROTOCOL_HTTPGET = "httpget";

    /**
     * The getter for the type of the protocol used to serialize the message.
     */
    public abstract String getXMLProtocol();

    /**
     * The getter for the SOAPAction.
     * 
     * @return SOAPAction string
     */
    public abstract String getSOAPAction();
    
    /**
     * The setter for the SOAPAction.
     *
     * @param soapAction
     */
    public abstract void setSOAPAction(String soapAction);
    
    /**
     * This is getter for the attachment type that is forced to be used for
     * SOAP message serialization.
     */
    public abstract String getAttachmentType();
    
    /**
     * This is setter for the attachment type that is forced to be used for
     * SOAP message serialization.
     * 
     * @param type the type of attachment
     */
    public abstract void setAttachmentType(String type);

    /**
     * This method attempts to release all internally used resources for
     * this message.
     */
    public abstract void release();

    /**
     * Gets MessageFactory for this concrete message instance.
     *
     * @return MessageFactory for this message
     */
    public abstract MessageFactory getMessageFactory();
}
