/*
 * Converts between tokenizers and DOM elements with TokenizerSource. Built from a written
 * XMLWriterReader, the source gives an element. After setNode it gives a tokenizer over that
 * element. A source with no arguments has no node, and non-element nodes are rejected.
 */
package org.garnetor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TokenizerSourceTest {

    @Test
    public void turnsTokenizerIntoDomAndBack() throws Exception {
        XMLWriterReader wr = new XMLWriterReader();
        wr.enter("urn:a", "root");
        wr.enter("urn:a", "child");
        wr.writeContent("x");
        wr.leave();
        wr.leave();

        TokenizerSource source = new TokenizerSource(wr);
        // getNode builds the element from the tokens of wr. A second call returns the same object.
        Element node = (Element) source.getNode();
        assertEquals("root", node.getLocalName());
        assertEquals("urn:a", node.getNamespaceURI());
        assertEquals("x", node.getFirstChild().getTextContent());
        assertSame(node, source.getNode());
        assertSame(wr, source.getTokenizer());

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream("<p:e xmlns:p='urn:p'>v</p:e>".getBytes("UTF-8")));
        // setNode replaces the element, so the next getTokenizer reads the parsed p:e element
        // instead of wr.
        source.setNode(doc.getDocumentElement());
        Tokenizer t = source.getTokenizer();
        // The first token carries the element's namespace, urn:p, and the second yields its text,
        // v.
        assertEquals(2, t.next());
        assertEquals("urn:p", t.getNamespace());
        assertEquals(4, t.next());
        assertEquals("v", t.readContent());

        assertNull(new TokenizerSource().getNode());
    }

    @Test
    public void rejectsNodesThatAreNotElements() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        try {
            // A text node is refused with UnsupportedOperationException.
            new TokenizerSource().setNode(doc.createTextNode("t"));
            fail("text node accepted");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }
}
