/*
 * Converts <element> declarations to Members and writes them back. A named declaration gets its
 * namespace from topLevel, form and elementFormDefault. Its type comes from a type attribute, an
 * inline complexType or simpleType, or defaults to anyType. A ref declaration points to an element
 * obtained from the parser. write mirrors this, emitting ref or name, form for local declarations,
 * and a type attribute or a nested anonymous type, while adding referenced namespaces to
 * importedNamespaces.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses and writes element declarations (&lt;element name&gt; or &lt;element ref&gt;) as
 * Member objects.
 */
public class ElementParser {

	/**
	 * Receives the report of a duplicated top-level declaration.
	 */
	private static final com.garnetor.debug.Category cat = com.garnetor.debug.Category.getCategory("com.garnetor.xml.schema.parser.ElementParser");

	/**
	 * Type given to a named declaration that has no type attribute and no inline type.
	 */
	private static final QName ANY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

	/**
	 * A top-level declaration is registered with the parser; a local one is a new Member. The
	 * type comes from the type attribute, an inline complexType or simpleType, or is anyType.
	 */
	public static SchemaConstruct parse(final Element el, final SchemaParserImpl parser, final SchemaParserParams params, final boolean topLevel) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		// Read before the branches so it applies to both the name and the ref forms at the end.
		String java_field = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");

		String localName = ElementHelper.getAttributeNS(el, null, "name");

		String ref = ElementHelper.getAttributeNS(el, null, "ref");

		Member ret;

		if (localName != null) {

			if (ref != null) {
				throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el));
			}

			String tn = null;

			String form = ElementHelper.getAttribute(el, "form");

			// A local element with no form attribute takes the target namespace when
			// elementFormDefault is set. With form="unqualified" tn stays null, which QName stores
			// as the empty string, and write later turns that back into form="unqualified".
			if (topLevel || "qualified".equals(form) || (form == null && params.elementFormDefault)) {
				tn = params.targetNamespace;
			}

			QName name = new QName(tn, localName);

			// A repeated top-level name is logged, and the Member already registered is returned
			// unchanged, so its type is not overwritten.
			if (topLevel && parser.isDefinedElement(name)) {

				Member member = parser.getElement(name, false);

				cat.error("Duplicated definition of element " + member);

				return member;
			}

			// Top-level declarations come from the parser under the same name that ref lookups
			// use; local ones are new Members owned by their particle.
			ret = topLevel ? parser.getElement(name, true) : new Member(name);

			String type = ElementHelper.getAttributeNS(el, null, "type");

			Element complexType = ElementHelper.getChildElementByTagName(el, namespaceURI, "complexType");

			Element simpleType = ElementHelper.getChildElementByTagName(el, namespaceURI, "simpleType");

			// More than one type source fails; none falls through to anyType.
			if ((type != null ? 1 : 0) + (complexType != null ? 1 : 0) + (simpleType != null ? 1 : 0) > 1) {
				throw new SchemaException("Element's type should be defined using one of attribute <type>, element <complexType> or <simpleType>. Context : " + ElementHelper.getFullPath(el));
			}

			Type typeType;

			if (type != null) {

				QName typeName = ElementHelper.getQName(el, type);

				// Unprefixed type names in an included schema are moved into the chameleon
				// namespace.
				typeName = ElementHelper.chameleonQName(typeName, params.chameleonNamespace);

				typeType = parser.getSchemaType(typeName, false);

			} else if (complexType != null) {

				typeType = new Type();

				ComplexTypeParser.parse(typeType, complexType, parser, params, false);

				// Only anonymous inline types get the Member as parent; named types are shared and
				// are left as they are.
				typeType.setParent(ret);

			} else if (simpleType != null) {

				typeType = new Type();

				SimpleTypeParser.parse(typeType, simpleType, parser, params, false);

				typeType.setParent(ret);

			} else {

				typeType = parser.getSchemaType(ANY_TYPE, false);

			}

			ret.setType(typeType);

		} else if (ref != null) {

			// A reference Member has no name of its own; write detects it through
			// getReferencedConstruct and emits only ref.
			ret = new Member();

			QName refName = ElementHelper.getQName(el, ref);

			refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);

			ret.setReferencedConstruct(parser.getElement(refName, false));

		} else {
			throw new SchemaException("Element <name> or <ref> must be present on " + ElementHelper.getFullPath(el));
		}

		// Top-level declarations carry no occurrence bounds; local ones default to exactly once.
		if (!topLevel) Helper.setMinMaxOccurs(el, ret, 1, 1);

		Helper.fillFacets(el, ret, parser.isParsingFacets());

		// Top-level declarations merge getAllNamespaces into the mapping, while local ones merge
		// only getDeclaredNamespaces of this element.
		if (topLevel) {
			ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
		} else {
			ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
		}

		if (java_field != null) ret.setJavaName(java_field);

		return ret;
	}

	/**
	 * Writes an element declaration. A local declaration states its form; an anonymous type is
	 * written inside it.
	 */
	public static void write(TokenWriter writer, Member member, Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {

		writer.enter("http://www.w3.org/2001/XMLSchema", "element");

		Helper.writeNamespacesAndFacets(writer, member, importedNamespaces);

		Helper.writeExtension(writer, member);

		Member ref = (Member) member.getReferencedConstruct();

		if (ref != null) {

			Helper.writeQNameAttribute(writer, null, "ref", ref.getName());

			// Recorded as a namespace the output refers to, alongside type names below.
			importedNamespaces.add(ref.getName().getNamespaceURI());

		} else {

			QName name = member.getName();

			writer.writeAttribute(null, "name", name.getLocalPart());

			// Derived from the stored namespace: an empty URI, as produced by an unqualified
			// local, gives "unqualified", and any other URI gives "qualified".
			if (!topLevel) writer.writeAttribute(null, "form", name.getNamespaceURI().length() == 0 ? "unqualified" : "qualified");

			Type type = member.getType();

			if (type != null) {

				// A named type is written as a QName attribute; an anonymous one is written as a
				// nested type element instead.
				if (type.getName() != null) {

					Helper.writeQNameAttribute(writer, null, "type", type.getName());

					importedNamespaces.add(type.getName().getNamespaceURI());

				} else {

					TypeParser.write(writer, type, importedNamespaces, true);

				}
			}
		}

		// Closes the element entered at the start, after its attributes and any nested anonymous
		// type.
		writer.leave();
	}
}
