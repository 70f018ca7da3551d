/*
 * Walks DOM elements with Element2Tokenizer and checks the codes that next returns: 2 at an
 * element start, 3 at an end, 4 for character data, and 1 once the starting element has closed. It
 * also checks the attributes, names and prefix scopes the tokenizer reports. parse builds
 * namespace-aware documents so that prefixes resolve.
 */
package com.garnetor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenizerException;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Element2TokenizerTest {

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, the DOM nodes would carry no namespace URIs for the
        // tokenizer to report.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void walksElementWithNamespacesAttributesAndContent() throws Exception {
        Document doc = parse("<env xmlns:t='urn:t'><t:root xmlns='urn:d' a='1' t:b='2'>"
                + "<child>te<!--c-->xt</child><![CDATA[<x>]]>y<empty/></t:root></env>");
        // Starts from t:root inside env, so the t prefix comes from an ancestor.
        Element root = (Element) doc.getDocumentElement().getFirstChild();
        Element2Tokenizer t = new Element2Tokenizer(root);
        assertEquals(2, t.next());
        assertEquals("root", t.getLocalName());
        assertEquals("urn:t", t.getNamespace());
        Token tok = new Token();
        t.readToken(tok);
        // Two attributes, a and t:b; the xmlns declaration is not counted.
        assertEquals(2, tok.attEnd);
        // The unprefixed attribute a has an empty URI even though a default namespace is in scope.
        assertEquals("", tok.attArr[0].uri);
        assertEquals("urn:t", tok.attArr[1].uri);
        assertEquals("2", tok.attArr[1].value);
        DeclaredPrefixesStack stack = new DeclaredPrefixesStack();
        // Only the default namespace urn:d is new on root; t was declared on env and is not
        // pushed.
        assertEquals(1, t.pushNewlyDeclaredPrefixes(stack));
        assertEquals("", stack.prefixes[0]);
        assertEquals("urn:d", stack.prefixValues[0]);
        assertEquals(new QName("urn:t", "q"), t.parseQName("t:q"));
        assertEquals(new QName("urn:d", "q"), t.parseQName("q"));

        assertEquals(2, t.next());
        assertEquals("child", t.getLocalName());
        assertEquals("urn:d", t.getNamespace());
        assertEquals(4, t.next());
        // The comment is skipped, and te and xt are joined into text.
        assertEquals("text", t.readContent());
        assertEquals(3, t.next());
        assertEquals(4, t.next());
        // The CDATA section and the following text come back as one run, <x>y.
        assertEquals("<x>y", t.readContent());
        assertEquals(2, t.next());
        assertEquals("empty", t.getLocalName());
        // The element empty yields a start and an end like any other element.
        assertEquals(3, t.next());
        assertEquals(3, t.next());
        assertEquals("root", t.getLocalName());
        // After root's end the walk is over. t still resolves through env, while root's default
        // namespace is out of scope.
        assertEquals(1, t.next());
        assertEquals("urn:t", t.getNamespaceForPrefix("t"));
        assertNull(t.getNamespaceForPrefix(""));
    }

    @Test
    public void declaresPrefixesOfAnElementBuiltWithoutXmlnsAttributes() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS("urn:a", "p:root");
        root.setAttributeNS("urn:b", "q:att", "v");
        Element2Tokenizer t = new Element2Tokenizer(root);
        t.next();
        // Prefix mappings come from the element's own names, even with no xmlns attributes in the
        // DOM.
        assertEquals("urn:a", t.getCurrentPrefixMap().get("p"));
        // Two prefixes are pushed: p from the element and q from its attribute.
        assertEquals(2, t.pushNewlyDeclaredPrefixes(new DeclaredPrefixesStack(1)));
        assertEquals(new QName("urn:b", "x"), t.parseQName("q:x"));
    }

    @Test
    public void readingContentAtElementStartFails() throws Exception {
        Element2Tokenizer t = new Element2Tokenizer(parse("<a>x</a>").getDocumentElement());
        t.next();
        try {
            t.readContent();
            fail("content read at an element start");
        } catch (TokenizerException e) {
            // expected
        }
    }
}
