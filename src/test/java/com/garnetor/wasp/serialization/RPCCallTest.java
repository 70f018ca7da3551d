/*
 * Checks that RPCCall turns Java values into SOAP-encoded call parts and turns such parts back
 * into Java values. The write helper sends one part named "a" of a given type through a
 * SOAPEncodingTokenWriter into an XmlWriter backed by a StringWriter. The read helper parses text
 * with a namespace-aware DOM and feeds it to RPCCall.read through Element2Tokenizer and
 * SOAPEncodingTokenizer, after consuming the op start tag. Both helpers use the one
 * SerializationRepositoryImpl of the test instance.
 */
package com.garnetor.wasp.serialization;

import static org.junit.Assert.*;

import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.XmlWriter;
import com.garnetor.xmlrpc.encoding.SOAPEncodingTokenWriter;
import com.garnetor.xmlrpc.encoding.SOAPEncodingTokenizer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xmlrpc.MessageCreatingException;
import org.junit.Test;

/**
 * The Java mapping of a call's parts in SOAP encoding, written to text and read back.
 */
public class RPCCallTest
{
    static final QName OP = new QName("urn:test", "op");
    /**
     * Prefixes are captured, not fixed, because the writer chooses them. Group 1 is the prefix on
     * the type attribute, group 2 the prefix inside its value, group 3 the local type name and
     * group 4 the element text. For example, xsi:type="xsd:int" holding -5 gives "xsi", "xsd",
     * "int" and "-5".
     */
    static final Pattern TYPED =
        Pattern.compile("<(?:\\w+:)?op xmlns(?::\\w+)?=\"urn:test\"><a [^>]*?(\\w+):type=\"(\\w+):(\\w+)\"[^>]*>(.*)</a></(?:\\w+:)?op>");

    /**
     * JUnit makes a new instance for each test method, so each test gets its own repository.
     */
    SerializationRepositoryImpl repository = new SerializationRepositoryImpl();

    String write(Class type, Object value) throws Exception
    {
        StringWriter text = new StringWriter();
        XmlWriter xml = new XmlWriter(text);
        SOAPEncodingTokenWriter out = new SOAPEncodingTokenWriter();
        out.setTokenWriter(xml);
        RPCCall.write(out, OP, new String[] {"a"}, new Class[] {type}, new Object[] {value}, repository);
        // Flushing moves everything the XmlWriter holds into text before toString reads it.
        xml.flush();
        return text.toString();
    }

    Object[] read(String xml, Class[] types) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the op element would have no namespace URI, and the QName
        // check below would fail.
        f.setNamespaceAware(true);
        SOAPEncodingTokenizer in = new SOAPEncodingTokenizer();
        in.setTokenizer(new Element2Tokenizer(f.newDocumentBuilder().parse(
            new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement()));
        // The operation's start tag must be consumed here, because RPCCall.read starts at the
        // first part.
        assertEquals(OP, in.readElementStart());
        return RPCCall.read(in, types, repository);
    }

    /**
     * Binds the xsi and xsd prefixes so that hand-written parts can say xsi:type='xsd:int' and
     * xsi:nil.
     */
    String call(String parts)
    {
        return "<op xmlns='urn:test' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" +
            " xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" + parts + "</op>";
    }

    @Test
    public void eachPrimitiveKindIsTypedAndReadBack() throws Exception
    {
        // Each row gives the Java type (a primitive TYPE or a wrapper class), the value, the
        // expected xsd local type name and the expected escaped text. A char is written as a
        // string, so '<' comes out as &lt;.
        Object[][] rows = {
            {Integer.TYPE, Integer.valueOf(-5), "int", "-5"},
            {Long.class, Long.valueOf(1L << 40), "long", "1099511627776"},
            {Short.TYPE, Short.valueOf((short) 7), "short", "7"},
            {Byte.class, Byte.valueOf((byte) -1), "byte", "-1"},
            {Boolean.TYPE, Boolean.TRUE, "boolean", "true"},
            {Float.class, Float.valueOf(0.25f), "float", "0.25"},
            {Double.TYPE, Double.valueOf(Double.NEGATIVE_INFINITY), "double", "-INF"},
            {Character.TYPE, Character.valueOf('<'), "string", "&lt;"},
            {String.class, "a & b", "string", "a &amp; b"},
        };
        for (int i = 0; i < rows.length; i++) {
            String xml = write((Class) rows[i][0], rows[i][1]);
            Matcher m = TYPED.matcher(xml);
            assertTrue(xml, m.matches());
            assertTrue(xml, xml.contains("xmlns:" + m.group(1) + "=\"http://www.w3.org/2001/XMLSchema-instance\""));
            assertTrue(xml, xml.contains("xmlns:" + m.group(2) + "=\"http://www.w3.org/2001/XMLSchema\""));
            assertEquals(rows[i][2], m.group(3));
            assertEquals(rows[i][3], m.group(4));
            // Reading the same text back with the same type must give an equal value.
            assertEquals(rows[i][1], read(xml, new Class[] {(Class) rows[i][0]})[0]);
        }
        // read gets no part names, so x, y and z are matched by position. The spaces around 2 are
        // accepted, the untyped y and z take their types from the Class array, "0" reads as false,
        // and 1.5E3 reads as 1500.0.
        Object[] values = read(call("<x xsi:type='xsd:int'> 2 </x><y>0</y><z>1.5E3</z>"),
                               new Class[] {Integer.TYPE, Boolean.class, Double.TYPE});
        assertEquals(Integer.valueOf(2), values[0]);
        assertEquals(Boolean.FALSE, values[1]);
        assertEquals(Double.valueOf(1500), values[2]);
    }

    @Test
    public void nullIsNilBothWays() throws Exception
    {
        String xml = write(String.class, null);
        // A null is written as an empty element with nil="true" that still carries a type
        // attribute.
        assertTrue(xml, xml.matches(".*<a [^>]*\\w+:nil=\"true\".*/>.*"));
        assertTrue(xml, xml.contains(":type=\""));
        assertNull(read(xml, new Class[] {String.class})[0]);
        // nil='1' also counts as nil. An empty element without nil reads as the empty string, not
        // null.
        assertNull(read(call("<a xsi:nil='1'/>"), new Class[] {Integer.class})[0]);
        assertEquals("", read(call("<a/>"), new Class[] {String.class})[0]);
    }

    @Test
    public void valuesThatDoNotMapAreFaults() throws Exception
    {
        // Each entry must make read throw MessageCreatingException. The last one is read as a
        // primitive byte, whose largest value is 127.
        String[] parts = {
            "<a>two</a>",                          // a word for an int
            "<a xsi:nil='true'/>",                 // nil for a primitive
            "<a xsi:type='xsd:string'>2</a>",      // another type
            "<a>1</a><b>2</b>",                    // one part too many
            "",                                    // one part missing
            "<a><b>1</b></a>",                     // not a simple value
            "<a>128</a>",                          // out of range, read as byte below
        };
        for (int i = 0; i < parts.length; i++) {
            try {
                read(call(parts[i]), new Class[] {i == parts.length - 1 ? Byte.TYPE : Integer.TYPE});
                fail(parts[i]);
            } catch (MessageCreatingException e) {
                assertNotNull(e.getMessage());
            }
        }
        // Object.class has no serializer in the repository, so the failure happens on writing, and
        // its message names the class.
        try {
            write(Object.class, "x");
            fail();
        } catch (SerializationException e) {
            assertTrue(e.getMessage().contains("java.lang.Object"));
        }
    }
}
