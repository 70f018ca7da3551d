package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Reads values of the Java types it is registered for.
 */
public interface Deserializer
{
    /**
     * Reads the accessor whose start the tokenizer has just read, through its end, as a value
     * of the given type.
     */
    public Object deserialize(EncodingTokenizer in, Class type, SerializationChain chain)
        throws MessageCreatingException;
}
