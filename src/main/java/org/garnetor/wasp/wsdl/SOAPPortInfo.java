package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

/**
 * The SOAP description of one port of a service: its port type and operations.
 */
public interface SOAPPortInfo
{
    /**
     * The qualified name of the port type this port describes.
     */
    public QName getPortTypeQName();

    /**
     * One entry per operation of the port.
     */
    public SOAPMethodInfo[] getMethodInfos();
}
