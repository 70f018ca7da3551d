/*
 * Fills a Type from an <all> compositor. Each child element declaration, in any of the three
 * schema namespaces, is parsed by ElementParser and appended as a subconstruct. Other schema
 * children except annotation are rejected. The occurrence bounds, facets, java-field name and
 * declared namespaces of the <all> itself are then recorded on the same Type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses an &lt;all&gt;, which holds element declarations only, setting kind 37.
 */
public class AllParser {

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and other non-element children are skipped.
			if (n instanceof Element) {
				Element child = (Element) n;
				QName name = ElementHelper.getTagName(child);
				if (name.equals(Constants.ELEMENT) || name.equals(Constants.ELEMENT2000) || name.equals(Constants.ELEMENT1999)) {
					// false makes the declaration local: it becomes a new Member that keeps its
					// own minOccurs and maxOccurs.
					parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
				} else if (Constants.isSchemaNamespace(name.getNamespaceURI()) && !"annotation".equals(name.getLocalPart())) {
					// Children in a non-schema namespace fall through and are ignored, so only
					// schema elements other than element and annotation fail here.
					throw new SchemaException("Only <element> allowed in <all>, not " + child.getNodeName() + ", in " + ElementHelper.getFullPath(el));
				}
			}
		}

		// 37 marks an all
		parseInto.setKind((short) 37);

		// Absent bounds default to exactly once; the bounds that are present are checked and kept
		// as facets.
		Helper.setMinMaxOccurs(el, parseInto, 1, 1);

		Helper.fillFacets(el, parseInto, parser.isParsingFacets());

		String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
		if (javaName != null) parseInto.setJavaName(javaName);

		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
	}
}
