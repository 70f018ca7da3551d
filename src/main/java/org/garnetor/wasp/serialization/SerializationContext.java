package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * The schema walk of one message being written, and the objects referred to in it.
 */
public interface SerializationContext extends SchemaContext
{
    /**
     * Records an object the message refers to, with its schema type.
     */
    public void registerReference(Object data, Type type) throws MessageCreatingException;
}
