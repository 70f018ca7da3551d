package org.garnetor.wasp.wsdl;

/**
 * The SOAP description of one operation of a service.
 */
public interface SOAPMethodInfo
{
    /**
     * The operation's name as a plain String, without a namespace.
     */
    public String getOperationName();
}
