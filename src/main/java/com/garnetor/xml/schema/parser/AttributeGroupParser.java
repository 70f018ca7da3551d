/*
 * Converts attributeGroup schema elements into AttributeGroup objects and writes them back out as
 * XML Schema tokens. parse handles a group given by name or by ref. It then adds child attributes
 * through AttributeParser and nested groups by calling itself with topLevel false. write emits a
 * ref attribute for a referencing group, or otherwise the name followed by its nested attributes
 * and groups. Every namespace it references is added to importedNamespaces.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

public class AttributeGroupParser {

	private static final com.garnetor.debug.Category cat = com.garnetor.debug.Category.getCategory("com.garnetor.cml.schema.parser.TopLevelAttributeGroupParser");

	/**
	 * Exactly one of name or ref must be present, otherwise SchemaException is thrown. A top-level
	 * name the parser already knows is logged as an error, and the existing group is returned
	 * without parsing any children.
	 */
	public static AttributeGroup parse(final Element el, final SchemaParserImpl parser, final SchemaParserParams params, final boolean topLevel) throws SchemaException {
		AttributeGroup ret;

		String namespaceURI = el.getNamespaceURI();

		String localName = ElementHelper.getAttributeNS(el, null, "name");

		String ref = ElementHelper.getAttributeNS(el, null, "ref");

		if (localName != null) {

			if (ref != null) {
				throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el)); 
			}

			// Group names always take the target namespace; unlike attributes, there is no form
			// handling here.
			QName name = new QName(params.targetNamespace, localName);

			// Top-level groups are fetched from the parser by name, while local ones are new
			// AttributeGroup objects that the parser does not hold.
			if (topLevel) {

				if (parser.isDefinedAttributeGroup(name)) {

					AttributeGroup attributeGroup = parser.getAttributeGroup(name, false);

					cat.error("Duplicated definition of attribute group " + attributeGroup);

					return attributeGroup;

				} else {

					ret = parser.getAttributeGroup(name, true);

				}

			} else {

				ret = new AttributeGroup(name);	

			}

		} else if (ref != null) {

			QName refName = ElementHelper.getQName(el, ref);

			refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);

			// A ref yields the group object the parser returns, so the children parsed below are
			// added to that same object.
			ret = parser.getAttributeGroup(refName, false);

		} else {
			throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el)); 
		}

		Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, namespaceURI, "attribute");

		Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, namespaceURI, "attributeGroup");

		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				ret.addAttribute(AttributeParser.parse(attributes[i], parser, params, false));
			}
		}		

		if (attributeGroups != null) {
			for (int i = 0; i < attributeGroups.length; i++) {
				ret.addAttributeGroup(parse(attributeGroups[i], parser, params, false));
			}
		}		

		// Top-level groups take their mapping from getAllNamespaces and nested ones from
		// getDeclaredNamespaces; each call is given the group's current mapping.
		if (topLevel) {
			ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
		} else {
			ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
		}

		return ret;
	}

	public static void write(TokenWriter writer, AttributeGroup[] groups, Set importedNamespaces) throws IOException, SchemaException {
		if (groups == null) return;

		for (int i = 0; i < groups.length; i++) {
			write(writer, groups[i], importedNamespaces);
		}		
	}		

	public static void write(TokenWriter writer, AttributeGroup group, Set importedNamespaces) throws IOException, SchemaException {

		writer.enter("http://www.w3.org/2001/XMLSchema", "attributeGroup");

		// Namespace declarations and facets are written right after entering the element, before
		// the ref or name attribute.
		Helper.writeNamespacesAndFacets(writer, group, importedNamespaces);

		// A group with a referenced construct is written as a ref only; its own attributes and
		// nested groups are not written.
		AttributeGroup ref = (AttributeGroup)group.getReferencedConstruct();

		if (ref != null) {

			Helper.writeQNameAttribute(writer, null, "ref", ref.getName());

			importedNamespaces.add(ref.getName().getNamespaceURI());

		} else {

			if (group.getName() != null) writer.writeAttribute(null, "name", group.getName().getLocalPart());

			AttributeParser.write(writer, group.getAttributes(), importedNamespaces);

			write(writer, group.getAttributeGroups(), importedNamespaces);
		}

		writer.leave();
	}		

}
