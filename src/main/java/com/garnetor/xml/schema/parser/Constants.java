package com.garnetor.xml.schema.parser;

import javax.xml.namespace.QName;

/**
 * Names of the schema elements the particle parsers recognise, in each of the three XML Schema
 * namespaces, and the default simple type.
 */
public class Constants {

	/**
	 * Elements in all three namespaces are accepted when parsing, but AnyParser, ElementParser and
	 * writeFacets emit NS2001 only.
	 */
	public static final String NS2001 = "http://www.w3.org/2001/XMLSchema";

	public static final String NS2000 = "http://www.w3.org/2000/10/XMLSchema";

	public static final String NS1999 = "http://www.w3.org/1999/XMLSchema";

	/** Namespace of the Java mapping attributes and annotations. */
	public static final String MAPPING_NS = "http://ixretia.com/mapping/";

	/**
	 * Matching takes the namespace into account, so a schema element needs its own constant for
	 * each namespace it may come in.
	 */
	public static final QName ELEMENT = new QName(NS2001, "element");

	public static final QName GROUP = new QName(NS2001, "group");

	public static final QName CHOICE = new QName(NS2001, "choice");

	public static final QName SEQUENCE = new QName(NS2001, "sequence");

	public static final QName ANY = new QName(NS2001, "any");

	public static final QName ELEMENT2000 = new QName(NS2000, "element");

	public static final QName GROUP2000 = new QName(NS2000, "group");

	public static final QName CHOICE2000 = new QName(NS2000, "choice");

	public static final QName SEQUENCE2000 = new QName(NS2000, "sequence");

	public static final QName ANY2000 = new QName(NS2000, "any");

	public static final QName ELEMENT1999 = new QName(NS1999, "element");

	public static final QName GROUP1999 = new QName(NS1999, "group");

	public static final QName CHOICE1999 = new QName(NS1999, "choice");

	public static final QName SEQUENCE1999 = new QName(NS1999, "sequence");

	public static final QName ANY1999 = new QName(NS1999, "any");

	public static final QName ANY_SIMPLE_TYPE = new QName(NS2001, "anySimpleType");

	/**
	 * @return true for the 2001, 2000/10 and 1999 XML Schema namespaces
	 */
	public static boolean isSchemaNamespace(String ns) {
		// A null namespace gives false, since equals is called on the constants.
		return NS2001.equals(ns) || NS2000.equals(ns) || NS1999.equals(ns);
	}
}
