/*
 * Parses XML Schema documents into the SchemaParserImpl model of Type, Member, Attribute and
 * AttributeGroup objects, and checks that model. The parse helpers build a namespace-aware DOM and
 * give its document element to SchemaParserImpl.parse. The type helper looks names up in NS. The
 * tests check the types read from the orders.xsd resource, SchemaException messages that carry an
 * XPath-like location, and a round trip. In that round trip, Helper.writeConstruct writes types
 * through XmlWriter, the output is parsed again, and describe turns each type from both parses
 * into text, so the two models can be compared as text.
 */
package com.garnetor.xml.schema;

import com.garnetor.xml.XmlWriter;
import com.garnetor.xml.schema.parser.Helper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SchemaParserImplTest {

    /**
     * The schema namespace, used for the writer's schema element and for the expected built-in
     * base type names such as string and token.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * type() looks up every name in this namespace, so any schema whose types are looked up must
     * declare it as targetNamespace.
     */
    private static final String NS = "urn:test:orders";

    /**
     * The local names that writtenTypesReadAgainToSameModel writes and then compares after
     * reparsing.
     */
    private static final String[] TYPES = {
        "Order", "PriorityOrder", "Item", "Address", "Status", "Codes", "Code", "StatusOrCode"
    };

    /** The types of orders.xsd with their kinds, particles, bases, facets and attributes. */
    @Test
    public void schemaIsReadIntoTypes() throws Exception {
        SchemaParserImpl parser = parse(readOrders());

        Type order = type(parser, "Order");
        Assert.assertEquals(35, order.getKind());
        Assert.assertEquals("test.Order", order.getJavaTypeName());
        // The test expects four particles in Order. Index 1 is a Member of type Status, index 2 is
        // a nested choice Type named delivery for Java, and index 3 is a Member of type Item.
        SchemaConstruct[] particles = order.getSubconstructs();
        Assert.assertEquals(4, particles.length);
        // assertSame requires that a reference resolves to the very Type object registered under
        // that name, not to an equal copy.
        Assert.assertSame(type(parser, "Status"), ((Member) particles[1]).getType());
        Type choice = (Type) particles[2];
        Assert.assertEquals(38, choice.getKind());
        Assert.assertEquals("delivery", choice.getJavaName());
        Assert.assertSame(type(parser, "Address"), ((Member) choice.getSubconstructs()[0]).getType());
        // Item is referenced before its definition and resolves to the defined object
        Type item = ((Member) particles[3]).getType();
        Assert.assertSame(type(parser, "Item"), item);
        Assert.assertEquals(37, item.getKind());
        Assert.assertEquals(2, item.getSubconstructs().length);
        // Order's first attribute is typed by the Codes type. Its first attribute group is the
        // same object as the global Audit group, which holds two attributes.
        Assert.assertSame(type(parser, "Codes"), order.getAttributes()[0].getType());
        AttributeGroup audit = order.getAttributeGroups()[0];
        Assert.assertSame(parser.getAttributeGroup(new QName(NS, "Audit"), false), audit);
        Assert.assertEquals(2, audit.getAttributes().length);

        Type priorityOrder = type(parser, "PriorityOrder");
        Assert.assertSame(order, priorityOrder.getBaseType());
        Assert.assertTrue(priorityOrder.isInheritedByExtension());
        // PriorityOrder's first particle and first attribute have empty-namespace names, priority
        // and level.
        Assert.assertEquals(new QName("", "priority"), priorityOrder.getSubconstructs()[0].getName());
        Assert.assertEquals(new QName("", "level"), priorityOrder.getAttributes()[0].getName());

        Type status = type(parser, "Status");
        Assert.assertEquals(20, status.getKind());
        Assert.assertEquals(new QName(XSD, "string"), status.getBaseType().getName());
        // The facet list's toString keeps the order the test expects, maxLength first, and each
        // enumeration value is its own entry.
        Assert.assertEquals("[maxLength=10, enumeration=NEW, enumeration=SHIPPED]", facets(status));

        Type codes = type(parser, "Codes");
        // Codes is expected to have Code as its item type. Code's own facets are a minInclusive
        // and maxInclusive range.
        Assert.assertEquals(17, codes.getKind());
        Assert.assertSame(type(parser, "Code"), codes.getItemType());
        Assert.assertEquals("[minInclusive=1, maxInclusive=999]", facets(type(parser, "Code")));

        Type union = type(parser, "StatusOrCode");
        Assert.assertEquals(18, union.getKind());
        // The union extension keeps named member types (getAttribUnionTypes: Status, then Code)
        // apart from inline ones (getElemUnionTypes). The first inline type restricts xsd:token
        // with one pattern facet.
        SimpleTypeUnionExtension members = (SimpleTypeUnionExtension) union.getExtension("SimpleTypeUnionExtension");
        Assert.assertSame(status, members.getAttribUnionTypes()[0]);
        Assert.assertSame(type(parser, "Code"), members.getAttribUnionTypes()[1]);
        Assert.assertEquals(new QName(XSD, "token"), members.getElemUnionTypes()[0].getBaseType().getName());
        Assert.assertEquals("[pattern=[A-Z]{3}]", facets(members.getElemUnionTypes()[0]));
    }

    @Test
    public void undefinedTypeIsReportedWithItsPath() throws Exception {
        // assertFails binds tns to urn:t, where Missing is never defined. The message must contain
        // the path to the referring element, with xsd-prefixed steps and [@name='...'] predicates.
        assertFails("<xsd:complexType name='Broken'><xsd:sequence><xsd:element name='x' type='tns:Missing'/>"
            + "</xsd:sequence></xsd:complexType>",
            "/xsd:schema/xsd:complexType[@name='Broken']/xsd:sequence/xsd:element[@name='x']");
    }

    @Test
    public void twoParticlesInComplexTypeAreReportedWithItsPath() throws Exception {
        // A complexType holding both a sequence and a choice. The expected path ends at the
        // complexType itself.
        assertFails("<xsd:complexType name='Twice'><xsd:sequence/><xsd:choice/></xsd:complexType>",
            "/xsd:schema/xsd:complexType[@name='Twice']");
    }

    /** The types written back through XmlWriter read again into the same model. */
    @Test
    public void writtenTypesReadAgainToSameModel() throws Exception {
        SchemaParserImpl parser = parse(readOrders());

        StringWriter out = new StringWriter();
        XmlWriter writer = new XmlWriter(out);
        // One set gathers, across all the writeConstruct calls, the namespaces those calls add.
        Set imported = new HashSet();
        // The schema element carries targetNamespace NS, so the reparsed types register under the
        // same names that type() looks up.
        writer.enter(XSD, "schema");
        writer.writeAttribute(null, "targetNamespace", NS);
        for (int i = 0; i < TYPES.length; i++) {
            Helper.writeConstruct(writer, type(parser, TYPES[i]), imported, true);
        }
        // Audit is written too, because Order's description includes the group's name and its
        // attributes.
        Helper.writeConstruct(writer, parser.getAttributeGroup(new QName(NS, "Audit"), false), imported, true);
        writer.leave();

        SchemaParserImpl again = parse(out.toString());
        for (int i = 0; i < TYPES.length; i++) {
            // The written schema text is the assertion message, so a mismatch shows what was
            // written.
            Assert.assertEquals(out.toString(), describe(type(parser, TYPES[i])), describe(type(again, TYPES[i])));
        }
    }

    /** A mixed type stays mixed, and a restriction's base namespace is one to import. */
    @Test
    public void writingKeepsMixedAndImportsTheBaseNamespace() throws Exception {
        SchemaParserImpl parser = parse("<xsd:schema xmlns:xsd='" + XSD + "' targetNamespace='" + NS + "'>"
            + "<xsd:complexType name='Note' mixed='true'><xsd:sequence/></xsd:complexType></xsd:schema>");
        Set imported = new HashSet();
        // Note is written alone, parsed again and looked up, and it must still report mixed.
        Assert.assertTrue(type(parse(write(type(parser, "Note"), imported)), "Note").isMixed());
        // The same imported set is reused. Status's base is xsd:string, so writing Status must add
        // the XSD namespace to the set.
        write(type(parse(readOrders()), "Status"), imported);
        Assert.assertTrue(imported.toString(), imported.contains(XSD));
    }

    /**
     * Wraps one construct in a schema element with targetNamespace NS and returns the written
     * text.
     */
    private static String write(Type type, Set imported) throws Exception {
        StringWriter out = new StringWriter();
        XmlWriter writer = new XmlWriter(out);
        writer.enter(XSD, "schema");
        writer.writeAttribute(null, "targetNamespace", NS);
        Helper.writeConstruct(writer, type, imported, true);
        writer.leave();
        return out.toString();
    }

    /**
     * Passes only when parse throws a SchemaException whose message contains path. A successful
     * parse reaches Assert.fail, and any other exception propagates to the test.
     */
    private static void assertFails(String types, String path) throws Exception {
        try {
            parse("<xsd:schema xmlns:xsd='" + XSD + "' xmlns:tns='urn:t' targetNamespace='urn:t'>" + types + "</xsd:schema>");
        } catch (SchemaException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().indexOf(path) >= 0);
            return;
        }
        Assert.fail("no SchemaException");
    }

    private static InputSource readOrders() {
        // The resource is resolved relative to this class's package.
        return new InputSource(SchemaParserImplTest.class.getResourceAsStream("orders.xsd"));
    }

    private static SchemaParserImpl parse(String xml) throws Exception {
        return parse(new InputSource(new StringReader(xml)));
    }

    private static SchemaParserImpl parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element schema = factory.newDocumentBuilder().parse(source).getDocumentElement();
        SchemaParserImpl parser = new SchemaParserImpl();
        parser.parse(schema);
        return parser;
    }

    /**
     * Looks up a type by local name in NS, so each test's schema must use NS as its
     * targetNamespace.
     */
    private static Type type(SchemaParserImpl parser, String localName) throws SchemaException {
        return parser.getSchemaType(new QName(NS, localName), false);
    }

    /**
     * Gives "[]" when a type has no facets extension, so such types still compare equal in
     * describe.
     */
    private static String facets(Type type) {
        SimpleTypeFacetsExtension ext = (SimpleTypeFacetsExtension) type.getExtension("SimpleTypeFacetsExtension");
        return ext == null ? "[]" : ext.getFacets().toString();
    }

    /** The model of a type: named types inside are given by name. */
    private static String describe(Type t) {
        StringBuffer sb = new StringBuffer();
        sb.append(t.getName()).append(" kind ").append(t.getKind()).append(" java ").append(t.getJavaTypeName());
        sb.append(" base ").append(name(t.getBaseType())).append(t.isInheritedByExtension() ? " ext" : "");
        sb.append(" item ").append(name(t.getItemType())).append(" facets ").append(facets(t));
        SimpleTypeUnionExtension union = (SimpleTypeUnionExtension) t.getExtension("SimpleTypeUnionExtension");
        if (union != null) {
            Type[] named = union.getAttribUnionTypes();
            // Null member arrays are treated as empty by the loop condition.
            for (int i = 0; named != null && i < named.length; i++) sb.append(" member ").append(name(named[i]));
            Type[] inline = union.getElemUnionTypes();
            for (int i = 0; inline != null && i < inline.length; i++) sb.append(" member {").append(describe(inline[i])).append('}');
        }
        SchemaConstruct[] particles = t.getSubconstructs();
        for (int i = 0; particles != null && i < particles.length; i++) {
            if (particles[i] instanceof Member) {
                Member m = (Member) particles[i];
                sb.append(" element ").append(m.getName()).append(':').append(name(m.getType()))
                    .append(' ').append(m.getFacets() == null ? "" : m.getFacets().toString());
            } else {
                // A particle that is not a Member is cast to Type, such as Order's choice, and its
                // Java name is added, so a changed delivery name shows up.
                sb.append(" {").append(describe((Type) particles[i])).append(" java ").append(particles[i].getJavaName()).append('}');
            }
        }
        Attribute[] attributes = t.getAttributes();
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            sb.append(" @").append(attributes[i].getName()).append(':').append(name(attributes[i].getType()));
        }
        AttributeGroup[] groups = t.getAttributeGroups();
        for (int i = 0; groups != null && i < groups.length; i++) {
            sb.append(" @group ").append(groups[i].getName());
            Attribute[] inGroup = groups[i].getAttributes();
            for (int j = 0; j < inGroup.length; j++) sb.append(' ').append(inGroup[j].getName()).append(':').append(name(inGroup[j].getType()));
        }
        return sb.toString();
    }

    private static String name(Type t) {
        // Gives "-" for null, the QName's "{namespace}local" text for a named type, and a braced
        // describe for an anonymous one.
        return t == null ? "-" : t.getName() != null ? t.getName().toString() : "{" + describe(t) + "}";
    }
}
