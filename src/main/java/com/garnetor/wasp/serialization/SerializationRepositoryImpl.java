package com.garnetor.wasp.serialization;

import com.garnetor.wasp.interrefs.Interrefs;
import com.garnetor.wasp.serialization.attachments.MessageAttachmentSerializer;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * The serializers of the Java mapping, chosen by Java type, registered as
 * "org.garnetor.wasp.serialization.SerializationRepository". The primitives, their wrappers and
 * String are served by PrimitiveSerializer, MessageAttachment by MessageAttachmentSerializer.
 */
public class SerializationRepositoryImpl implements SerializationRepository, SerializationChain, Module
{
    /** serialization id to its default encoding name */
    private Map defaultEncodings = new HashMap();

    /** Java type -> Serializer */
    private Map serializers = new HashMap();

    /** Java type -> Deserializer */
    private Map deserializers = new HashMap();

    public SerializationRepositoryImpl()
    {
        // One PrimitiveSerializer serves every primitive type in both directions.
        PrimitiveSerializer primitives = new PrimitiveSerializer();
        for (int i = 0; i < PrimitiveSerializer.TYPES.length; i++) {
            serializers.put(PrimitiveSerializer.TYPES[i], primitives);
            deserializers.put(PrimitiveSerializer.TYPES[i], primitives);
        }
        // MessageAttachment gets a serializer only, so getDeserializer fails for it.
        serializers.put(MessageAttachment.class, new MessageAttachmentSerializer());
    }

    public void load(Configurable c)
    {
    }

    /**
     * Adds the serializer of interface references for the classes the port type mapping
     * registry (initialised before) maps.
     */
    public void init()
    {
        // This runs in init, not load, so the port type mapping registry is already set up. Its
        // classes get a serializer, not a deserializer.
        Interrefs.registerSerializers(this);
    }

    public void destroy()
    {
    }

    public void setDefaultEncoding(String encodingName, String serializationId)
    {
        // The map is keyed by serialization id; a later call for the same id replaces the
        // encoding.
        defaultEncodings.put(serializationId, encodingName);
    }

    public void setSerializer(Class type, Serializer s)
    {
        // A later registration for the same class replaces the earlier serializer.
        serializers.put(type, s);
    }

    public Serializer getSerializer(Class type) throws MessageCreatingException
    {
        // Lookup is by exact class, with no superclass or interface fallback. A miss throws rather
        // than returning null.
        Serializer s = (Serializer) serializers.get(type);
        if (s == null) {
            throw new SerializationException("No serializer for the type " + type.getName());
        }
        return s;
    }

    public Deserializer getDeserializer(Class type) throws MessageCreatingException
    {
        Deserializer d = (Deserializer) deserializers.get(type);
        if (d == null) {
            throw new SerializationException("No deserializer for the type " + type.getName());
        }
        return d;
    }

    /**
     * Whether the fault serialization of that id has serializers of its own for the throwable;
     * none are configured, so the Java adaptor writes every fault.
     */
    public boolean hasCustomFaultSerializers(String faultSerializationId, Throwable t)
    {
        return false;
    }
}
