package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Writes the values of the Java types it is registered for, as the current member of the
 * serialization context.
 */
public interface Serializer
{
    /**
     * The mechanism type of the serializers of the Java mapping.
     */
    public static final String MECHANISM_TYPE = "default";

    /**
     * Writes data as the context's current member; arrayPos is its position in an array, or null.
     */
    public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos,
                          SerializationContext serContext, SerializationChain chain)
        throws MessageCreatingException;

    /**
     * The pass before writing: registers the objects data refers to with the context.
     */
    public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain)
        throws MessageCreatingException;

    /**
     * The mechanism this serializer belongs to; serializers of the Java mapping report
     * MECHANISM_TYPE.
     */
    public String getMechanismType();
}
