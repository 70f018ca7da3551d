package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses &lt;complexType&gt; &gt; &lt;simpleContent&gt;: a simple type with attributes, kind 19,
 * derived from its base by restriction (with facets) or by extension.
 */
public class SimpleContentParser {

	/**
	 * Children of the restriction that are not facets and are read here or skipped.
	 */
	private static final Set IGNORED_TAGS = new HashSet(Arrays.asList(new String[] {
		"attribute", "attributeGroup", "anyAttribute", "annotation", "simpleType"
	}));

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		// The restriction is looked up in the namespace of the simpleContent element itself, so
		// each schema namespace version matches its own children.
		Element restriction = ElementHelper.getChildElementByTagName(el, namespaceURI, "restriction");

		Element derivation = Helper.getDerivation(el, restriction);

		QName baseName = Helper.getBaseName(derivation, params);

		// 19 marks a complex type with simple content
		parseInto.setKind((short) 19);

		parseInto.setBaseType(parser.getSchemaType(baseName, false));

		// Without a restriction the content derives by extension, and no facets or enumerations
		// are read.
		if (restriction != null) {

			parseInto.setInheritedByRestriction(true);

			// IGNORED_TAGS keeps the restriction's attributes, annotation and inline simpleType
			// from being taken for facets.
			SimpleTypeFacetsExtension facets = SimpleTypeRestrictionParser.getRestrictionFacets(parseInto, restriction, IGNORED_TAGS);
			// Extensions are set only when something was found, so a restriction without facets or
			// enumerations leaves neither set.
			if (facets != null) parseInto.setExtension("SimpleTypeFacetsExtension", facets);

			SimpleTypeEnumExtension enums = SimpleTypeRestrictionParser.parseEnumerations(restriction);
			if (enums != null) parseInto.setExtension("SimpleTypeEnumExtension", enums);

		} else {

			parseInto.setInheritedByExtension(true);

		}

		// Attributes come last, after the base type and the derivation flag are set.
		Helper.parseDerivationAttributes(parseInto, el, derivation, parser, params);
	}
}
