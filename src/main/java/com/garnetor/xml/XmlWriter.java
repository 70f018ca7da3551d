/*
 * Serializes a sequence of enter, writeAttribute, declareNamespace, writeContent and leave calls
 * into XML text on a Writer. The lists openNames and scopes grow in enter and shrink in leave,
 * with one entry per open element. prefixMap holds the bindings visible at the current depth.
 * Attributes and declarations are accepted only while startTagOpen is true, between enter and the
 * next child, content or leave. Every other write first closes the tag with '>'. Prefixes are
 * looked up by findPrefix, generated by newPrefix and written by writeDeclaration, and all text
 * and attribute values pass through escape.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.TokenWriter;

/**
 * TokenWriter that writes XML text. The start tag of an element stays open until its first
 * child, content or its end, so attributes and namespace declarations can be added until
 * then. A namespace with no prefix in scope gets a new prefix (ns0, ns1, ...) declared on the
 * element that needs it. When the outermost element is closed the output is flushed.
 */
public class XmlWriter implements TokenWriter {

    private Writer out;

    /**
     * Qualified names of the open elements.
     */
    private ArrayList openNames = new ArrayList();

    /**
     * One DeclaredPrefixesStack per open element.
     */
    private ArrayList scopes = new ArrayList();

    /**
     * prefix -> namespace URI in the current scope.
     */
    private HashMap prefixMap = new HashMap();

    /**
     * True while the start tag of the last entered element has not been closed by '>'.
     */
    private boolean startTagOpen;

    /**
     * Feeds newPrefix and only grows, so each generated nsN name is tried at most once per writer.
     */
    private int prefixCounter;

    public XmlWriter(OutputStream out) {
        try {
            // No XML declaration is written, so a reader falls back to the XML default encoding,
            // UTF-8, which matches this one.
            this.out = new OutputStreamWriter(out, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException("UTF-8 not supported");
        }
    }

    /**
     * The caller chooses the encoding; escape does not turn characters the Writer cannot encode
     * into character references.
     */
    public XmlWriter(Writer out) {
        this.out = out;
    }

    public void enter(String namespaceURI, String localName) throws IOException {
        if (localName == null || localName.length() == 0) {
            throw new IllegalArgumentException("Element name is empty");
        }
        // Entering a child ends the parent's start tag, so no more attributes can be added to the
        // parent.
        closeStartTag();
        DeclaredPrefixesStack declared = new DeclaredPrefixesStack();
        scopes.add(declared);
        String uri = namespaceURI == null ? "" : namespaceURI;
        String prefix;
        if (uri.length() == 0) {
            String defaultUri = (String) prefixMap.get("");
            // An element in no namespace must not inherit a non-empty default namespace. For
            // example, enter("", "b") inside <a xmlns="urn:x"> writes <b xmlns="">.
            if (defaultUri != null && defaultUri.length() > 0) {
                declared.bind(prefixMap, "", "");
            }
            prefix = "";
        } else {
            // Elements may use the default namespace, so a URI bound to "" gives an unprefixed
            // name, but a non-empty prefix bound to it is preferred.
            prefix = findPrefix(uri, true);
            if (prefix == null) {
                prefix = newPrefix();
                declared.bind(prefixMap, prefix, uri);
            }
        }
        String qname = prefix.length() == 0 ? localName : prefix + ":" + localName;
        openNames.add(qname);
        out.write('<');
        out.write(qname);
        // Writes only the bindings made just above; later declareNamespace calls write their own
        // declarations.
        for (int i = 0; i < declared.used; i++) {
            writeDeclaration(declared.prefixes[i], declared.prefixValues[i]);
        }
        startTagOpen = true;
    }

    public void leave() throws IOException {
        if (openNames.isEmpty()) {
            throw new IllegalStateException("leave() with no open element");
        }
        String qname = (String) openNames.remove(openNames.size() - 1);
        // Nothing followed the start tag, so it becomes an empty-element tag: enter then leave
        // gives <a/>.
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            out.write("</");
            out.write(qname);
            out.write('>');
        }
        DeclaredPrefixesStack declared = (DeclaredPrefixesStack) scopes.remove(scopes.size() - 1);
        // restore is handed prefixMap as the element's scope is popped, so bindings made for this
        // element can be taken back before the parent continues.
        declared.restore(prefixMap);
        if (openNames.isEmpty()) {
            // Flushing at depth zero lets a complete document reach the stream without the caller
            // flushing.
            out.flush();
        }
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws IOException {
        checkStartTag();
        String name = localName;
        // An unprefixed attribute is in no namespace whatever the default namespace is. So the
        // default prefix is refused and a prefix is declared on the open tag when none is bound.
        if (namespaceURI != null && namespaceURI.length() > 0) {
            String prefix = findPrefix(namespaceURI, false);
            if (prefix == null) {
                prefix = newPrefix();
                declareNamespace(prefix, namespaceURI);
            }
            name = prefix + ":" + localName;
        }
        out.write(' ');
        out.write(name);
        out.write("=\"");
        escape(value == null ? "" : value, true);
        out.write('"');
    }

    public void writeContent(String content) throws IOException {
        if (openNames.isEmpty()) {
            throw new IllegalStateException("Content outside of an element");
        }
        // Any content, even an empty string, ends the start tag, so leave then writes an end tag
        // instead of "/>".
        closeStartTag();
        escape(content == null ? "" : content, false);
    }

    public void declareNamespace(String prefix, String namespaceURI) throws IOException {
        checkStartTag();
        if (prefix == null) {
            prefix = "";
        }
        if (namespaceURI == null) {
            namespaceURI = "";
        }
        // Namespaces in XML 1.0 allow only the default namespace to be unset (xmlns=""), not a
        // prefix.
        if (prefix.length() > 0 && namespaceURI.length() == 0) {
            throw new IllegalArgumentException("Prefix " + prefix + " cannot be bound to no namespace");
        }
        DeclaredPrefixesStack declared = (DeclaredPrefixesStack) scopes.get(scopes.size() - 1);
        // Repeating the same binding on one element is ignored; binding the prefix to another URI
        // there would give a duplicate xmlns attribute.
        for (int i = 0; i < declared.used; i++) {
            if (declared.prefixes[i].equals(prefix)) {
                if (declared.prefixValues[i].equals(namespaceURI)) {
                    return;
                }
                throw new IllegalStateException("Prefix " + prefix + " already declared on this element");
            }
        }
        // A binding already in scope with the same URI needs no new xmlns attribute.
        if (namespaceURI.equals(prefixMap.get(prefix))) {
            return;
        }
        declared.bind(prefixMap, prefix, namespaceURI);
        writeDeclaration(prefix, namespaceURI);
    }

    public String getPrefixForNamespace(String namespaceURI) {
        String prefix = findPrefix(namespaceURI, false);
        // With no open start tag there is nowhere to declare a prefix, so null is returned when
        // none is in scope; an IOException while declaring also gives null.
        if (prefix == null && startTagOpen) {
            prefix = newPrefix();
            try {
                declareNamespace(prefix, namespaceURI);
            } catch (IOException e) {
                return null;
            }
        }
        return prefix;
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void checkStartTag() {
        if (!startTagOpen) {
            throw new IllegalStateException("Attributes and declarations go right after enter()");
        }
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write('>');
            startTagOpen = false;
        }
    }

    /**
     * @return a prefix bound to the namespace in the current scope, the default one ("") only
     * when allowDefault, or null
     */
    private String findPrefix(String namespaceURI, boolean allowDefault) {
        // The xml prefix is fixed by the namespaces rules and never declared.
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        // Returns the first non-empty prefix met; with several for one URI, the HashMap order
        // decides. The default prefix is only a fallback.
        Iterator it = prefixMap.entrySet().iterator();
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
            // Skips prefixes already in scope: with ns0 bound and the counter at 0, ns0 is tried
            // and rejected and ns1 is returned.
            prefix = "ns" + prefixCounter++;
        } while (prefixMap.containsKey(prefix));
        return prefix;
    }

    private void writeDeclaration(String prefix, String uri) throws IOException {
        // An empty prefix writes a default-namespace declaration, xmlns="...".
        out.write(prefix.length() == 0 ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
        escape(uri, true);
        out.write('"');
    }

    private void escape(String s, boolean attribute) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.write("&amp;");
                    break;
                case '<':
                    out.write("&lt;");
                    break;
                // '>' is escaped in text too, so "]]>" never appears literally in content.
                case '>':
                    out.write("&gt;");
                    break;
                case '"':
                    // Quotes only need escaping inside the double-quoted attribute values written
                    // here.
                    out.write(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    // In attributes, newline and tab become character references because a reader
                    // would normalize them to spaces. For example, a"b, newline, c becomes
                    // a&quot;b&#10;c.
                    out.write(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    // Carriage return is escaped in text as well, since a reader turns a literal
                    // CR or CRLF into a single LF.
                    out.write("&#13;");
                    break;
                case '\t':
                    out.write(attribute ? "&#9;" : "\t");
                    break;
                default:
                    out.write(c);
            }
        }
    }
}
