/*
 * Maps simple Java values to and from xsd simple-type text. A static table built from TYPES pairs
 * each served class with its xsd QName and its wrapper. serialize takes the QName from the value's
 * runtime class, or from the current member's declared type when writing nil, and writes the
 * toText form. deserialize checks any incoming xsi:type against the table, rejects nil for
 * primitives, and parses through fromText with the wrapper, so a primitive and its wrapper share
 * one parse path.
 */
package com.garnetor.wasp.serialization;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Serializer and deserializer of the Java primitives, their wrappers and String, as the xsd
 * simple types (char as a one-character xsd:string); null is written xsi:nil. An xsi:type
 * read must name the type expected, in the xsd or the SOAP encoding namespace.
 */
public class PrimitiveSerializer implements Serializer, Deserializer
{
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
     * The Java types served, each primitive before its wrapper.
     */
    public static final Class[] TYPES = {
        Integer.TYPE, Integer.class, Long.TYPE, Long.class, Short.TYPE, Short.class,
        Byte.TYPE, Byte.class, Boolean.TYPE, Boolean.class, Float.TYPE, Float.class,
        Double.TYPE, Double.class, Character.TYPE, Character.class, String.class
    };

    /**
     * Indexed by the TYPES index halved, since each primitive and its wrapper share one name; the
     * last "string" serves String alone.
     */
    private static final String[] XSD_NAMES = {
        "int", "long", "short", "byte", "boolean", "float", "double", "string", "string"
    };

    /** Java type -> QName of its xsd type */
    private static final Map schemaTypes = new HashMap();

    /** Java type -> its wrapper (String for String) */
    private static final Map wrappers = new HashMap();

    static {
        for (int i = 0; i < TYPES.length; i++) {
            // Integer division pairs the entries: i = 4 (short) and i = 5 (Short) both give
            // XSD_NAMES[2], "short"; Character.TYPE and Character.class (14, 15) give the first
            // "string", and String (16) gives the second.
            schemaTypes.put(TYPES[i], new QName(XSD, XSD_NAMES[i / 2]));
            // Setting the lowest bit moves a primitive's even index to its wrapper's odd one, e.g.
            // 4 | 1 = 5 (Short.class), while a wrapper maps to itself; String, the unpaired last
            // entry, maps to itself so 16 | 1 = 17 does not run past the array.
            wrappers.put(TYPES[i], TYPES[i == TYPES.length - 1 ? i : i | 1]);
        }
    }

    /**
     * The xsd type of a Java type, or null when it is not served here.
     */
    public static QName getSchemaType(Class type)
    {
        return (QName) schemaTypes.get(type);
    }

    public void serialize(EncodingTokenWriter out, Object data, int[] arrayPos,
                          SerializationContext serContext, SerializationChain chain)
        throws MessageCreatingException
    {
        Member member = serContext.getCurrentMember();
        QName type;
        // A non-null value arrives boxed, so its wrapper class is looked up; a class outside TYPES
        // gives a null type.
        if (data != null) {
            type = getSchemaType(data.getClass());
        } else {
            // Nil has no runtime class, so the member's declared schema type names the accessor,
            // or none when the member has no type.
            type = (member.getType() == null) ? null : member.getType().getName();
        }
        out.writePrimitive(member.getName(), type, (data == null) ? null : toText(data), arrayPos, null);
    }

    /**
     * Simple values are written in place, so they refer to nothing.
     */
    public void grabReferences(Object data, SerializationContext serContext, SerializationChain chain)
    {
    }

    public String getMechanismType()
    {
        return MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer in, Class type, SerializationChain chain)
        throws MessageCreatingException
    {
        QName expected = getSchemaType(type);
        QName given = in.getType();
        // Only a type that is present is checked: its local name must equal the expected one and
        // its namespace must be xsd or SOAP encoding, so soapenc:int is accepted for an int but
        // xsd:long is not.
        if (given != null && !(given.getLocalPart().equals(expected.getLocalPart()) &&
                               (XSD.equals(given.getNamespaceURI()) || SOAP_ENC.equals(given.getNamespaceURI())))) {
            throw new SerializationException("Expected a value of type " + expected + ", not " + given);
        }
        String text = in.readPrimitive();
        // Nil becomes null for wrappers and String but cannot be held by a primitive.
        if (text == null) {
            if (type.isPrimitive()) {
                throw new SerializationException("Nil value for the primitive type " + type.getName());
            }
            return null;
        }
        try {
            return fromText(text, (Class) wrappers.get(type));
        } catch (IllegalArgumentException e) {
            throw new SerializationException("'" + text + "' is not a value of type " + expected, e);
        }
    }

    static String toText(Object value)
    {
        // Only infinity needs its own spelling: Java prints "Infinity" where xsd wants "INF",
        // while NaN already prints as "NaN".
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
        }
        return value.toString();
    }

    /**
     * The value of the lexical form text; IllegalArgumentException when it is not one.
     */
    static Object fromText(String text, Class wrapper)
    {
        // Strings keep their whitespace; every other type is parsed from the trimmed text.
        if (wrapper == String.class) {
            return text;
        }
        String t = text.trim();
        if (wrapper == Integer.class) {
            return Integer.valueOf(t);
        } else if (wrapper == Long.class) {
            return Long.valueOf(t);
        } else if (wrapper == Short.class) {
            return Short.valueOf(t);
        } else if (wrapper == Byte.class) {
            return Byte.valueOf(t);
        } else if (wrapper == Boolean.class) {
            // xsd:boolean allows both the words and the digits 1 and 0; any other text falls
            // through to the exception below.
            if (t.equals("true") || t.equals("1")) {
                return Boolean.TRUE;
            } else if (t.equals("false") || t.equals("0")) {
                return Boolean.FALSE;
            }
        } else if (wrapper == Character.class) {
            // The text is not trimmed here, so a single space is a valid char, while an empty or
            // longer text is rejected.
            if (text.length() == 1) {
                return Character.valueOf(text.charAt(0));
            }
        } else {
            // Float or Double: the xsd infinities are renamed to the spelling valueOf accepts,
            // e.g. "-INF" becomes "-Infinity".
            t = t.equals("INF") ? "Infinity" : t.equals("-INF") ? "-Infinity" : t;
            return (wrapper == Float.class) ? (Object) Float.valueOf(t) : (Object) Double.valueOf(t);
        }
        throw new IllegalArgumentException(text);
    }
}
