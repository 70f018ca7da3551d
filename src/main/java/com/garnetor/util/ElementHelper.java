package com.garnetor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers over DOM elements: attributes that are null when absent, direct children by
 * name, QNames resolved against the namespace declarations in scope.
 */
public class ElementHelper {

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /**
     * @param ns the attribute's namespace; null or "" for an unqualified attribute
     * @return the attribute's value, or null when it is absent
     */
    public static String getAttributeNS(Element el, String ns, String localName) {
        // DOM names an unqualified attribute with a null namespace, so "" is turned into null
        // before the lookup.
        if (ns != null && ns.length() == 0) ns = null;
        // Checked first because DOM getAttributeNS returns "" for an absent attribute, which could
        // not be told apart from an empty value.
        if (!el.hasAttributeNS(ns, localName)) return null;
        return el.getAttributeNS(ns, localName);
    }

    /**
     * @return the value of the attribute of that (qualified) name, or null when it is absent
     */
    public static String getAttribute(Element el, String name) {
        // Same reason as above: getAttribute gives "" for a missing attribute, and callers rely on
        // null.
        if (!el.hasAttribute(name)) return null;
        return el.getAttribute(name);
    }

    /**
     * @return the first direct child element of that namespace and local name, or null
     */
    public static Element getChildElementByTagName(Element el, String ns, String localName) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && matches((Element) n, ns, localName)) return (Element) n;
        }
        return null;
    }

    /**
     * @return the direct child elements of that namespace and local name in document order;
     * empty when there are none
     */
    public static Element[] getChildrenElementsByTagName(Element el, String ns, String localName) {
        ArrayList list = new ArrayList();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && matches((Element) n, ns, localName)) list.add(n);
        }
        return (Element[]) list.toArray(new Element[list.size()]);
    }

    private static boolean matches(Element el, String ns, String localName) {
        String elNs = el.getNamespaceURI();
        // Null and "" both mean no namespace, on the element's side and on the caller's.
        if (elNs == null) elNs = "";
        if (ns == null) ns = "";
        return ns.equals(elNs) && localName.equals(localNameOf(el));
    }

    private static String localNameOf(Node n) {
        // Nodes built without namespace support have a null local name, so their node name is
        // matched instead.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * @return the namespace URI and local name of the element
     */
    public static QName getTagName(Element el) {
        return new QName(el.getNamespaceURI(), localNameOf(el));
    }

    /**
     * Resolves "prefix:local" (or "local", in the default namespace) against the namespace
     * declarations in scope at the context element.
     *
     * @throws SchemaException when the prefix is not declared
     */
    public static QName getQName(Element context, String prefixedName) throws SchemaException {
        String name = prefixedName.trim();
        int colon = name.indexOf(':');
        // "tns:Order" gives prefix "tns" and local part "Order"; with no colon the prefix is null
        // and substring(colon + 1) is the whole name.
        String prefix = colon < 0 ? null : name.substring(0, colon);
        // A null prefix looks up the default namespace; when none is declared ns stays null and
        // the name ends up in no namespace.
        String ns = context.lookupNamespaceURI(prefix);
        if (ns == null && prefix != null) {
            // The xml prefix is bound by definition and need not be declared.
            if ("xml".equals(prefix)) {
                ns = "http://www.w3.org/XML/1998/namespace";
            } else {
                throw new SchemaException("Undeclared prefix '" + prefix + "' in '" + prefixedName + "' at " + getFullPath(context));
            }
        }
        return new QName(ns, name.substring(colon + 1));
    }

    /**
     * @return q moved into chameleonNamespace when that is non-null and q has no namespace;
     * otherwise q
     */
    public static QName chameleonQName(QName q, String chameleonNamespace) {
        // QName turns a null namespace into "", so the length test also catches names built with
        // null.
        if (chameleonNamespace != null && q.getNamespaceURI().length() == 0) {
            return new QName(chameleonNamespace, q.getLocalPart());
        }
        return q;
    }

    /**
     * Merges every prefix binding in scope at el (prefix -&gt; URI, "" for the default namespace)
     * into the given map, the innermost declaration of a prefix winning.
     *
     * @param into the map to merge into; null creates one
     * @return the map
     */
    public static Map getAllNamespaces(Element el, Map into) {
        Map scope = new HashMap();
        // Walks outward from el. Prefixes already seen are removed first, so an inner xmlns:a="u1"
        // wins over an outer xmlns:a="u2".
        for (Node n = el; n instanceof Element; n = n.getParentNode()) {
            Map declared = getDeclaredNamespaces((Element) n, null);
            declared.keySet().removeAll(scope.keySet());
            scope.putAll(declared);
        }
        if (into == null) into = new HashMap();
        // Entries already in into for the same prefixes are overwritten by the bindings in scope.
        into.putAll(scope);
        return into;
    }

    /**
     * Merges the namespace declarations made on el itself into the given map.
     *
     * @param into the map to merge into; null creates one
     * @return the map
     */
    public static Map getDeclaredNamespaces(Element el, Map into) {
        if (into == null) into = new HashMap();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLNS_NS.equals(a.getNamespaceURI())) {
                // xmlns:p declares prefix p; a bare xmlns has prefix null and declares the default
                // namespace, filed under "".
                String prefix = "xmlns".equals(a.getPrefix()) ? a.getLocalName() : "";
                into.put(prefix, a.getValue());
            }
        }
        return into;
    }

    /**
     * @return a readable path of the element from the document element, e.g.
     * "/xsd:schema/xsd:complexType[@name='Order']/xsd:sequence"
     */
    public static String getFullPath(Element el) {
        StringBuffer sb = new StringBuffer();
        for (Node n = el; n instanceof Element; n = n.getParentNode()) {
            Element e = (Element) n;
            String step = "/" + e.getNodeName();
            if (e.hasAttribute("name")) step += "[@name='" + e.getAttribute("name") + "']";
            // Inserted at the front because the walk goes from the element up to the document
            // element.
            sb.insert(0, step);
        }
        return sb.toString();
    }
}
