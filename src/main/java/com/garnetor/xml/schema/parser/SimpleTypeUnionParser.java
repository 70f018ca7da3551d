package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses simpleType element. It assumes that caller already
 * checked that this is the &lt;xs:union&gt; element.
 * <p/>
 */
public class SimpleTypeUnionParser {

    /**
     * Process a union. Member types are taken from the memberTypes attribute
     * (a list of <code>QName</code>s) and from &lt;simpleType&gt;..&lt;/simpleType&gt; children
     * (SimpleType as anonymous type).
     *
     * @param parseInto a <code>Type</code> to fill.
     * @param el the union element
     * @throws SchemaException
     */
    public static void parse(Type parseInto, Element el,
                             SchemaParserImpl parser, SchemaParserParams params)
            throws SchemaException {
        final String nsURI = el.getNamespaceURI();
        parseInto.setKind((short) 18);

        final String memberTypes = ElementHelper.getAttributeNS(el, null, "memberTypes");
        /* members = simple type definitions. */
        final Element[] members = ElementHelper.getChildrenElementsByTagName(el, nsURI, "simpleType");

        SimpleTypeUnionExtension exts = new SimpleTypeUnionExtension();
        boolean hasMembers = false;

        if (memberTypes != null) {
            hasMembers = true;
            // Splits on whitespace, so "a:x  b:y" yields two QNames.
            final StringTokenizer tokenizer = new StringTokenizer(memberTypes);
            final int tokenCount = tokenizer.countTokens();
            final Type[] memberTypesTypes = new Type[tokenCount];

            for (int i = 0; i < tokenCount; i++) {
                final String type = tokenizer.nextToken();
                // Prefixes are resolved against the union element, then params.chameleonNamespace
                // is applied.
                QName qn = ElementHelper.getQName(el, type);
                qn = ElementHelper.chameleonQName(qn, params.chameleonNamespace);
                memberTypesTypes[i] = parser.getSchemaType(qn, false);
            }
            exts.setAttribUnionTypes(memberTypesTypes);
        }

        if (members.length > 0) {
            hasMembers = true;
            Type[] memberTypesTypes = new Type[members.length];
            for (int i = 0; i < members.length; i++) {
                memberTypesTypes[i] = new Type();
                // Inline members are parsed as nested types, so only the namespaces they declare
                // are recorded.
                SimpleTypeParser.parse(memberTypesTypes[i], members[i], parser, params, false);
            }
            exts.setElemUnionTypes(memberTypesTypes);
        }

        if (!hasMembers) {
            Type[] ts = new Type[1];
            ts[0] = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
            exts.setAttribUnionTypes(ts);
        }

        // The extension is set even when neither source gave members. SimpleTypeParser.write
        // depends on it being present.
        parseInto.setExtension("SimpleTypeUnionExtension", exts);

        // Update namespaces from type element
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
