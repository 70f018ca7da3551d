package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Named model groups. A &lt;group ref&gt; is expanded in place: the type it is parsed into takes
 * the kind (sequence, choice or all) and the particles of the named group, so the group is
 * written back as that compositor.
 */
public class GroupParser {

	/**
	 * Fills parseInto from a &lt;group ref&gt; with the content of the named group, and the
	 * occurrence and java-field of the reference.
	 */
	public static void parse(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		String ref = ElementHelper.getAttributeNS(el, null, "ref");

		if (ref == null) {
			throw new SchemaException("Attribute <ref> must be present on " + ElementHelper.getFullPath(el));
		}

		QName refName = ElementHelper.getQName(el, ref);

		refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);

		Type group = parser.getGroup(refName, el);

		// The reference takes the compositor kind of the named group, which is what it is written
		// back as.
		parseInto.setKind(group.getKind());

		// The same particle objects are added, not copies, so a change to one shows through the
		// group and every reference to it.
		SchemaConstruct[] subconstructs = group.getSubconstructs();

		// A group with no particles adds nothing to parseInto.
		if (subconstructs != null) {
			for (int i = 0; i < subconstructs.length; i++) {
				parseInto.addSubconstruct(subconstructs[i]);
			}
		}

		// Set before the reference's own java-field is read below, so that one wins when both
		// exist.
		if (group.getJavaName() != null) parseInto.setJavaName(group.getJavaName());

		// Occurrence comes from the reference, not from the definition.
		Helper.setMinMaxOccurs(el, parseInto, 1, 1);

		Helper.fillFacets(el, parseInto, parser.isParsingFacets());

		String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
		if (javaName != null) parseInto.setJavaName(javaName);

		parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
	}

	/**
	 * Fills parseInto from a top-level &lt;group name&gt;, which holds exactly one of sequence,
	 * choice or all.
	 */
	public static void parseDefinition(final Type parseInto, final Element el, final SchemaParserImpl parser, final SchemaParserParams params) throws SchemaException {

		String namespaceURI = el.getNamespaceURI();

		Element all = ElementHelper.getChildElementByTagName(el, namespaceURI, "all");

		Element choice = ElementHelper.getChildElementByTagName(el, namespaceURI, "choice");

		Element sequence = ElementHelper.getChildElementByTagName(el, namespaceURI, "sequence");

		int c = (all != null ? 1 : 0) + (choice != null ? 1 : 0) + (sequence != null ? 1 : 0);

		// An empty definition fails as well as one with several compositors.
		if (c != 1) throw new SchemaException("Exactly one of <all>, <choice>, <sequence> required in " + ElementHelper.getFullPath(el));

		if (all != null) {
			AllParser.parse(parseInto, all, parser, params);
		} else if (choice != null) {
			ChoiceParser.parse(parseInto, choice, parser, params);
		} else {
			SequenceParser.parse(parseInto, sequence, parser, params);
		}

		// A definition records every namespace in scope, as a top-level element does.
		parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
	}
}
