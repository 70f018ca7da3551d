/*
 * Reads and writes the list variety of a simple type. parse sets the list kind and resolves the
 * item type in one of two ways: by name through the parser, or by parsing an inline simpleType
 * into a child Type. write goes the other way, emitting a named item type as an itemType attribute
 * and an unnamed one as a nested simpleType.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses and writes &lt;simpleType&gt; &gt; &lt;list&gt;, kind 17. The item type comes from the
 * itemType attribute or an inline simpleType.
 */
public class SimpleTypeListParser {

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser,
                             SchemaParserParams params) throws SchemaException {
        final String nsURI = el.getNamespaceURI();
        parseInto.setKind((short) 17);

        final String itemType = ElementHelper.getAttributeNS(el, null, "itemType");
        final Element simpleType = ElementHelper.getChildElementByTagName(el, nsURI, "simpleType");
        // Comparing the two presence tests rejects both bad cases at once: neither an itemType
        // attribute nor an inline simpleType, or both together.
        if ((itemType != null) == (simpleType != null))
            throw new SchemaException("List item type should be defined using attribute <itemType> or element <simpleType>, exactly one of them. Context : " + ElementHelper.getFullPath(el));

        Type item;
        if (itemType != null) {
            QName itemQName = ElementHelper.getQName(el, itemType);
            // The chameleon namespace is set only for an included schema without targetNamespace,
            // and it is applied to the reference before the type is looked up.
            itemQName = ElementHelper.chameleonQName(itemQName, params.chameleonNamespace);
            item = parser.getSchemaType(itemQName, false);
        } else {
            item = new Type();
            SimpleTypeParser.parse(item, simpleType, parser, params, false);
            // Only an inline item type gets the list as its parent; a named item type is looked up
            // and left without a parent here.
            item.setParent(parseInto);
        }
        parseInto.setItemType(item);

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

    /**
     * Writes the &lt;list&gt; element into the simpleType already open.
     */
    public static void write(TokenWriter writer, Type type, Set importedNamespaces)
        throws IOException, SchemaException {
        final Type item = type.getItemType();
        if (item == null)
            throw new SchemaException("List without item type: " + type.toIndentedString());

        writer.enter("http://www.w3.org/2001/XMLSchema", "list");
        // A named item is written as a QName reference and its namespace is recorded in
        // importedNamespaces; an anonymous item is written inline.
        if (item.getName() != null) {
            Helper.writeQNameAttribute(writer, null, "itemType", item.getName());
            importedNamespaces.add(item.getName().getNamespaceURI());
        } else {
            SimpleTypeParser.write(writer, item, importedNamespaces);
        }
        // Closes only the list element opened above, so the enclosing simpleType stays open for
        // the caller.
        writer.leave();
    }
}
