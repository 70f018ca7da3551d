package com.garnetor.xml.schema;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.parser.AttributeGroupParser;
import com.garnetor.xml.schema.parser.AttributeParser;
import com.garnetor.xml.schema.parser.Constants;
import com.garnetor.xml.schema.parser.ElementParser;
import com.garnetor.xml.schema.parser.GroupParser;
import com.garnetor.xml.schema.parser.SchemaParserParams;
import com.garnetor.xml.schema.parser.SimpleTypeParser;
import com.garnetor.xml.schema.parser.TopLevelComplexTypeParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads &lt;schema&gt; elements (2001, 2000/10 and 1999 XML Schema namespaces) into Type,
 * Attribute, AttributeGroup and Member objects, and keeps the named ones.
 * <p>
 * A named construct is one object from its first reference on: a reference made before the
 * definition gets the object the definition fills later. After a schema is read, every name
 * still referenced but never defined in a namespace read by this parser is an error; names of
 * other (imported) namespaces are left as they are. XML Schema built-in types are known in all
 * three namespaces.
 * <p>
 * Named model groups (&lt;group name&gt;) are expanded where they are referenced; see
 * GroupParser.
 */
public class SchemaParserImpl {

    private static final Category cat = Category.getCategory("com.garnetor.xml.schema.SchemaParserImpl");

    /**
     * Names accepted as built-in in any XML Schema namespace. A reference to any other name there
     * fails in getSchemaType.
     */
    private static final Set BUILTIN_TYPES = new HashSet(Arrays.asList(new String[] {
        "anyType", "anySimpleType", "string", "normalizedString", "token", "language", "Name", "NCName",
        "NMTOKEN", "NMTOKENS", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "QName", "NOTATION", "anyURI",
        "boolean", "decimal", "integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
        "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger",
        "float", "double", "duration", "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay",
        "gMonth", "hexBinary", "base64Binary",
        // names of the 1999 and 2000/10 drafts
        "timeInstant", "timeDuration", "recurringDuration", "uriReference", "binary", "century", "month",
        "recurringDate", "recurringDay", "timePeriod", "ur-type"
    }));

    private boolean parsingFacets;

    private Map types = new HashMap();

    private Map attributes = new HashMap();

    private Map attributeGroups = new HashMap();

    private Map elements = new HashMap();

    /**
     * Names whose definition has been read, plus built-ins. The maps above also hold constructs
     * that have only been referenced so far.
     */
    private Set definedTypes = new HashSet();

    private Set definedAttributes = new HashSet();

    private Set definedAttributeGroups = new HashSet();

    private Set definedElements = new HashSet();

    /** named model groups: QName -&gt; group element, and the params of its schema */
    private Map groupElements = new HashMap();

    /**
     * Each group is later read with the params of the schema that declared it. Its target
     * namespace and form defaults then apply even when it is expanded from another schema.
     */
    private Map groupParams = new HashMap();

    /** named model groups already read: QName -&gt; Type */
    private Map groups = new HashMap();

    /**
     * Groups being read right now, to detect a group containing itself directly or through other
     * groups.
     */
    private Set groupsInProgress = new HashSet();

    /** construct referenced before its definition -&gt; top-level element holding the reference */
    private Map pendingReferences = new LinkedHashMap();

    /** target namespaces of the schemas read ("" for none) */
    private Set parsedNamespaces = new HashSet();

    /**
     * Resolved URLs already included, so a schema included twice or in a cycle is read once.
     */
    private Set includedLocations = new HashSet();

    /** the top-level schema child being read */
    private Element current;

    /**
     * Creates a parser that keeps the further attributes of schema elements as facets.
     */
    public SchemaParserImpl() {
        this(true);
    }

    /**
     * @param parsingFacets whether the further attributes of schema elements are kept as facets
     */
    public SchemaParserImpl(boolean parsingFacets) {
        this.parsingFacets = parsingFacets;
    }

    /**
     * Reads a schema element and the schemas it includes, then checks that every reference into
     * the namespaces read so far is defined.
     *
     * @throws SchemaException on a malformed schema or an undefined reference; the message names
     * the path of the element concerned
     */
    public void parse(Element schemaEl) throws SchemaException {
        // References are checked only after the whole include tree is read, so a name may be used
        // in one schema and defined in a later-included one.
        parseSchema(schemaEl, null);
        checkReferences();
    }

    private void parseSchema(Element schemaEl, String includingNamespace) throws SchemaException {
        String ns = schemaEl.getNamespaceURI();
        if (!Constants.isSchemaNamespace(ns) || !"schema".equals(schemaEl.getLocalName())) {
            throw new SchemaException("Expecting a <schema> element of an XML Schema namespace: " + ElementHelper.getFullPath(schemaEl));
        }

        SchemaParserParams params = new SchemaParserParams();
        params.targetNamespace = ElementHelper.getAttributeNS(schemaEl, null, "targetNamespace");
        // includingNamespace is non-null only for an included schema, and is "" when the including
        // schema has no target namespace.
        if (includingNamespace != null) {
            if (params.targetNamespace == null) {
                // chameleon include: the definitions take the including schema's namespace
                params.targetNamespace = includingNamespace;
                params.chameleonNamespace = includingNamespace;
            } else if (!params.targetNamespace.equals(includingNamespace)) {
                throw new SchemaException("Included schema has targetNamespace " + params.targetNamespace + " instead of " + includingNamespace + ": " + ElementHelper.getFullPath(schemaEl));
            }
        }
        // Only the literal value qualified counts; absent or unqualified gives the XML Schema
        // default.
        params.attributeFormDefault = "qualified".equals(ElementHelper.getAttributeNS(schemaEl, null, "attributeFormDefault"));
        params.elementFormDefault = "qualified".equals(ElementHelper.getAttributeNS(schemaEl, null, "elementFormDefault"));

        // Records the namespace as read, so checkReferences reports undefined names in it; other
        // namespaces are treated as imported.
        parsedNamespaces.add(params.targetNamespace == null ? "" : params.targetNamespace);

        // model groups are registered first, since they are expanded where referenced
        Element[] groupEls = ElementHelper.getChildrenElementsByTagName(schemaEl, ns, "group");
        // Groups are registered before the other children, so a reference may come before the
        // group's definition in this schema. Groups of an included schema become known only when
        // its include is reached.
        for (int i = 0; i < groupEls.length; i++) {
            QName name = new QName(params.targetNamespace, requiredName(groupEls[i]));
            // A duplicate is logged and the first definition is kept.
            if (groupElements.containsKey(name)) {
                cat.error("Duplicated definition of group " + name);
            } else {
                groupElements.put(name, groupEls[i]);
                groupParams.put(name, params);
            }
        }

        // parseSchema recurses through include, so the including schema's current child must be
        // restored afterwards.
        Element previous = current;
        try {
            for (Node n = schemaEl.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element el = (Element) n;
                current = el;
                String localName = el.getLocalName();

                if (!Constants.isSchemaNamespace(el.getNamespaceURI())) {
                    throw new SchemaException("Unexpected element in schema: " + ElementHelper.getFullPath(el));
                } else if ("complexType".equals(localName)) {
                    // Fails early when the name is missing.
                    requiredName(el);
                    TopLevelComplexTypeParser.parse(el, this, params);
                } else if ("simpleType".equals(localName)) {
                    QName name = new QName(params.targetNamespace, requiredName(el));
                    // A second simpleType of that name is logged and skipped; the first definition
                    // stays.
                    if (isDefinedType(name)) {
                        cat.error("Duplicated definition of " + getSchemaType(name, false));
                    } else {
                        // define=true marks the name defined before its body is read.
                        SimpleTypeParser.parse(getSchemaType(name, true), el, this, params, true);
                    }
                } else if ("attribute".equals(localName)) {
                    AttributeParser.parse(el, this, params, true);
                } else if ("attributeGroup".equals(localName)) {
                    AttributeGroupParser.parse(el, this, params, true);
                } else if ("element".equals(localName)) {
                    ElementParser.parse(el, this, params, true);
                } else if ("group".equals(localName)) {
                    // Reads the group now unless an earlier reference has already expanded it.
                    getGroup(new QName(params.targetNamespace, requiredName(el)), el);
                } else if ("include".equals(localName)) {
                    include(el, params);
                } else if ("redefine".equals(localName)) {
                    // The redefine contents are not read, so names it defines stay undefined.
                    cat.warn("<redefine> is not supported, skipped: " + ElementHelper.getFullPath(el));
                } else if (!"import".equals(localName) && !"annotation".equals(localName) && !"notation".equals(localName)) {
                    throw new SchemaException("Unexpected element in schema: " + ElementHelper.getFullPath(el));
                }
            }
        } finally {
            current = previous;
        }
    }

    private static String requiredName(Element el) throws SchemaException {
        String name = ElementHelper.getAttributeNS(el, null, "name");
        if (name == null) {
            throw new SchemaException("Attribute <name> must be present on " + ElementHelper.getFullPath(el));
        }
        return name;
    }

    /**
     * Reads the schema named by schemaLocation, relative to the including document.
     */
    private void include(Element includeEl, SchemaParserParams params) throws SchemaException {
        String location = ElementHelper.getAttributeNS(includeEl, null, "schemaLocation");
        if (location == null) {
            throw new SchemaException("Attribute <schemaLocation> must be present on " + ElementHelper.getFullPath(includeEl));
        }
        URL url;
        try {
            String base = includeEl.getOwnerDocument().getDocumentURI();
            // A relative location is resolved against the including document's URI. Without one,
            // the location must be an absolute URL.
            url = base != null ? new URL(new URL(base), location) : new URL(location);
        } catch (MalformedURLException e) {
            throw new SchemaException("Can not resolve schemaLocation '" + location + "' of " + ElementHelper.getFullPath(includeEl) + ": " + e.getMessage());
        }
        // Already read through another include.
        if (!includedLocations.add(url.toString())) return;

        Element included;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Matching uses getNamespaceURI and getLocalName, which need a namespace-aware parser.
            factory.setNamespaceAware(true);
            included = factory.newDocumentBuilder().parse(url.toString()).getDocumentElement();
        } catch (IOException e) {
            throw new SchemaException("Can not read " + url + " included by " + ElementHelper.getFullPath(includeEl) + ": " + e);
        } catch (SAXException e) {
            throw new SchemaException("Can not parse " + url + " included by " + ElementHelper.getFullPath(includeEl) + ": " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new SchemaException("Can not parse " + url + ": " + e.getMessage());
        }
        // Passing "" rather than null marks the schema as included even when no namespace is set.
        parseSchema(included, params.targetNamespace == null ? "" : params.targetNamespace);
    }

    /**
     * @return whether a type of that name has been defined (built-in types count as defined)
     */
    public boolean isDefinedType(QName name) {
        return definedTypes.contains(name);
    }

    /**
     * Returns the type of that name, creating it on first use.
     *
     * @param define true when the caller defines the type and fills the returned object
     * @throws SchemaException for an unknown name in an XML Schema namespace
     */
    public Type getSchemaType(QName name, boolean define) throws SchemaException {
        Type type = (Type) types.get(name);
        if (type == null) {
            type = new Type(name);
            // Only references into an XML Schema namespace are checked against the built-in names.
            // A known one is marked defined at once, so it never counts as undefined. An unknown
            // one is not stored and fails again on each use.
            if (Constants.isSchemaNamespace(name.getNamespaceURI()) && !define) {
                if (!BUILTIN_TYPES.contains(name.getLocalPart())) {
                    throw new SchemaException("Unknown XML Schema type " + name + (current != null ? " in " + ElementHelper.getFullPath(referencing(current, name)) : ""));
                }
                // anyType gets a kind of its own; every other built-in shares one.
                type.setKind("anyType".equals(name.getLocalPart()) ? (short) 35 : (short) 16);
                definedTypes.add(name);
            }
            types.put(name, type);
        }
        // Registered on every call, not only on creation, so a later definition or reference of an
        // existing object still updates the bookkeeping.
        register(type, define, definedTypes);
        return type;
    }

    public boolean isDefinedAttribute(QName name) {
        return definedAttributes.contains(name);
    }

    /**
     * Returns the top-level attribute of that name, creating it on first use.
     */
    public Attribute getAttribute(QName name, boolean define) throws SchemaException {
        Attribute attribute = (Attribute) attributes.get(name);
        if (attribute == null) {
            attribute = new Attribute(name);
            attributes.put(name, attribute);
        }
        register(attribute, define, definedAttributes);
        return attribute;
    }

    public boolean isDefinedAttributeGroup(QName name) {
        return definedAttributeGroups.contains(name);
    }

    /**
     * Returns the attribute group of that name, creating it on first use.
     */
    public AttributeGroup getAttributeGroup(QName name, boolean define) throws SchemaException {
        AttributeGroup group = (AttributeGroup) attributeGroups.get(name);
        if (group == null) {
            group = new AttributeGroup(name);
            attributeGroups.put(name, group);
        }
        register(group, define, definedAttributeGroups);
        return group;
    }

    public boolean isDefinedElement(QName name) {
        return definedElements.contains(name);
    }

    /**
     * Returns the top-level element declaration of that name, creating it on first use.
     */
    public Member getElement(QName name, boolean define) throws SchemaException {
        Member member = (Member) elements.get(name);
        if (member == null) {
            member = new Member(name);
            elements.put(name, member);
        }
        register(member, define, definedElements);
        return member;
    }

    private void register(SchemaConstruct construct, boolean define, Set defined) {
        if (define) {
            defined.add(construct.getName());
        } else if (!defined.contains(construct.getName()) && !pendingReferences.containsKey(construct) && current != null) {
            pendingReferences.put(construct, current);
        }
    }

    /**
     * Returns the named model group, reading its definition on first use.
     *
     * @param reference the element that refers to the group, named in errors
     * @throws SchemaException when no schema read so far defines the group, or it contains itself
     */
    public Type getGroup(QName name, Element reference) throws SchemaException {
        Type group = (Type) groups.get(name);
        // A group is read once; later references share the Type.
        if (group != null) return group;

        Element groupEl = (Element) groupElements.get(name);
        if (groupEl == null) {
            throw new SchemaException("Group " + name + " is not defined; referenced in " + ElementHelper.getFullPath(reference));
        }
        // add fails when the group is already being read higher up, e.g. A referring to B
        // referring to A.
        if (!groupsInProgress.add(name)) {
            throw new SchemaException("Group " + name + " contains itself: " + ElementHelper.getFullPath(reference));
        }
        Element previous = current;
        try {
            // References inside the group are attributed to its definition, not to the referencing
            // element.
            current = groupEl;
            group = new Type(name);
            GroupParser.parseDefinition(group, groupEl, this, (SchemaParserParams) groupParams.get(name));
            // Stored only after a successful read. current and the in-progress mark are reset even
            // on failure.
            groups.put(name, group);
        } finally {
            current = previous;
            groupsInProgress.remove(name);
        }
        return group;
    }

    public boolean isParsingFacets() {
        return parsingFacets;
    }

    /**
     * Fails on the first construct that was referenced but never defined, in a namespace of the
     * schemas read.
     */
    private void checkReferences() throws SchemaException {
        for (Iterator i = pendingReferences.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            SchemaConstruct c = (SchemaConstruct) e.getKey();
            QName name = c.getName();
            String what;
            boolean defined;
            if (c instanceof Type) {
                what = "Type";
                defined = definedTypes.contains(name);
            } else if (c instanceof Attribute) {
                what = "Attribute";
                defined = definedAttributes.contains(name);
            } else if (c instanceof AttributeGroup) {
                what = "Attribute group";
                defined = definedAttributeGroups.contains(name);
            } else {
                what = "Element";
                defined = definedElements.contains(name);
            }
            // Undefined names of namespaces never read, i.e. imported ones, are left alone.
            if (!defined && parsedNamespaces.contains(name.getNamespaceURI())) {
                throw new SchemaException(what + " " + name + " is not defined; referenced in " + ElementHelper.getFullPath(referencing((Element) e.getValue(), name)));
            }
        }
        // Cleared so a later parse() checks only its own references. Definitions stay and can
        // still be referenced.
        pendingReferences.clear();
    }

    /**
     * @return the element at or under scope that refers to name, or scope when none is found
     */
    private static Element referencing(Element scope, QName name) {
        Element found = findReference(scope, name);
        // Falls back to scope so the message always names some path.
        return found != null ? found : scope;
    }

    /**
     * @return the first element at or under scope with a type, base, itemType, ref or
     * memberTypes attribute naming the given QName, or null
     */
    private static Element findReference(Element scope, QName name) {
        NamedNodeMap attrs = scope.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String attrName = a.getName();
            // Only unprefixed attribute names match. memberTypes and similar attributes may list
            // several QNames separated by whitespace.
            if ("type".equals(attrName) || "base".equals(attrName) || "itemType".equals(attrName) || "ref".equals(attrName) || "memberTypes".equals(attrName)) {
                for (StringTokenizer st = new StringTokenizer(a.getValue()); st.hasMoreTokens();) {
                    try {
                        QName q = ElementHelper.getQName(scope, st.nextToken());
                        // A token in no namespace also matches, as an unprefixed reference in a
                        // chameleon-included schema does.
                        if (q.getLocalPart().equals(name.getLocalPart()) && (q.getNamespaceURI().equals(name.getNamespaceURI()) || q.getNamespaceURI().length() == 0)) {
                            return scope;
                        }
                    } catch (SchemaException e) {
                        // not resolvable here, so not this reference
                    }
                }
            }
        }
        // Searches depth first in document order, so the first reference in the document wins.
        for (Node n = scope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element found = findReference((Element) n, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
