/*
 * Fills a Type with the content of a choice element, turning each child element, group, choice,
 * sequence or any into a subconstruct in document order. Element children go through
 * ElementParser. The other kinds are parsed into a fresh Type by GroupParser, SequenceParser,
 * AnyParser, or by this method recursively for nested choices. After the children, the Type gets
 * its kind, occurrence bounds, facets, Java name and namespace mapping.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChoiceParser {

	/**
	 * Children are matched by tag name against the Constants names for the 2001, 2000 and 1999
	 * schema namespaces. Unmatched element children and non-element nodes such as text and
	 * comments are ignored.
	 */
	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element)n;
				QName name = ElementHelper.getTagName(child);
				if (name.equals(Constants.ELEMENT)) {
					parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
				} else if (name.equals(Constants.GROUP)) {
					// Each nested construct gets its own Type because the nested parser sets kind
					// and occurrences on the Type it is given; reusing parseInto would overwrite
					// the choice's own settings.
					Type t = new Type();
					GroupParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.CHOICE)) {
					Type t = new Type();
					parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.SEQUENCE)) {
					Type t = new Type();
					SequenceParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.ANY)) {
					Type t = new Type();
					AnyParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.ELEMENT2000)) {
					parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
				} else if (name.equals(Constants.GROUP2000)) {
					Type t = new Type();
					GroupParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.CHOICE2000)) {
					Type t = new Type();
					parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.SEQUENCE2000)) {
					Type t = new Type();
					SequenceParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.ANY2000)) {
					Type t = new Type();
					AnyParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.ELEMENT1999)) {
					parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
				} else if (name.equals(Constants.GROUP1999)) {
					Type t = new Type();
					GroupParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.CHOICE1999)) {
					Type t = new Type();
					parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.SEQUENCE1999)) {
					Type t = new Type();
					SequenceParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} else if (name.equals(Constants.ANY1999)) {
					Type t = new Type();
					AnyParser.parse(t, child, parser, params);
					parseInto.addSubconstruct(t);
				} 
			}  
		}

		// 38 marks a choice
		parseInto.setKind((short) 38);

		// Occurrence bounds are read from the choice element, with 1 and 1 passed to
		// Helper.setMinMaxOccurs.
		Helper.setMinMaxOccurs(el, parseInto, 1, 1);

		Helper.fillFacets(el, parseInto, parser.isParsingFacets());

		String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
		if (javaName != null) parseInto.setJavaName(javaName);

		// Only getDeclaredNamespaces is used, as for the other non-top-level constructs in these
		// parsers.
		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));

	}
}
