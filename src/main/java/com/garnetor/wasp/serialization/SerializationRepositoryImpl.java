package com.garnetor.wasp.serialization;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.serialization.SerializationRepository;

/**
 * The serializers of the Java mapping, registered as
 * "org.garnetor.wasp.serialization.SerializationRepository".
 */
public class SerializationRepositoryImpl implements SerializationRepository, Module
{
    /** serialization id to its default encoding name */
    private Map defaultEncodings = new HashMap();

    public void load(Configurable c)
    {
    }

    public void init()
    {
    }

    public void destroy()
    {
    }

    public void setDefaultEncoding(String encodingName, String serializationId)
    {
        defaultEncodings.put(serializationId, encodingName);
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
