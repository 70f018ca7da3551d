package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses and writes the &lt;any&gt; wildcard particle, kind 36. Its namespace and
 * processContents attributes are kept as facets whether or not the parser keeps facets
 * otherwise, since they are all there is to it.
 */
public class AnyParser {

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		// 36 marks an any
		parseInto.setKind((short) 36);

		Helper.setMinMaxOccurs(el, parseInto, 1, 1);

		// Always true, unlike the other particles, so namespace and processContents are kept even
		// when the parser drops facets.
		Helper.fillFacets(el, parseInto, true);

		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
	}

	public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {

		// Always the 2001 namespace, whichever schema namespace the any was read from.
		writer.enter("http://www.w3.org/2001/XMLSchema", "any");

		Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);

		writer.leave();
	}
}
