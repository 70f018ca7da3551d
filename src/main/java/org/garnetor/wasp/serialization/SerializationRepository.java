package org.garnetor.wasp.serialization;

/**
 * The serializers of the Java mapping; the implementation is registered as
 * "org.garnetor.wasp.serialization.SerializationRepository".
 */
public interface SerializationRepository
{
}
