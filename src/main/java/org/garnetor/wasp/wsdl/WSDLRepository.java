package org.garnetor.wasp.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

/**
 * The WSDL documents WASP knows, registered in Context as "org.garnetor.wasp.wsdl.WSDLRepository".
 */
public interface WSDLRepository
{
    /**
     * The service of that name with its definition, or null when no known document has it.
     */
    public ServiceInfo findService(QName serviceQName);

    /**
     * The definition at url, read on first need.
     */
    public Definition getDefinition(String url) throws Exception;

    /**
     * A service and the definition holding it.
     */
    public interface ServiceInfo
    {
        /**
         * The definition whose document holds the service.
         */
        public Definition getDefinition();

        /**
         * The service found under the QName given to findService.
         */
        public Service getService();
    }
}
