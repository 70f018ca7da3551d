/*
 * Builds the SOAP description of one service of a WSDL definition. The constructor goes through
 * the service's ports, checks that each has a defined binding and port type, and wraps each port
 * type in a PortInfo. A PortInfo lists that port type's operation names as SOAPMethodInfo objects.
 * Nothing changes after construction, and the getters return the arrays built there.
 */
package com.garnetor.wasp;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;

/**
 * The SOAP description of a service of a WSDL definition: one port info per port, with the port
 * type of its binding and that port type's operations.
 */
public class WSDLServiceInfo implements SOAPServiceInfo
{
    private QName serviceQName;
    private SOAPPortInfo[] ports;

    /**
     * @throws SchemaException when a port's binding or port type is not defined in def
     */
    public WSDLServiceInfo(Definition def, Service service, WSDLSchemas schemas) throws SchemaException
    {
        serviceQName = service.getQName();
        // The array is sized by the number of ports and filled in the order the port map's
        // iterator yields them; n counts the filled slots.
        ports = new SOAPPortInfo[service.getPorts().size()];
        int n = 0;
        for (Iterator i = service.getPorts().values().iterator(); i.hasNext();) {
            Port port = (Port)i.next();
            Binding binding = port.getBinding();
            // The checks run left to right, so a null binding is never dereferenced. A binding or
            // port type that is only referenced and not defined in def fails the whole service, so
            // one bad port stops construction.
            if (binding == null || binding.isUndefined() || binding.getPortType() == null
                || binding.getPortType().isUndefined()) {
                throw new SchemaException("Port " + port.getName() + " of service " + serviceQName + " in "
                                          + def.getDocumentBaseURI() + " has no defined binding and port type");
            }
            // Only the binding's port type is kept; the binding and the port's address are not
            // part of PortInfo.
            ports[n++] = new PortInfo(binding.getPortType());
        }
    }

    public QName getServiceQName()
    {
        return serviceQName;
    }

    public SOAPPortInfo[] getPortInfos()
    {
        // Each call returns the same array built by the constructor.
        return ports;
    }

    static class PortInfo implements SOAPPortInfo
    {
        private QName portTypeQName;
        private SOAPMethodInfo[] methods;

        PortInfo(PortType portType)
        {
            portTypeQName = portType.getQName();
            List operations = portType.getOperations();
            // There is one method info per operation, in the order the port type lists its
            // operations.
            methods = new SOAPMethodInfo[operations.size()];
            for (int i = 0; i < methods.length; i++) {
                // The name is final so that each anonymous SOAPMethodInfo captures its own
                // operation's name.
                final String name = ((Operation)operations.get(i)).getName();
                methods[i] = new SOAPMethodInfo() {
                    public String getOperationName()
                    {
                        return name;
                    }
                };
            }
        }

        public QName getPortTypeQName()
        {
            return portTypeQName;
        }

        public SOAPMethodInfo[] getMethodInfos()
        {
            return methods;
        }
    }
}
