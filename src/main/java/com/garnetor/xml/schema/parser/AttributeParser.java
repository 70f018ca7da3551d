/*
 * Reads attribute schema elements into Attribute objects and writes them back as XML Schema
 * attribute tokens. parse splits on name versus ref. A name goes through parseDefinition, which
 * sets the type from a type attribute, an inline simpleType or a default. A ref makes a wrapper
 * whose referenced construct is the attribute the parser holds under that name. Both paths then
 * get facets, a namespace mapping, a fallback type and an optional Java field name from the
 * mapping namespace. write turns each named attribute's namespace into a form facet, then emits
 * either ref, or name and type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class AttributeParser {

	private static final com.garnetor.debug.Category cat = com.garnetor.debug.Category.getCategory("com.garnetor.cml.schema.parser.TopLevelAttributeParser");

	/**
	 * These three QNames all hold the local name string, one per schema namespace; parse picks one
	 * as the fallback type by the namespace of the element being parsed.
	 */
	private static final QName ANYSIMPLETYPE_QNAME2001 = new QName("http://www.w3.org/2001/XMLSchema", "string");

	private static final QName ANYSIMPLETYPE_QNAME2000 = new QName("http://www.w3.org/2000/10/XMLSchema", "string");

	private static final QName ANYSIMPLETYPE_QNAME1999 = new QName("http://www.w3.org/1999/XMLSchema", "string");

	/**
	 * Throws SchemaException when both or neither of name and ref are set. A duplicate top-level
	 * name is logged and the earlier attribute is returned as is, skipping facets, namespaces and
	 * the java-field value below.
	 */
	public static Attribute parse(final Element el, final SchemaParserImpl parser, final SchemaParserParams params, final boolean topLevel) throws SchemaException {
		String namespaceURI = el.getNamespaceURI();

		String java_field = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");

		Attribute ret = null;

		String localName = ElementHelper.getAttributeNS(el, null, "name");

		String ref = ElementHelper.getAttributeNS(el, null, "ref");

		if (localName != null) {

			if (ref != null) {
				throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el)); 
			}

			String tn = null;

			String form =  ElementHelper.getAttribute(el, "form");

			// The namespace comes from form, else from attributeFormDefault, and top-level
			// attributes with no form are always qualified. Example: a local attribute with no
			// form and attributeFormDefault false keeps tn null, so the QName gets the empty
			// namespace URI and write later marks it unqualified; form="unqualified" gives the
			// same result.
			if (form == null) {
				if (params.attributeFormDefault || topLevel) {
					tn = params.targetNamespace;
				}   
			} else if ("qualified".equals(form)) {
				tn = params.targetNamespace;
			}

			QName name = new QName(tn, localName);

			if (topLevel && parser.isDefinedAttribute(name)) {

				Attribute attribute = parser.getAttribute(name, false);

				cat.error("Duplicated definition of attribute " + attribute);

				return attribute;

			} else {

				ret = parseDefinition(name, el, parser, params, topLevel);

			}

		} else if (ref != null) {

			// A reference becomes a fresh Attribute wrapper pointing at the attribute the parser
			// returns for the resolved name; no type is set on the wrapper here.
			ret = new Attribute();

			QName refName = ElementHelper.getQName(el, ref);

			refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);

			ret.setReferencedConstruct(parser.getAttribute(refName, false));

		} else {
			throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el)); 
		}

		Helper.fillFacets(el, ret, parser.isParsingFacets());

		if (topLevel) {
			ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
		} else {
			ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
		}

		// Applies only when no type is set and the attribute is not a reference. The 2001 string
		// type is used unless the element sits in the 2000 or 1999 schema namespace.
		if (ret.getType() == null && ret.getReferencedConstruct() == null) {

			QName anySimpleTypeQName = ANYSIMPLETYPE_QNAME2001;

			if ( ANYSIMPLETYPE_QNAME2000.getNamespaceURI().equals( namespaceURI ) ) {
				anySimpleTypeQName = ANYSIMPLETYPE_QNAME2000;
			} else if ( ANYSIMPLETYPE_QNAME1999.getNamespaceURI().equals( namespaceURI ) ) {
				anySimpleTypeQName = ANYSIMPLETYPE_QNAME1999;
			}

			ret.setType(parser.getSchemaType(anySimpleTypeQName, false));

		}

		// The java-field value is applied here as well as in parseDefinition, so references get it
		// too.
		if (java_field != null) ret.setJavaName(java_field);

		return ret;
	}

	private static Attribute parseDefinition (final QName name, final Element el, final SchemaParserImpl parser, final SchemaParserParams params, final boolean topLevel) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		Attribute returnedAttr;

		// Top-level definitions are fetched from the parser by name, while local ones are new
		// Attribute objects that the parser does not hold.
		if (topLevel) returnedAttr = parser.getAttribute(name, true);
		else returnedAttr  = new Attribute(name);

		String type = ElementHelper.getAttributeNS(el, null, "type");

		String java_field = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");

		Element simpleType = ElementHelper.getChildElementByTagName(el, namespaceURI, "simpleType");

		Type typeType;

		// type and simpleType are mutually exclusive; with neither present, the type is the one
		// the parser returns for Constants.ANY_SIMPLE_TYPE.
		if (type != null && simpleType != null) {
			throw new SchemaException("Attribute's type should be defined using attribute <type> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));
		}   
		if (type != null) {

			QName typeName = ElementHelper.getQName(el, type);

			typeName = ElementHelper.chameleonQName(typeName, params.chameleonNamespace);

			typeType = parser.getSchemaType(typeName, false);

		} else if (simpleType != null) {

			// An inline simpleType is parsed as non-top-level into a new Type whose parent is the
			// attribute that owns it.
			typeType = new Type();

			SimpleTypeParser.parse(typeType, simpleType, parser, params, false);

			typeType.setParent(returnedAttr);

		} else {

			typeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);

		}

		returnedAttr.setType(typeType);

		if (java_field != null) returnedAttr.setJavaName(java_field);

		return returnedAttr;
	}      

	public static void write(TokenWriter writer, Attribute[] attributes, java.util.Set importedNamespaces) throws IOException, SchemaException {

		if (attributes == null) return;

		for (int i = 0; i < attributes.length; i++) {
			write(writer, attributes[i], importedNamespaces);
		}		
	}		

	public static void write(TokenWriter writer, Attribute attr, java.util.Set importedNamespaces) throws IOException, SchemaException {

		writer.enter("http://www.w3.org/2001/XMLSchema", "attribute");

		Attribute ref = (Attribute)attr.getReferencedConstruct();

		QName name = attr.getName();

		// A non-reference attribute gets a form facet stored on the attribute itself, creating the
		// facet map if it is missing, so that writeNamespacesAndFacets emits it. An empty
		// namespace URI yields unqualified; any other URI, or a null name, yields qualified.
		if (ref == null) {

			Map facets = attr.getFacets();

			if (facets == null) {
				facets = new HashMap(7);
				attr.setFacets(facets);
			}   

			if (name != null && name.getNamespaceURI().equals("")) {
				facets.put(new QName(null, "form"), "unqualified");
			} else {
				facets.put(new QName(null, "form"), "qualified");
			}
		}  

		Helper.writeNamespacesAndFacets(writer, attr, importedNamespaces);

		Helper.writeExtension(writer, attr);

		if (ref != null) {

			Helper.writeQNameAttribute(writer, null, "ref", ref.getName());

			importedNamespaces.add(ref.getName().getNamespaceURI());

		} else {

			writer.writeAttribute(null, "name", attr.getName().getLocalPart());

			Type type = attr.getType();

			if (type != null) {

				// A named type is written as a type attribute; an anonymous one is written inline
				// as a child element through TypeParser.
				if (type.getName() != null) {

					Helper.writeQNameAttribute(writer, null, "type", type.getName());

				} else {

					TypeParser.write(writer, type, importedNamespaces, false);

				}
			}   
		}

		writer.leave();
	}      

}
