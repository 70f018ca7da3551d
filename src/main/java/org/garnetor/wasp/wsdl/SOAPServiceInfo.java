package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

/**
 * The SOAP description of a service, kept in the endpoint data under "wasp.service.info.map".
 */
public interface SOAPServiceInfo
{
    /**
     * The qualified name of the described service.
     */
    public QName getServiceQName();

    /**
     * The ports of the service; never null.
     */
    public SOAPPortInfo[] getPortInfos();
}
