package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.serialization.SerializationException;

import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.webservice.client.WebService;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Writes a client proxy as the interface reference of the service it calls. On the client side
 * only client proxies can be referred to.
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
        if (ws == null) {
            throw new SerializationException(data.getClass().getName() +
                                             " is not a client proxy, so no interface reference can be sent for it");
        }
        throw new SerializationException("client proxies of " + data.getClass().getName() + " pending");
    }

    /**
     * 1: the Java mapping writes SOAP encoding, so references go in the interface namespace.
     */
    public int getUse()
    {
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
        out.writeStructureStart(new QName(namespace, "portTypeMapping"), null, null, null);
        for (int i = 0; i < portTypeQNames.size(); i++) {
            out.writeQName(new QName(namespace, "portType"), null, (QName)portTypeQNames.get(i), null, null);
        }
        out.writeStructureEnd();
    }
}
