package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.FacetFactory;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses &lt;simpleType&gt; > &lt;restriction&gt;
 * Also static methods for parsing <b>enumerations</b> and <b>other facets</b> are used in
 * <code>ComplexTypeParser</code>.
 * <p>
 */
public class SimpleTypeRestrictionParser {
    /**
     * Schema children with these names are skipped by getRestrictionFacets instead of being
     * rejected.
     */
    private static final Set IGNORED_FACETS = new HashSet() {
        {
            add("encoding");
        }
    };

    /**
     * The restriction element might contain a number of tags that shouldn't be evaluated
     * as new types in restriction element.
     */
    private static final Set IGNORED_TAGS = new HashSet() {
        {
            add("annotation");
            add("simpleType");
        }
    };


    /**
     * Resolves the base from the base attribute, an inline simpleType, or anySimpleType when
     * neither is given. It then reads enumerations and facets from the restriction element.
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser,
                             SchemaParserParams params) throws SchemaException {
        Type baseTypeType; // this will be the base type of returned Type
        final String nsURI = el.getNamespaceURI();
        final String baseType = ElementHelper.getAttributeNS(el, null, "base");
        final Element simpleType = ElementHelper.getChildElementByTagName(el, nsURI, "simpleType");
        if (baseType != null && simpleType != null)
            throw new SchemaException("Restriction should be defined using attribute <base> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));

        if (baseType != null) {
            QName baseQName = ElementHelper.getQName(el, baseType);
            // Applies params.chameleonNamespace to the resolved base name.
            baseQName = ElementHelper.chameleonQName(baseQName, params.chameleonNamespace);
            baseTypeType = parser.getSchemaType(baseQName, false);
        } else if (simpleType != null) {
            // anonymous inline based type
            baseTypeType = new Type();
            SimpleTypeParser.parse(baseTypeType, simpleType, parser, params, false);
        } else
            baseTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);

        parseInto.setBaseType(baseTypeType);
        // May be raised to 20 below when enumerations exist.
        parseInto.setKind((short) 16); // some basic types ...
        parseInto.setInheritedByRestriction(true);

        // fill list of facets
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        // Update namespaces from restriction element
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));

        // Parse enumerations and other facets and write it into type

        final SimpleTypeEnumExtension ext = parseEnumerations(el);
        if (ext != null) {
            parseInto.setKind((short) 20);
            parseInto.setExtension("SimpleTypeEnumExtension", ext);
        }

        // IGNORED_TAGS keeps annotation and the inline base simpleType from being reported as
        // prohibited.
        final SimpleTypeFacetsExtension fext = getRestrictionFacets(parseInto, el, IGNORED_TAGS);
        if (fext != null)
            parseInto.setExtension("SimpleTypeFacetsExtension", fext);
    }

    /**
     * Returns repository with facets found in the restriction element
     * If restriction has prohibited subelements, SchemaException is thrown.
     * Child elements outside the XML Schema namespaces are prohibited.
     * @param forType a type for which this method works; it is passed to the facets factory methods
     * @param ignoredElems a set of elements that shouldn't be evaluated as new type when they
     * can be contained in the restriction element
     * @param restrictionElem restriction element
     * @return facet repository or null.
     */
    public static SimpleTypeFacetsExtension getRestrictionFacets(Type forType, Element restrictionElem, Set ignoredElems) throws SchemaException {
        final String nsURI = restrictionElem.getNamespaceURI();
        // Only children in the restriction's own namespace are collected. Children in other
        // namespaces are never examined, so they are not rejected here.
        final Element[] childElems = getAllChildElements(restrictionElem, nsURI);

        // With no collected children no set is made, and the method returns null instead of an
        // empty extension.
        Set s = childElems.length > 0 ? new LinkedHashSet() : null;

        Element elem;
        String tagName;
        for (int i = 0; i < childElems.length; i++) {
            elem = childElems[i];
            tagName = elem.getLocalName();
            if ((elem.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) ||
                (elem.getNamespaceURI().equals("http://www.w3.org/2000/10/XMLSchema")) ||
                (elem.getNamespaceURI().equals("http://www.w3.org/1999/XMLSchema"))) {
                if (FacetFactory.isFacetSupported(tagName)) {
                    s.add(FacetFactory.getFacetFor(forType, elem));
                } else {
                    if (!IGNORED_FACETS.contains(tagName) &&
                        (ignoredElems == null || !ignoredElems.contains(tagName))) {
                        throw new SchemaException("prohibited element in XML schema found: " + tagName + ", path: " + ElementHelper.getFullPath(elem));
                    }
                }
            } else {
                // Reached only when the restriction element itself is outside the three XML Schema
                // namespaces.
                throw new SchemaException("prohibited element in XML schema found: " + tagName + ", path: " + ElementHelper.getFullPath(elem));
            }
        }

        return s != null ? new SimpleTypeFacetsExtension(s) : null;
    }

    /**
     * Called when the current simpleType has children enumerations, returns SimpleTypeEnumExtension
     * filled with the enumeration values.
     * Also sets the java field name for each value.
     */
    public static SimpleTypeEnumExtension parseEnumerations(Element restrictionElem) {
        final String nsURI = restrictionElem.getNamespaceURI();
        SimpleTypeEnumExtension retVal = null;

        Element[] enumerations = ElementHelper.getChildrenElementsByTagName(restrictionElem,
                                                                       nsURI, "enumeration");

        if (enumerations != null && enumerations.length > 0) {
            retVal = new SimpleTypeEnumExtension();
            for (int i = 0; i < enumerations.length; i++) {
                String value = ElementHelper.getAttribute(enumerations[i], "value");
                String mapping = ElementHelper.getAttributeNS(enumerations[i],
                                                              "http://ixretia.com/mapping/",
                                                              "java-field");

                // Without a java-field attribute in the mapping namespace, the value itself
                // becomes the field name.
                if (mapping == null)
                    mapping = value; // if mapping is not set then use value.
                retVal.addValue(value, mapping);
            }
        }

        return retVal;
    }

    /** Selects Elements By their Namespace, used for Elements Facets  */
    public static Element[] getAllChildElements (Element parent, String namespace) {
        ArrayList els = new ArrayList();
        for (Node n = parent.getFirstChild() ; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == n.ELEMENT_NODE) {
                Element e = (Element)n;
                String nsURI = e.getNamespaceURI();
                if (namespace == null) {
                    // select all elements without the prefix
                    if (nsURI == null || nsURI.length() == 0) els.add(e);
                } else {
                    // by-name elements
                    if (namespace.equals(nsURI)) els.add(e);
                }
            }
        }

        return (Element[]) els.toArray(new Element[els.size()]);
    }

}
