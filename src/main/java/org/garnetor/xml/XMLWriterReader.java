package org.garnetor.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TokenWriter that keeps the written tokens and reads them back as a Tokenizer. The reader
 * starts in state 0 and may follow the writer; reading past the written tokens while an
 * element is still open throws TokenizerException, after the outermost element has been left
 * the end of the written elements is followed by end of document. Namespaces get prefixes as in
 * com.garnetor.xml.XmlWriter (ns0, ns1, ... declared where first needed), and the reader sees
 * those declarations in its prefix map.
 */
public class XMLWriterReader implements TokenWriter, Tokenizer {

    /**
     * One written token. An element end shares the names of its start.
     */
    private static class Event {
        byte type;
        String uri;
        String localName;
        String prefix;
        StringBuffer content;
        /**
         * Attribute objects, with their prefixes in attributePrefixes.
         */
        ArrayList attributes;
        ArrayList attributePrefixes;
        DeclaredPrefixesStack declared;
    }

    private ArrayList events = new ArrayList();

    // ---- writer side

    /**
     * Start events of the elements open for writing.
     */
    private ArrayList openElements = new ArrayList();

    private HashMap writerPrefixMap = new HashMap();

    /**
     * True while the last written token is an element start, so attributes can still be added.
     */
    private boolean startOpen;

    private int prefixCounter;

    // ---- reader side

    private int position = -1;

    private byte state = 0;

    private HashMap prefixMap = new HashMap();

    private ArrayList scopes = new ArrayList();

    public XMLWriterReader() {
    }

    public void enter(String namespaceURI, String localName) throws IOException {
        if (localName == null || localName.length() == 0) {
            throw new IllegalArgumentException("Element name is empty");
        }
        Event start = new Event();
        start.type = 2;
        start.uri = namespaceURI == null ? "" : namespaceURI;
        start.localName = localName;
        start.declared = new DeclaredPrefixesStack();
        start.attributes = new ArrayList();
        start.attributePrefixes = new ArrayList();
        if (start.uri.length() == 0) {
            String defaultUri = (String) writerPrefixMap.get("");
            if (defaultUri != null && defaultUri.length() > 0) {
                bind("", "", start.declared);
            }
            start.prefix = "";
        } else {
            start.prefix = findPrefix(start.uri, true);
            if (start.prefix == null) {
                start.prefix = newPrefix();
                bind(start.prefix, start.uri, start.declared);
            }
        }
        events.add(start);
        openElements.add(start);
        startOpen = true;
    }

    public void leave() throws IOException {
        if (openElements.isEmpty()) {
            throw new IllegalStateException("leave() with no open element");
        }
        Event start = (Event) openElements.remove(openElements.size() - 1);
        Event end = new Event();
        end.type = 3;
        end.uri = start.uri;
        end.localName = start.localName;
        end.prefix = start.prefix;
        end.declared = start.declared;
        events.add(end);
        startOpen = false;
        undo(writerPrefixMap, start.declared);
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws IOException {
        Event start = openStart();
        String prefix = "";
        if (namespaceURI != null && namespaceURI.length() > 0) {
            prefix = findPrefix(namespaceURI, false);
            if (prefix == null) {
                prefix = newPrefix();
                declareNamespace(prefix, namespaceURI);
            }
        }
        start.attributes.add(new Attribute(namespaceURI == null ? "" : namespaceURI, localName, value == null ? "" : value));
        start.attributePrefixes.add(prefix);
    }

    public void writeContent(String content) throws IOException {
        if (openElements.isEmpty()) {
            throw new IllegalStateException("Content outside of an element");
        }
        if (content == null || content.length() == 0) {
            return;
        }
        startOpen = false;
        Event last = (Event) events.get(events.size() - 1);
        if (last.type == 4) {
            last.content.append(content);
        } else {
            Event text = new Event();
            text.type = 4;
            text.content = new StringBuffer(content);
            events.add(text);
        }
    }

    public void declareNamespace(String prefix, String namespaceURI) throws IOException {
        Event start = openStart();
        if (prefix == null) {
            prefix = "";
        }
        if (namespaceURI == null) {
            namespaceURI = "";
        }
        if (prefix.length() > 0 && namespaceURI.length() == 0) {
            throw new IllegalArgumentException("Prefix " + prefix + " cannot be bound to no namespace");
        }
        DeclaredPrefixesStack declared = start.declared;
        for (int i = 0; i < declared.used; i++) {
            if (declared.prefixes[i].equals(prefix)) {
                if (declared.prefixValues[i].equals(namespaceURI)) {
                    return;
                }
                throw new IllegalStateException("Prefix " + prefix + " already declared on this element");
            }
        }
        if (namespaceURI.equals(writerPrefixMap.get(prefix))) {
            return;
        }
        bind(prefix, namespaceURI, declared);
    }

    public String getPrefixForNamespace(String namespaceURI) {
        String prefix = findPrefix(namespaceURI, false);
        if (prefix == null && startOpen) {
            prefix = newPrefix();
            try {
                declareNamespace(prefix, namespaceURI);
            } catch (IOException e) {
                return null;
            }
        }
        return prefix;
    }

    public byte next() throws TokenizerException {
        if (state == 1) {
            return 1;
        }
        boolean written = position + 1 < events.size();
        if (!written && (!openElements.isEmpty() || events.isEmpty())) {
            throw new TokenizerException("No more tokens written yet");
        }
        if (state == 3) {
            undo(prefixMap, (DeclaredPrefixesStack) scopes.remove(scopes.size() - 1));
        }
        if (!written) {
            position = events.size();
            state = 1;
            return state;
        }
        position++;
        Event e = (Event) events.get(position);
        state = e.type;
        if (state == 2) {
            scopes.add(e.declared);
            apply(prefixMap, e.declared);
        }
        return state;
    }

    public byte currentState() {
        return state;
    }

    public String getLocalName() throws TokenizerException {
        return element().localName;
    }

    public String getNamespace() throws TokenizerException {
        return element().uri;
    }

    public String getNamespaceForPrefix(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
            return XMLConstants.XML_NS_URI;
        }
        return (String) prefixMap.get(prefix);
    }

    public QName parseQName(String qname) {
        if (qname.startsWith("{")) {
            return QName.valueOf(qname);
        }
        int colon = qname.indexOf(':');
        String prefix = colon > 0 ? qname.substring(0, colon) : "";
        String namespace = getNamespaceForPrefix(prefix);
        return new QName(namespace == null ? "" : namespace, qname.substring(colon + 1), prefix);
    }

    /**
     * Builds the element at the current start (the first one when nothing was read yet) with
     * its subtree in the empty document; all bindings in scope are declared on it. The reader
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
            Element root = createElement(doc, (Event) events.get(position), prefixMap);
            doc.appendChild(root);
            Element parent = root;
            while (parent != null) {
                switch (next()) {
                    case 2: {
                        Event e = (Event) events.get(position);
                        Map declarations = new HashMap();
                        for (int i = 0; i < e.declared.used; i++) {
                            declarations.put(e.declared.prefixes[i], e.declared.prefixValues[i]);
                        }
                        Element child = createElement(doc, e, declarations);
                        parent.appendChild(child);
                        parent = child;
                        break;
                    }
                    case 4:
                        parent.appendChild(doc.createTextNode(readContent()));
                        break;
                    case 3:
                        parent = parent == root ? null : (Element) parent.getParentNode();
                        break;
                }
            }
            return root;
        } catch (DOMException e) {
            throw new TokenizerException("Cannot build the DOM: " + e.getMessage());
        }
    }

    public String readContent() throws TokenizerException {
        if (state != 4) {
            throw new TokenizerException("Content read in state " + typeNames[state]);
        }
        return ((Event) events.get(position)).content.toString();
    }

    public void readToken(Token token) throws TokenizerException {
        if (token == null) {
            throw new TokenizerException("Null token to fill.");
        }
        token.clear();
        token.type = state;
        if (state == 2 || state == 3) {
            Event e = (Event) events.get(position);
            token.uri = e.uri;
            token.localName = e.localName;
            if (state == 2) {
                Attribute[] arr = new Attribute[e.attributes.size()];
                for (int i = 0; i < arr.length; i++) {
                    Attribute a = (Attribute) e.attributes.get(i);
                    arr[i] = new Attribute(a.uri, a.localName, a.value);
                }
                token.attArr = arr;
                token.attEnd = arr.length;
            }
        }
    }

    public boolean whitespaceContent() throws TokenizerException {
        String content = readContent();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    public Map getCurrentPrefixMap() {
        return (Map) prefixMap.clone();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        if (state != 2) {
            stack.used = 0;
            return 0;
        }
        DeclaredPrefixesStack declared = ((Event) events.get(position)).declared;
        stack.enlarge(declared.used);
        System.arraycopy(declared.prefixes, 0, stack.prefixes, 0, declared.used);
        System.arraycopy(declared.prefixValues, 0, stack.prefixValues, 0, declared.used);
        System.arraycopy(declared.previousPrefixValues, 0, stack.previousPrefixValues, 0, declared.used);
        stack.used = declared.used;
        return declared.used;
    }

    private Event element() throws TokenizerException {
        if (state != 2 && state != 3) {
            throw new TokenizerException("No element in state " + typeNames[state]);
        }
        return (Event) events.get(position);
    }

    private Event openStart() {
        if (!startOpen) {
            throw new IllegalStateException("Attributes and declarations go right after enter()");
        }
        return (Event) openElements.get(openElements.size() - 1);
    }

    /**
     * Creates the element of a start event with xmlns attributes for the given bindings.
     */
    private static Element createElement(Document doc, Event e, Map declarations) {
        String qname = e.prefix.length() == 0 ? e.localName : e.prefix + ":" + e.localName;
        Element el = doc.createElementNS(e.uri.length() == 0 ? null : e.uri, qname);
        Iterator it = declarations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry d = (Map.Entry) it.next();
            String prefix = (String) d.getKey();
            if (prefix.length() == 0) {
                el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, (String) d.getValue());
            } else {
                el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, (String) d.getValue());
            }
        }
        for (int i = 0; i < e.attributes.size(); i++) {
            Attribute a = (Attribute) e.attributes.get(i);
            String prefix = (String) e.attributePrefixes.get(i);
            if (prefix.length() == 0) {
                el.setAttributeNS(null, a.localName, a.value);
            } else {
                el.setAttributeNS(a.uri, prefix + ":" + a.localName, a.value);
            }
        }
        return el;
    }

    private String findPrefix(String namespaceURI, boolean allowDefault) {
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        Iterator it = writerPrefixMap.entrySet().iterator();
        String found = null;
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue().equals(namespaceURI)) {
                String prefix = (String) e.getKey();
                if (prefix.length() > 0) {
                    return prefix;
                }
                if (allowDefault) {
                    found = prefix;
                }
            }
        }
        return found;
    }

    private String newPrefix() {
        String prefix;
        do {
            prefix = "ns" + prefixCounter++;
        } while (writerPrefixMap.containsKey(prefix));
        return prefix;
    }

    private void bind(String prefix, String uri, DeclaredPrefixesStack declared) {
        String previous = (String) writerPrefixMap.put(prefix, uri);
        declared.push(prefix, uri, previous);
    }

    private static void apply(HashMap map, DeclaredPrefixesStack declared) {
        for (int i = 0; i < declared.used; i++) {
            map.put(declared.prefixes[i], declared.prefixValues[i]);
        }
    }

    private static void undo(HashMap map, DeclaredPrefixesStack declared) {
        for (int i = declared.used - 1; i >= 0; i--) {
            if (declared.previousPrefixValues[i] == null) {
                map.remove(declared.prefixes[i]);
            } else {
                map.put(declared.prefixes[i], declared.previousPrefixValues[i]);
            }
        }
    }
}
