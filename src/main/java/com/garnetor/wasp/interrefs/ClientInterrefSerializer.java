/*
 * Writes a client proxy as an interface reference to the service it calls. It finds the WebService
 * behind the proxy and reads the WSDL, service name and port name from its ServiceClient. It takes
 * the port type of that port's binding. It then writes a structure holding the service QName, the
 * WSDL's document base URI and a portTypeMapping. grabReferences registers the proxy as a
 * reference under the current member's schema type.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.serialization.SerializationException;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.webservice.client.WebService;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Writes a client proxy as the interface reference of the service it calls: the service and
 * port type of its WSDL port, and the WSDL's address. On the client side only client proxies
 * can be referred to.
 */
public class ClientInterrefSerializer implements Serializer
{
    public String getMechanismType()
    {
        return Serializer.MECHANISM_TYPE;
    }

    public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain)
        throws MessageCreatingException
    {
        serContext.registerReference(data, serContext.getCurrentMember().getType());
    }

    public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos, SerializationContext serContext,
                          SerializationChain chain)
        throws MessageCreatingException
    {
        WebService ws = WebServiceHelper.getWebService(data);
        // A null WebService means data is not a proxy. That case is reported as a
        // SerializationException, and nothing is written.
        if (ws == null) {
            throw new SerializationException(data.getClass().getName() +
                                             " is not a client proxy, so no interface reference can be sent for it");
        }
        ServiceClient client = ws.getServiceClient();
        QName serviceQName;
        Definition def;
        // The capacity is 1 because exactly one port type is collected, from the one port the
        // client uses.
        List portTypeQNames = new ArrayList(1);
        try {
            def = client.getWSDL();
            serviceQName = client.getWSDLServiceName();
            // The port is looked up by the service and port names the client holds. Only
            // LookupException is turned into a SerializationException here.
            Port port = def.getService(serviceQName).getPort(client.getWSDLPortName());
            portTypeQNames.add(port.getBinding().getPortType().getQName());
        } catch (LookupException e) {
            throw new SerializationException("The client proxy has no WSDL service to refer to", e);
        }
        Member member = serContext.getCurrentMember();
        // enterCurrentMember returns the state that leave(inStructure) restores at the end, so
        // every path that enters must also leave.
        SchemaContext.State inStructure = serContext.enterCurrentMember();
        serContext.nextSchemaConstruct();
        // With getUse() returning 1, the child elements go into Interrefs.IREF_NAMESPACE; any
        // other value writes them unqualified, with a null namespace.
        String namespace = (getUse() == 1) ? Interrefs.IREF_NAMESPACE : null;
        // The member's own schema type name is used when there is one; otherwise the generic
        // interface-reference type is used.
        QName typeQName = (member.getType() != null && member.getType().getName() != null)
            ? member.getType().getName() : Interrefs.IREF_TYPE_QNAME;
        // The output order is: the member's structure, then service (a QName), then wsdl (the base
        // URI), then portTypeMapping, then the closing structure end.
        out.writeStructureStart(member.getName(), typeQName, arrayPos, null);
        out.writeQName(new QName(namespace, "service"), null, serviceQName, null, null);
        out.writePrimitive(new QName(namespace, "wsdl"), null, def.getDocumentBaseURI(), null, null);
        serializePTMappingInformation(out, serContext, portTypeQNames, namespace);
        out.writeStructureEnd();
        serContext.leave(inStructure);
    }

    /**
     * 1: the Java mapping writes SOAP encoding, so references go in the interface namespace.
     */
    public int getUse()
    {
        // Because this is a public method on a non-final class, a subclass can return another
        // value to write the reference unqualified.
        return 1;
    }

    /**
     * Writes the port types of the referred service, each as a portType QName inside a
     * portTypeMapping element.
     */
    public void serializePTMappingInformation(EncodingTokenWriter out, SerializationContext serContext,
                                              List portTypeQNames, String namespace)
        throws MessageCreatingException
    {
        // The wrapper is written even for an empty list. Each portType child follows in list
        // order.
        out.writeStructureStart(new QName(namespace, "portTypeMapping"), null, null, null);
        for (int i = 0; i < portTypeQNames.size(); i++) {
            out.writeQName(new QName(namespace, "portType"), null, (QName)portTypeQNames.get(i), null, null);
        }
        out.writeStructureEnd();
    }
}
