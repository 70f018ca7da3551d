package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Reading and writing steps shared by the schema parsers.
 */
public class Helper {

	/**
	 * Attributes the parsers read and write themselves; they are not kept as facets.
	 */
	private static final Set OWN_ATTRIBUTES = new HashSet(Arrays.asList(new String[] {
		"name", "ref", "type", "base", "form", "mixed", "memberTypes", "itemType", "minOccurs", "maxOccurs"
	}));

	/**
	 * The one &lt;restriction&gt; or &lt;extension&gt; child of a simpleContent or complexContent
	 * element; restriction is the child restriction, or null.
	 */
	static Element getDerivation(Element el, Element restriction) throws SchemaException {
		Element extension = ElementHelper.getChildElementByTagName(el, el.getNamespaceURI(), "extension");
		// True when both or neither exist, so only a single restriction or a single extension gets
		// past this check.
		if ((restriction != null) == (extension != null)) {
			throw new SchemaException("Exactly one of <restriction>, <extension> required in " + ElementHelper.getFullPath(el));
		}
		return restriction != null ? restriction : extension;
	}

	/**
	 * The base of a derivation, in the chameleon namespace where there is one.
	 */
	static QName getBaseName(Element derivation, SchemaParserParams params) throws SchemaException {
		String base = ElementHelper.getAttributeNS(derivation, null, "base");
		if (base == null) {
			throw new SchemaException("Attribute <base> must be present on " + ElementHelper.getFullPath(derivation));
		}
		// The prefix of base is resolved against the declarations in scope on the derivation
		// element.
		return ElementHelper.chameleonQName(ElementHelper.getQName(derivation, base), params.chameleonNamespace);
	}

	/**
	 * Adds the attributes and attribute groups of a derivation to the type, with the namespaces
	 * declared on the content element and on the derivation.
	 */
	static void parseDerivationAttributes(Type parseInto, Element el, Element derivation, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
		Element[] attributes = ElementHelper.getChildrenElementsByTagName(derivation, el.getNamespaceURI(), "attribute");
		for (int i = 0; i < attributes.length; i++) {
			parseInto.addAttribute(AttributeParser.parse(attributes[i], parser, params, false));
		}
		Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(derivation, el.getNamespaceURI(), "attributeGroup");
		for (int i = 0; i < attributeGroups.length; i++) {
			parseInto.addAttributeGroup(AttributeGroupParser.parse(attributeGroups[i], parser, params, false));
		}
		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(derivation, parseInto.getPrefixNamespaceMapping()));
	}

	/**
	 * Copies the further attributes of el (all but namespace declarations, the mapping attributes
	 * and the ones the parsers read themselves) into the construct's facets, when parsingFacets
	 * is set.
	 */
	public static void fillFacets(Element el, SchemaConstruct construct, boolean parsingFacets) throws SchemaException {
		// With facets off nothing is copied at all; AnyParser passes true to keep its own
		// attributes.
		if (!parsingFacets) return;

		NamedNodeMap attrs = el.getAttributes();

		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			String ns = a.getNamespaceURI();
			// An attribute created without namespace support has no local name, so its full name
			// is used.
			String localName = a.getLocalName() != null ? a.getLocalName() : a.getName();

			// Namespace declarations go into the prefix mapping and java-field into the Java name,
			// so neither becomes a facet.
			if ("http://www.w3.org/2000/xmlns/".equals(ns) || Constants.MAPPING_NS.equals(ns)) continue;

			// Only unprefixed attributes are filtered by name; an attribute called name or type in
			// another namespace is still kept.
			if ((ns == null || ns.length() == 0) && OWN_ATTRIBUTES.contains(localName)) continue;

			// Created on first use, so a construct with no extra attributes keeps facets null.
			Map facets = construct.getFacets();
			if (facets == null) {
				facets = new HashMap(7);
				construct.setFacets(facets);
			}
			// A null namespace is stored as "" in the QName key.
			facets.put(new QName(ns, localName), a.getValue());
		}
	}

	/**
	 * Reads the Java type name from annotation/appinfo/java-type@name (mapping namespace) of el.
	 */
	public static void fillJavaType(Element el, Type type, SchemaParserImpl parser) throws SchemaException {
		String ns = el.getNamespaceURI();
		// annotation and appinfo are looked up in el's own schema namespace, java-type in the
		// mapping namespace only.
		Element annotation = ElementHelper.getChildElementByTagName(el, ns, "annotation");
		if (annotation == null) return;
		Element[] appinfos = ElementHelper.getChildrenElementsByTagName(annotation, ns, "appinfo");
		// The first appinfo holding a java-type wins; later ones are not read.
		for (int i = 0; i < appinfos.length; i++) {
			Element javaType = ElementHelper.getChildElementByTagName(appinfos[i], Constants.MAPPING_NS, "java-type");
			if (javaType != null) {
				String name = ElementHelper.getAttributeNS(javaType, null, "name");
				if (name == null) {
					throw new SchemaException("Attribute <name> must be present on " + ElementHelper.getFullPath(javaType));
				}
				type.setJavaTypeName(name);
				return;
			}
		}
	}

	/**
	 * Checks minOccurs and maxOccurs of a particle and keeps those present as facets, so that
	 * they are written back with the other attributes.
	 *
	 * @param defaultMin the value taken when minOccurs is absent
	 * @param defaultMax the value taken when maxOccurs is absent; -1 is unbounded
	 */
	public static void setMinMaxOccurs(Element el, SchemaConstruct construct, int defaultMin, int defaultMax) throws SchemaException {
		// Both are checked and kept whether or not the parser keeps facets.
		String min = ElementHelper.getAttributeNS(el, null, "minOccurs");
		String max = ElementHelper.getAttributeNS(el, null, "maxOccurs");

		int minValue = min != null ? parseOccurs(el, "minOccurs", min) : defaultMin;
		int maxValue = max != null ? parseOccurs(el, "maxOccurs", max) : defaultMax;

		// parseOccurs returns -1 for unbounded, so this rejects minOccurs="unbounded".
		if (minValue == -1) {
			throw new SchemaException("minOccurs can not be unbounded in " + ElementHelper.getFullPath(el));
		}
		// An unbounded max accepts any min. Example: minOccurs 3 with maxOccurs 2 fails, with
		// maxOccurs unbounded passes; defaults count too, so minOccurs 2 alone fails against a
		// default max of 1.
		if (maxValue != -1 && minValue > maxValue) {
			throw new SchemaException("minOccurs " + minValue + " is greater than maxOccurs " + maxValue + " in " + ElementHelper.getFullPath(el));
		}

		// With neither attribute present no facets map is created, so the defaults are not written
		// back.
		if (min == null && max == null) return;

		Map facets = construct.getFacets();
		if (facets == null) {
			facets = new HashMap(7);
			construct.setFacets(facets);
		}
		// The trimmed text is stored rather than the parsed number, so "01" is written back as
		// "01".
		if (min != null) facets.put(new QName(null, "minOccurs"), min.trim());
		if (max != null) facets.put(new QName(null, "maxOccurs"), max.trim());
	}

	private static int parseOccurs(Element el, String attrName, String value) throws SchemaException {
		value = value.trim();
		// Only lower-case unbounded is accepted, after trimming.
		if ("unbounded".equals(value)) return -1;
		try {
			// A negative number fails below, and so does one beyond int range, e.g. 2147483648,
			// through NumberFormatException.
			int i = Integer.parseInt(value);
			if (i >= 0) return i;
		} catch (NumberFormatException e) {
		}
		throw new SchemaException("Invalid value '" + value + "' of " + attrName + " in " + ElementHelper.getFullPath(el));
	}

	/**
	 * Writes the namespace declarations recorded for the construct and its facets as attributes
	 * of the element just entered. The default namespace is not redeclared, since the writer
	 * chooses the prefixes of the elements it writes.
	 *
	 * @param importedNamespaces the namespaces the output refers to; declarations alone are not
	 * references, so nothing is added here
	 */
	public static void writeNamespacesAndFacets(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces) throws IOException, SchemaException {

		Map mapping = construct.getPrefixNamespaceMapping();

		if (mapping != null) {
			for (Iterator i = mapping.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String prefix = (String) e.getKey();
				// The xml prefix is bound by definition and may not be declared again.
				if (prefix == null || prefix.length() == 0 || prefix.equals("xml")) continue;
				try {
					writer.declareNamespace(prefix, (String) e.getValue());
				} catch (IllegalStateException ex) {
					// the writer already gave this prefix to another namespace on this element
				}
			}
		}

		Map facets = construct.getFacets();

		if (facets != null) {
			for (Iterator i = facets.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				QName name = (QName) e.getKey();
				// With the HashMap built by fillFacets and setMinMaxOccurs, the order of the
				// written attributes is unspecified.
				writer.writeAttribute(name.getNamespaceURI(), name.getLocalPart(), (String) e.getValue());
			}
		}
	}

	/**
	 * Writes an attribute whose value is a QName, as "prefix:local" with the prefix the writer
	 * binds to the QName's namespace (declaring one when needed).
	 */
	public static void writeQNameAttribute(TokenWriter writer, String attrNs, String attrLocalName, QName value) throws IOException, SchemaException {
		writer.writeAttribute(attrNs, attrLocalName, toPrefixedName(writer, value));
	}

	/**
	 * @return value as "prefix:local" with the writer's prefix for its namespace, or "local"
	 * when the namespace is bound as default or value has no namespace
	 */
	static String toPrefixedName(TokenWriter writer, QName value) throws SchemaException {
		String ns = value.getNamespaceURI();
		// A QName never has a null namespace, so "" marks an unqualified name, written without a
		// prefix.
		if (ns.length() == 0) return value.getLocalPart();
		String prefix = writer.getPrefixForNamespace(ns);
		if (prefix == null) {
			throw new SchemaException("No prefix can be bound to namespace " + ns + " for " + value);
		}
		return prefix.length() == 0 ? value.getLocalPart() : prefix + ":" + value.getLocalPart();
	}

	/**
	 * Writes the Java field name of the construct as the mapping attribute java-field.
	 */
	public static void writeExtension(TokenWriter writer, SchemaConstruct construct) throws IOException, SchemaException {
		if (construct.getJavaName() != null) {
			writer.writeAttribute(Constants.MAPPING_NS, "java-field", construct.getJavaName());
		}
	}

	/**
	 * Writes a construct: element declarations, attributes, attribute groups, types, and the
	 * particles (sequence, choice, all, any) of a content model.
	 */
	public static void writeConstruct(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {
		if (construct instanceof Member) {
			ElementParser.write(writer, (Member) construct, importedNamespaces, topLevel);
		} else if (construct instanceof Attribute) {
			AttributeParser.write(writer, (Attribute) construct, importedNamespaces);
		} else if (construct instanceof AttributeGroup) {
			AttributeGroupParser.write(writer, (AttributeGroup) construct, importedNamespaces);
		} else if (construct instanceof Type && ((Type) construct).getKind() == 36) {
			AnyParser.write(writer, (Type) construct, importedNamespaces);
		} else if (construct instanceof Type) {
			TypeParser.write(writer, (Type) construct, importedNamespaces, topLevel);
		} else {
			throw new SchemaException("Unsupported writing of " + construct);
		}
	}

	/**
	 * Writes the facets as child elements of the restriction just entered.
	 */
	public static void writeFacets(TokenWriter writer, Facet[] facets) throws IOException, SchemaException {
		for (int i = 0; i < facets.length; i++) {
			// The facet name is used as the local name of the child element, always in the 2001
			// namespace.
			writer.enter(Constants.NS2001, facets[i].getName());
			if (facets[i].getJavaName() != null) {
				writer.writeAttribute(Constants.MAPPING_NS, "java-field", facets[i].getJavaName());
			}
			writer.writeAttribute(null, "value", facets[i].getValue());
			// fixed is written only when true; false is the schema default and is left out.
			if (facets[i].isFixed()) writer.writeAttribute(null, "fixed", "true");
			writer.leave();
		}
	}
}
