package org.ixretia.wasp.rpc.handler.soap;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

/**
 * SOAP Message context factory interface. Different SOAPMessageContext interface
 * implementations can be supported by providing implementations of this factory.
 *
 * @horse.skip
 */
public interface WaspSOAPMessageContextFactory {

    /**
     * This method is a factory method for creating 
     * javax.xml.rpc.handler.soap.SOAPMessageContext instances.
     * 
     * @return new SOAPMessageContext instance
     */
    public SOAPMessageContext newSOAPMessageContext();
}
