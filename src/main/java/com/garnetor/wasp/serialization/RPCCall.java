package com.garnetor.wasp.serialization;

import com.garnetor.xmlrpc.encoding.EncodingRepository;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.Context;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Document;

/**
 * The body of an RPC call or its response: an element named after the operation (the response
 * after the operation, plus "Response"), holding one accessor per part, in order. Serializers
 * and deserializers are chosen by the declared Java types of the parts.
 */
public class RPCCall
{
    /**
     * The factory is shared, and a JAXP factory is not guaranteed to be thread-safe, so builders
     * are made under its lock.
     */
    private static final DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();

    /**
     * Writes the operation element with the values as its parts into the body of message, through
     * a pooled writer of the default encoding.
     */
    public static void write(SOAPMessage message, QName operation, String[] partNames, Class[] types, Object[] values)
        throws Exception
    {
        XMLWriterReader body = new XMLWriterReader();
        // The writer is pooled. The finally block detaches the body and returns the writer even if
        // writing fails.
        EncodingTokenWriter out = encodings().getEncodingTokenWriter(null, null);
        try {
            out.setTokenWriter(body);
            write(out, operation, partNames, types, values, serialization());
        } finally {
            out.setTokenWriter(null);
            encodings().releaseEncodingTokenWriter(null, null, out);
        }
        Document doc;
        synchronized (documents) {
            doc = documents.newDocumentBuilder().newDocument();
        }
        body.getDOMRepresentation(doc);
        message.getSOAPBody().addDocument(doc);
    }

    public static EncodingRepository encodings()
    {
        return (EncodingRepository) Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");
    }

    public static SerializationRepositoryImpl serialization()
    {
        return (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    }

    /**
     * Writes the operation element with the values as its parts.
     */
    public static void write(EncodingTokenWriter out, QName operation, String[] partNames, Class[] types,
                             Object[] values, SerializationChain chain)
        throws MessageCreatingException
    {
        // A schema type is built per call: one member per part, in order, each named in no
        // namespace. Only primitive types get a schema type; other parts are left untyped.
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

        // First pass: every part's references are grabbed before any part is written. Re-entering
        // resets the index, so the second pass starts at the first part again.
        SchemaContext.State state = context.enterCurrentMember();
        for (int i = 0; i < types.length; i++) {
            // This moves the current member to part i, which the serializer reads for its name and
            // type.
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
            // A missing element start means the operation element ended early. For example, two
            // parts read where three are expected reports "3 parts expected, 2 given".
            if (in.readElementStart() == null) {
                throw new SerializationException(types.length + " parts expected, " + i + " given");
            }
            values[i] = chain.getDeserializer(types[i]).deserialize(in, types[i], chain);
        }
        // The operation element must end right after the last expected part.
        QName more = in.readElementStart();
        if (more != null) {
            throw new SerializationException("Unexpected part " + more + " after " + types.length + " parts");
        }
        return values;
    }
}
