package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Where serializers find the serializers and deserializers of the values they hold, chosen by
 * Java type.
 */
public interface SerializationChain
{
    public Serializer getSerializer(Class type) throws MessageCreatingException;

    /**
     * The deserializer for values of type, looked up like getSerializer.
     */
    public Deserializer getDeserializer(Class type) throws MessageCreatingException;
}
