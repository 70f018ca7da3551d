package com.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * The body of an RPC call or its response: an element named after the operation (the response
 * after the operation, plus "Response"), holding one accessor per part, in order. Serializers
 * and deserializers are chosen by the declared Java types of the parts.
 */
public class RPCCall
{
    /**
     * Writes the operation element with the values as its parts.
     */
    public static void write(EncodingTokenWriter out, QName operation, String[] partNames, Class[] types,
                             Object[] values, SerializationChain chain)
        throws MessageCreatingException
    {
        Type parts = new Type(operation);
        for (int i = 0; i < types.length; i++) {
            Member part = new Member(new QName("", partNames[i]));
            QName schemaType = PrimitiveSerializer.getSchemaType(types[i]);
            part.setType(schemaType == null ? null : new Type(schemaType));
            parts.addSubconstruct(part);
        }
        Member root = new Member(operation);
        root.setType(parts);
        SerializationContextImpl context = new SerializationContextImpl(root);

        SchemaContext.State state = context.enterCurrentMember();
        for (int i = 0; i < types.length; i++) {
            context.nextSchemaConstruct();
            chain.getSerializer(types[i]).grabReferences(values[i], context, chain);
        }
        context.leave(state);

        out.writeStructureStart(operation, null, null, null);
        state = context.enterCurrentMember();
        for (int i = 0; i < types.length; i++) {
            context.nextSchemaConstruct();
            chain.getSerializer(types[i]).serialize(out, values[i], null, context, chain);
        }
        context.leave(state);
        out.writeStructureEnd();
    }

    /**
     * Reads the parts of the operation element whose start was just read, through its end.
     */
    public static Object[] read(EncodingTokenizer in, Class[] types, SerializationChain chain)
        throws MessageCreatingException
    {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (in.readElementStart() == null) {
                throw new SerializationException(types.length + " parts expected, " + i + " given");
            }
            values[i] = chain.getDeserializer(types[i]).deserialize(in, types[i], chain);
        }
        QName more = in.readElementStart();
        if (more != null) {
            throw new SerializationException("Unexpected part " + more + " after " + types.length + " parts");
        }
        return values;
    }
}
