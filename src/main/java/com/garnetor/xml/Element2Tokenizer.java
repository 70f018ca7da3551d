package com.garnetor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Tokenizer over the DOM subtree of one element. It starts in state 0; the first next() gives
 * the start of the root element and the end of the root is followed by end of document.
 * Adjacent text and CDATA nodes make one content token; comments and processing instructions
 * are skipped.
 * <p>
 * The prefix scope starts with the declarations of the root's ancestors. On each element the
 * xmlns attributes are declarations; a prefix the element or its attributes use without a
 * matching declaration (a DOM built with createElementNS) is declared implicitly, so that the
 * prefix map always resolves the names of the current element.
 */
public class Element2Tokenizer implements Tokenizer {

    private final Element root;

    /**
     * Current node: the element of a start or end token, the first text node of a content token.
     */
    private Node current;

    /**
     * Last text node of the current content token.
     */
    private Node contentEnd;

    /**
     * States as used here: 0 not started, 2 element start, 3 element end, 4 content, 1 end of
     * document.
     */
    private byte state = 0;

    /**
     * prefix -> namespace URI in the current scope; "" is the default namespace.
     */
    private HashMap prefixMap = new HashMap();

    /**
     * One DeclaredPrefixesStack per open element, with the declarations to undo at its end.
     */
    private ArrayList scopes = new ArrayList();

    public Element2Tokenizer(Element root) {
        if (root == null) {
            throw new IllegalArgumentException("Root element is null");
        }
        this.root = root;
        // bindings in force where the root sits in its document, outermost first
        ArrayList ancestors = new ArrayList();
        // Only element ancestors count; the walk stops at the document or a fragment.
        for (Node n = root.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            // Inserted at the front, so the outermost ancestor is applied first and inner
            // declarations override it.
            ancestors.add(0, n);
        }
        for (int i = 0; i < ancestors.size(); i++) {
            // These stacks are discarded, so the ancestors' bindings are never undone and last for
            // the whole walk.
            declarePrefixes((Element) ancestors.get(i), new DeclaredPrefixesStack());
        }
    }

    public byte next() throws TokenizerException {
        switch (state) {
            case 0:
                // The root is entered on the first call, not in the constructor, so currentState
                // starts at 0.
                startElement(root);
                break;
            case 2: {
                // An element with no element or text child goes straight to its end.
                Node child = firstSignificant(current.getFirstChild());
                if (child == null) {
                    state = 3;
                } else {
                    moveTo(child);
                }
                break;
            }
            case 4:
                // Continues after the last text node of the run, not the first.
                moveAfter(contentEnd);
                break;
            case 3:
                // The element's declarations are undone before moving on, so its siblings and
                // parent see the outer scope.
                endScope();
                // Ending the root gives end of document, so the walk never climbs above root.
                if (current == root) {
                    current = null;
                    state = 1;
                } else {
                    moveAfter(current);
                }
                break;
            case 1:
                // End of document is sticky; further calls keep returning 1.
                break;
        }
        return state;
    }

    public byte currentState() {
        return state;
    }

    public String getLocalName() throws TokenizerException {
        checkElement();
        return localName(current);
    }

    public String getNamespace() throws TokenizerException {
        checkElement();
        return namespace(current);
    }

    public String getNamespaceForPrefix(String prefix) {
        // null and "" both mean the default namespace.
        if (prefix == null) {
            prefix = "";
        }
        // The xml prefix is bound by definition and never stored in the map.
        if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
            return XMLConstants.XML_NS_URI;
        }
        return (String) prefixMap.get(prefix);
    }

    public QName parseQName(String qname) {
        // Clark notation, {uri}local, bypasses prefix lookup.
        if (qname.startsWith("{")) {
            return QName.valueOf(qname);
        }
        int colon = qname.indexOf(':');
        // A colon at index 0 counts as no prefix, and the local name is what follows it: ":a"
        // gives a in the default namespace.
        String prefix = colon > 0 ? qname.substring(0, colon) : "";
        String namespace = getNamespaceForPrefix(prefix);
        // An unbound prefix gives the empty namespace, not an error, and the prefix is kept: p:x
        // with p unbound gives local x, prefix p, no namespace.
        return new QName(namespace == null ? "" : namespace, qname.substring(colon + 1), prefix);
    }

    /**
     * Copies the element of the current start token (the root when nothing was read yet) into
     * the empty document, with the bindings of its ancestors declared on the copy. The tokenizer
     * is left at the end of that element.
     */
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        if (state == 0) {
            next();
        }
        if (state != 2) {
            throw new TokenizerException("DOM representation is available only at an element start, not in state " + typeNames[state]);
        }
        try {
            // A deep import copies the subtree but not the ancestors' declarations, hence the loop
            // below.
            Element copy = (Element) doc.importNode(current, true);
            // prefixMap also holds the element's own and implicit bindings. Declarations already
            // on the copy are left as they are.
            Iterator it = prefixMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                String prefix = (String) e.getKey();
                String uri = (String) e.getValue();
                // The default namespace gives xmlns; prefix p gives xmlns:p.
                String attName = prefix.length() == 0 ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
                if (!copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.length() == 0 ? XMLConstants.XMLNS_ATTRIBUTE : prefix)) {
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attName, uri);
                }
            }
            // doc must not have a document element yet; a second one fails with a DOMException.
            doc.appendChild(copy);
            // The copied subtree counts as consumed: the next call ends this element and undoes
            // its scope.
            state = 3;
            return copy;
        } catch (DOMException e) {
            throw new TokenizerException("Cannot copy element " + current.getNodeName() + ": " + e.getMessage());
        }
    }

    public String readContent() throws TokenizerException {
        if (state != 4) {
            throw new TokenizerException("Content read in state " + typeNames[state]);
        }
        // A single text node is returned directly, without a buffer.
        if (current == contentEnd) {
            return current.getNodeValue();
        }
        StringBuffer sb = new StringBuffer();
        for (Node n = current; ; n = n.getNextSibling()) {
            // The run may cross comments and processing instructions; only text and CDATA are
            // appended.
            if (isText(n)) {
                sb.append(n.getNodeValue());
            }
            if (n == contentEnd) {
                break;
            }
        }
        return sb.toString();
    }

    public void readToken(Token token) throws TokenizerException {
        if (token == null) {
            throw new TokenizerException("Null token to fill.");
        }
        // In states 0, 1 and 4 only the type is set.
        token.clear();
        token.type = state;
        if (state == 2 || state == 3) {
            token.uri = namespace(current);
            token.localName = localName(current);
        }
        if (state == 2) {
            NamedNodeMap atts = current.getAttributes();
            // Sized for all attributes. Declarations are skipped, so attEnd, not the array length,
            // counts the filled entries.
            Attribute[] arr = new Attribute[atts.getLength()];
            int end = 0;
            for (int i = 0; i < atts.getLength(); i++) {
                Attr a = (Attr) atts.item(i);
                if (isDeclaration(a)) {
                    continue;
                }
                Attribute att = new Attribute();
                att.uri = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
                // A DOM level 1 attribute has no local name, so its qualified name is used as is.
                att.localName = a.getLocalName() == null ? a.getName() : a.getLocalName();
                att.value = a.getValue();
                arr[end++] = att;
            }
            token.attArr = arr;
            token.attEnd = end;
        }
    }

    public boolean whitespaceContent() throws TokenizerException {
        String content = readContent();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Only space, tab, newline and carriage return count, the whitespace characters of
            // XML.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    public Map getCurrentPrefixMap() {
        // A copy, so later moves do not change what the caller holds.
        return (Map) prefixMap.clone();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        // Only an element start has declarations to report; elsewhere the stack is emptied.
        if (state != 2) {
            stack.used = 0;
            return 0;
        }
        // The top scope belongs to the current element, and its implicit bindings are reported as
        // declarations too.
        DeclaredPrefixesStack declared = (DeclaredPrefixesStack) scopes.get(scopes.size() - 1);
        stack.enlarge(declared.used);
        System.arraycopy(declared.prefixes, 0, stack.prefixes, 0, declared.used);
        System.arraycopy(declared.prefixValues, 0, stack.prefixValues, 0, declared.used);
        System.arraycopy(declared.previousPrefixValues, 0, stack.previousPrefixValues, 0, declared.used);
        stack.used = declared.used;
        return declared.used;
    }

    private void checkElement() throws TokenizerException {
        if (state != 2 && state != 3) {
            throw new TokenizerException("No element in state " + typeNames[state]);
        }
    }

    /**
     * Moves to the significant sibling after node, or to the end of its parent.
     */
    private void moveAfter(Node node) {
        Node sibling = firstSignificant(node.getNextSibling());
        if (sibling == null) {
            current = node.getParentNode();
            state = 3;
        } else {
            moveTo(sibling);
        }
    }

    private void moveTo(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            startElement((Element) node);
        } else {
            current = node;
            contentEnd = node;
            // The run extends over text, CDATA, comments and processing instructions up to the
            // next element or the parent's end. contentEnd is its last text node.
            for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
                if (isText(n)) {
                    contentEnd = n;
                } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                    break;
                }
            }
            state = 4;
        }
    }

    private void startElement(Element element) {
        current = element;
        DeclaredPrefixesStack declared = new DeclaredPrefixesStack();
        declarePrefixes(element, declared);
        // Pushed at each element start and popped at its end, so scopes mirrors the open elements.
        scopes.add(declared);
        state = 2;
    }

    private void endScope() {
        // Puts back the bindings this element's declarations replaced.
        DeclaredPrefixesStack declared = (DeclaredPrefixesStack) scopes.remove(scopes.size() - 1);
        declared.restore(prefixMap);
    }

    /**
     * Applies the declarations of the element to the scope, explicit ones first, then the
     * implicit ones its own name and its attributes need.
     */
    private void declarePrefixes(Element element, DeclaredPrefixesStack declared) {
        NamedNodeMap atts = element.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr a = (Attr) atts.item(i);
            if (isDeclaration(a)) {
                String name = a.getName();
                // xmlns gives the default prefix "". xmlns:p gives p, skipping the six characters
                // of "xmlns:".
                String prefix = name.length() > 5 ? name.substring(6) : "";
                declared.bind(prefixMap, prefix, a.getValue());
            }
        }
        String uri = element.getNamespaceURI();
        // Only DOM level 2 elements are checked. A level 1 element has neither namespace nor local
        // name and resolves through explicit declarations.
        if (uri != null || element.getLocalName() != null) {
            String prefix = element.getPrefix() == null ? "" : element.getPrefix();
            String value = uri == null ? "" : uri;
            String bound = (String) prefixMap.get(prefix);
            // An unbound prefix and an empty binding count as equal, so an unprefixed element in
            // no namespace declares nothing.
            if (!value.equals(bound == null ? "" : bound)) {
                // An implicit binding: a createElementNS element p:a in urn:x without xmlns:p gets
                // p bound to urn:x.
                declared.bind(prefixMap, prefix, value);
            }
        }
        for (int i = 0; i < atts.getLength(); i++) {
            Attr a = (Attr) atts.item(i);
            String prefix = a.getPrefix();
            // Unprefixed attributes are in no namespace and need no binding. The xml prefix is
            // predefined.
            if (prefix != null && a.getNamespaceURI() != null && !isDeclaration(a)
                    && !prefix.equals(XMLConstants.XML_NS_PREFIX) && !a.getNamespaceURI().equals(prefixMap.get(prefix))) {
                declared.bind(prefixMap, prefix, a.getNamespaceURI());
            }
        }
    }

    private static boolean isDeclaration(Attr a) {
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
            return true;
        }
        String name = a.getName();
        // A DOM level 1 attribute has no namespace, so it is recognized by its name.
        return a.getNamespaceURI() == null && (name.equals(XMLConstants.XMLNS_ATTRIBUTE) || name.startsWith("xmlns:"));
    }

    private static boolean isText(Node n) {
        return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    /**
     * @return the first element or text node from node on, or null
     */
    private static Node firstSignificant(Node node) {
        for (Node n = node; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE || isText(n)) {
                return n;
            }
        }
        return null;
    }

    private String localName(Node element) {
        if (element.getLocalName() != null) {
            return element.getLocalName();
        }
        String name = element.getNodeName();
        // Without a colon, indexOf gives -1 and the whole name is kept.
        return name.substring(name.indexOf(':') + 1);
    }

    private String namespace(Node element) {
        if (element.getLocalName() != null) {
            return element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
        }
        // a DOM level 1 node: the name's prefix is resolved in the scope
        String name = element.getNodeName();
        int colon = name.indexOf(':');
        String uri = getNamespaceForPrefix(colon > 0 ? name.substring(0, colon) : "");
        return uri == null ? "" : uri;
    }
}
