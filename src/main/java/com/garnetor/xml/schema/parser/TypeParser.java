package com.garnetor.xml.schema.parser;

import java.io.IOException;
import java.util.Set;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Writes a type with the writer of its kind.
 */
public class TypeParser {

	/**
	 * Kinds 16 to 20 are written by SimpleTypeParser, the others by ComplexTypeParser.
	 *
	 * @param topLevel for complex types: whether the complexType element is written around the
	 * content, or the content goes into the element already open
	 */
	public static void write(TokenWriter writer, Type type, Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {
		short kind = type.getKind();
		// The range is inclusive and takes in kind 17 (list) and kind 19 (complex type with simple
		// content), so both go to SimpleTypeParser, which is not given topLevel.
		if (kind >= 16 && kind <= 20) {
			SimpleTypeParser.write(writer, type, importedNamespaces);
		} else {
			ComplexTypeParser.write(writer, type, importedNamespaces, topLevel);
		}
	}
}
