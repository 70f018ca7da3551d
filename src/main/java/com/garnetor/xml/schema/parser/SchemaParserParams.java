package com.garnetor.xml.schema.parser;

/**
 * Parsing context of one schema document, filled by SchemaParserImpl from the schema element.
 */
public class SchemaParserParams {

	/** targetNamespace of the schema, or null. */
	public String targetNamespace;

	/**
	 * Namespace given to unqualified references of a schema without targetNamespace that is
	 * included into another schema; null otherwise.
	 */
	public String chameleonNamespace;

	/** attributeFormDefault="qualified" */
	public boolean attributeFormDefault;

	/** elementFormDefault="qualified" */
	public boolean elementFormDefault;

}
