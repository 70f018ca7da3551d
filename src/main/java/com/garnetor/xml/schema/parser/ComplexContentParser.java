/*
 * Fills a complex Type from its <complexContent> child. The single restriction or extension child
 * gives the base type and the inheritance flag, while mixed is read from complexContent itself. At
 * most one group, all, choice or sequence inside the derivation is passed to its parser, which
 * writes the kind and particles into the same Type. Finally the derivation's attributes and
 * attribute groups are added.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses &lt;complexType&gt; &gt; &lt;complexContent&gt;: the base type, the derivation
 * (extension or restriction), and the particle and attributes of the derivation, which go into
 * the complex type itself. The particles of the base are not copied into the derived type.
 */
public class ComplexContentParser {

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		// Looked up first so getDerivation can demand exactly one of restriction and extension;
		// its presence also chooses the inheritance flag below.
		Element restriction = ElementHelper.getChildElementByTagName(el, namespaceURI, "restriction");

		Element derivation = Helper.getDerivation(el, restriction);

		QName baseName = Helper.getBaseName(derivation, params);

		parseInto.setBaseType(parser.getSchemaType(baseName, false));

		if (restriction != null) {
			parseInto.setInheritedByRestriction(true);
		} else {
			parseInto.setInheritedByExtension(true);
		}

		String mixed = ElementHelper.getAttribute(el, "mixed");
		// Both lexical forms of a true boolean are accepted; any other value, or no attribute,
		// leaves mixed untouched.
		if ("true".equals(mixed) || "1".equals(mixed)) {
			parseInto.setMixed(true);
		}

		// Children are matched only in the namespace of the complexContent element itself.
		Element group = ElementHelper.getChildElementByTagName(derivation, namespaceURI, "group");

		Element all = ElementHelper.getChildElementByTagName(derivation, namespaceURI, "all");

		Element choice = ElementHelper.getChildElementByTagName(derivation, namespaceURI, "choice");

		Element sequence = ElementHelper.getChildElementByTagName(derivation, namespaceURI, "sequence");

		// Counts the compositors present. For example, a sequence plus a choice give c = 2 and
		// fail. None at all is allowed and leaves the particle list empty.
		int c = (group != null ? 1 : 0) + (all != null ? 1 : 0) + (choice != null ? 1 : 0) + (sequence != null ? 1 : 0);

		if (c > 1) throw new SchemaException("Only one of <group>, <all>, <choice>, <sequence> allowed in " + ElementHelper.getFullPath(derivation));

		if (group != null) {
			GroupParser.parse(parseInto, group, parser, params);
		} else if (all != null) {
			AllParser.parse(parseInto, all, parser, params);
		} else if (choice != null) {
			ChoiceParser.parse(parseInto, choice, parser, params);
		} else if (sequence != null) {
			SequenceParser.parse(parseInto, sequence, parser, params);
		}

		// Runs after the particle parser, so the namespaces declared on complexContent and on the
		// derivation are merged into the mapping that parser already set.
		Helper.parseDerivationAttributes(parseInto, el, derivation, parser, params);
	}
}
