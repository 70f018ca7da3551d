/*
 * Parses complexType elements into a Type and writes Types back as complexType tokens. parse
 * checks that at most one content child is present and hands it to the matching parser, which
 * works on the same Type. It then adds local attributes and attribute groups, facets, Java type,
 * the mixed flag and namespaces. write mirrors this. For a top-level type it opens complexType and
 * an annotation, plus complexContent and extension or restriction when there is a base type. It
 * then writes the compositor for the type's kind, the subconstructs and the attributes, closing
 * each element in reverse order.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexTypeParser {

	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params, final boolean topLevel) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		// Kind is set to 35 before delegating, so a content parser such as ChoiceParser can
		// overwrite it with its own kind; a type with no content child keeps 35.
		parseInto.setKind((short) 35);

		Element simpleContent = ElementHelper.getChildElementByTagName(el, namespaceURI, "simpleContent");

		Element complexContent = ElementHelper.getChildElementByTagName(el, namespaceURI, "complexContent");

		Element group = ElementHelper.getChildElementByTagName(el, namespaceURI, "group");

		Element all = ElementHelper.getChildElementByTagName(el, namespaceURI, "all");

		Element choice = ElementHelper.getChildElementByTagName(el, namespaceURI, "choice");

		Element sequence = ElementHelper.getChildElementByTagName(el, namespaceURI, "sequence");

		Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, namespaceURI, "attribute");

		Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, namespaceURI, "attributeGroup");

		// check if the construct is not ambiguous 
		// i.e. does not contain more than one of the children listed above

		int c = simpleContent != null ? 1 : 0;

		c += complexContent != null ? 1 : 0;

		// Captured before the compositor counts are added, so it reflects only simpleContent or
		// complexContent. Example: a sequence plus attributes gives c = 1 and passes, while
		// complexContent plus sequence gives c = 2 and throws.
		boolean simpleOrComplexContentFound = (c != 0);

		c += group != null ? 1 : 0;

		c += all != null ? 1 : 0;

		c += choice != null ? 1 : 0;

		c += sequence != null ? 1 : 0;

		if (c > 1) throw new SchemaException("Only one of <simpleContent>, <complexContent>, <group>, <all>, <choice>, <sequence> allowed in " + ElementHelper.getFullPath(el));

		// Attributes placed directly on the type are rejected once simpleContent or complexContent
		// is present; a null or empty array passes.
		if (simpleOrComplexContentFound && attributes != null && attributes.length > 0) {
			throw new SchemaException("Can not contain <attribute> when containing <simpleContent> or <complexContent> in " + ElementHelper.getFullPath(el) + ". Place the <attribute> into " + "<...Content>/[extension|restriction]");
		}			

		if (simpleOrComplexContentFound && attributeGroups != null && attributeGroups.length > 0) {
			throw new SchemaException("Can not contain <attributeGroup> when containing <simpleContent> or <complexContent> in " + ElementHelper.getFullPath(el) + ". Place the <attributeGroup> into " + "<...Content>/[extension|restriction]");
		}			

		// parse 
		if (simpleContent != null) {

			SimpleContentParser.parse(parseInto, simpleContent, parser, params);

		} else if (complexContent != null) {

			ComplexContentParser.parse(parseInto, complexContent, parser, params);

		} else 
		if (group != null) {

			GroupParser.parse(parseInto, group, parser, params);

		} else if (all != null) {

			AllParser.parse(parseInto, all, parser, params);

		} else if (choice != null) {

			ChoiceParser.parse(parseInto, choice, parser, params);

		} else if (sequence != null) {

			SequenceParser.parse(parseInto, sequence, parser, params);
		}

		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				parseInto.addAttribute(AttributeParser.parse(attributes[i], parser, params, false));
			}
		}		

		if (attributeGroups != null) {
			for (int i = 0; i < attributeGroups.length; i++) {
				parseInto.addAttributeGroup(AttributeGroupParser.parse(attributeGroups[i], parser, params, false));
			}
		}		

		Helper.fillFacets(el, parseInto, parser.isParsingFacets());

		Helper.fillJavaType(el, parseInto, parser);

		String mixed = ElementHelper.getAttribute(el, "mixed");
		// Only the literal values yes and true set mixed; any other value leaves the flag as it
		// was.
		if ("yes".equals(mixed) || "true".equals(mixed)) {
			parseInto.setMixed(true);
		}

		if (topLevel) {
			parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
		} else {
			parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
		}

	}

	/**
	 * With topLevel false, no complexType element is opened, so the content is written into
	 * whatever element the caller has already entered. A named type's namespace is always recorded
	 * in importedNamespaces.
	 */
	public static void write(TokenWriter writer, Type type, java.util.Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {

		QName name = type.getName();

		Type referenced = (Type)type.getReferencedConstruct(); 

		if (name != null) importedNamespaces.add(name.getNamespaceURI());

		if (topLevel) writer.enter("http://www.w3.org/2001/XMLSchema", "complexType");

		// A referencing type writes only a ref attribute and records the referenced namespace,
		// with no content or attributes.
		if (referenced != null) {

			Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());

			importedNamespaces.add(referenced.getName().getNamespaceURI());

		} else {

			Type baseType = type.getBaseType();

			boolean extension = false; 

			if (topLevel) {

				if (name != null) writer.writeAttribute(null, "name", name.getLocalPart());

				// With a base type, mixed goes on complexContent below.
				if (baseType == null && type.isMixed()) writer.writeAttribute(null, "mixed", "true");

				// The annotation element is always entered for top-level types; appinfo and
				// java-type are written inside it only when a Java type name is set.
				writer.enter("http://www.w3.org/2001/XMLSchema", "annotation");

				String javaTypeName = type.getJavaTypeName();

				if (javaTypeName != null) {

					writer.enter("http://www.w3.org/2001/XMLSchema", "appinfo");

					writer.enter("http://ixretia.com/mapping/", "java-type");

					writer.writeAttribute(null, "name", javaTypeName);

					writer.leave();

					writer.leave();
				}

				writer.leave();

				// The base type is written only for top-level types, and extension becomes true
				// only on this path, so nested types never filter their subconstructs.
				if (baseType != null) {

					writer.enter("http://www.w3.org/2001/XMLSchema", "complexContent");

					if (type.isMixed()) {
						writer.writeAttribute(null, "mixed", "true");
					}

					if (type.isInheritedByExtension()) {
						writer.enter("http://www.w3.org/2001/XMLSchema", "extension");
						extension = true;
					} else {
						writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
					}  

					Helper.writeQNameAttribute(writer, null, "base", baseType.getName());

					importedNamespaces.add(baseType.getName().getNamespaceURI());
				}
			}

			// Kinds 35, 37 and 38 open sequence, all and choice respectively; any other kind
			// writes its subconstructs without a compositor element. The second switch below must
			// close exactly the same set of kinds to keep enter and leave balanced.
			switch (type.getKind()) {
				case 35:
					writer.enter("http://www.w3.org/2001/XMLSchema", "sequence");
					Helper.writeExtension(writer, type);
					break;
				case 37:
					writer.enter("http://www.w3.org/2001/XMLSchema", "all");
					Helper.writeExtension(writer, type);
					break;
				case 38:
					writer.enter("http://www.w3.org/2001/XMLSchema", "choice");
					Helper.writeExtension(writer, type);
					break;
			}

			Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);

			SchemaConstruct[] subconstructs = type.getSubconstructs();

			if (subconstructs != null) {

				// Base-type matching is by name only, against the base type's direct
				// subconstructs, so unnamed subconstructs are always written.
				for (int i = 0; i < subconstructs.length; i++) {

					// don't write subconstructs present in the base type when doing extension

					if (!extension || !contains(type.getBaseType(), subconstructs[i])) {

						Helper.writeConstruct(writer, subconstructs[i], importedNamespaces, false);

					}
				}
			}

			switch (type.getKind()) {
				case 35:
				case 37:
				case 38:
					writer.leave();
					break;
			}

			// Attributes are written after the compositor closes; when there is a base type, they
			// land inside extension or restriction.
			AttributeParser.write(writer, type.getAttributes(), importedNamespaces);

			AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);

			// complexContent and extension/restriction are entered only for top-level types
			if (topLevel && baseType != null) {
				writer.leave();
				writer.leave();
			}
		}

		if (topLevel) writer.leave();
	}      

	private static boolean contains(Type t, SchemaConstruct searched) {

		if (t == null) return false;

		return contains(t.getSubconstructs(), searched);
	}    

	/**
	 * A null name or a null array never matches; otherwise the first subconstruct whose name
	 * equals the searched name returns true.
	 */
	private static boolean contains(SchemaConstruct[] constructs, SchemaConstruct searched) {

		QName name = searched.getName();

		if (name != null && constructs != null) {

			for (int i = 0; i < constructs.length; i++) {

				if (name.equals(constructs[i].getName())) return true;

			}

			return false;

		} else return false;
	}      

}
