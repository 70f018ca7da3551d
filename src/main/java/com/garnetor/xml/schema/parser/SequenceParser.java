/*
 * Turns a schema sequence element into a Type: each child element becomes a subconstruct in
 * document order through parseParticle, then the sequence's own settings are set on that same
 * Type. Nested sequences recurse through parse, while groups, choices and wildcards go to their
 * own parsers, and each of these fills a fresh Type. One SchemaParserParams object is passed down
 * through every level.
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
 * Parses a &lt;sequence&gt;: the twin of ChoiceParser, setting kind 35.
 */
public class SequenceParser {

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element children count; text and comments between particles are passed over.
			if (n instanceof Element) {
				parseParticle(parseInto, (Element) n, parser, params);
			}
		}

		// 35 marks a sequence
		parseInto.setKind((short) 35);

		// The two 1s are passed as the default minOccurs and maxOccurs of a sequence.
		Helper.setMinMaxOccurs(el, parseInto, 1, 1);

		Helper.fillFacets(el, parseInto, parser.isParsingFacets());

		String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
		// Without a java-field attribute in that namespace, the Type keeps whatever Java name it
		// already had.
		if (javaName != null) parseInto.setJavaName(javaName);

		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
	}

	/**
	 * Adds one child of a sequence to parseInto: an element declaration directly, a group,
	 * choice, sequence or any as a Type of its own. Annotations and elements outside the schema
	 * namespaces are skipped; any other schema element is an error.
	 */
	static void parseParticle(final Type parseInto, final Element child, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {
		QName name = ElementHelper.getTagName(child);
		if (name.equals(Constants.ELEMENT) || name.equals(Constants.ELEMENT2000) || name.equals(Constants.ELEMENT1999)) {
			// Element declarations are added as the Type that ElementParser returns; every other
			// particle gets a fresh Type that is filled here.
			parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
		} else if (name.equals(Constants.GROUP) || name.equals(Constants.GROUP2000) || name.equals(Constants.GROUP1999)) {
			Type t = new Type();
			GroupParser.parse(t, child, parser, params);
			parseInto.addSubconstruct(t);
		} else if (name.equals(Constants.CHOICE) || name.equals(Constants.CHOICE2000) || name.equals(Constants.CHOICE1999)) {
			Type t = new Type();
			ChoiceParser.parse(t, child, parser, params);
			parseInto.addSubconstruct(t);
		} else if (name.equals(Constants.SEQUENCE) || name.equals(Constants.SEQUENCE2000) || name.equals(Constants.SEQUENCE1999)) {
			Type t = new Type();
			// A nested sequence recurses into parse with its own fresh Type.
			parse(t, child, parser, params);
			parseInto.addSubconstruct(t);
		} else if (name.equals(Constants.ANY) || name.equals(Constants.ANY2000) || name.equals(Constants.ANY1999)) {
			Type t = new Type();
			AnyParser.parse(t, child, parser, params);
			parseInto.addSubconstruct(t);
		} else if (Constants.isSchemaNamespace(name.getNamespaceURI()) && !"annotation".equals(name.getLocalPart())) {
			// The message names the parent's path, or the child's own path when the parent is not
			// an element; elements of other namespaces fall through with no effect.
			throw new SchemaException("Unexpected element " + child.getNodeName() + " in " + ElementHelper.getFullPath(child.getParentNode() instanceof Element ? (Element) child.getParentNode() : child));
		}
	}
}
