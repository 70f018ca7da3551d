/*
 * Records written elements, attributes and text in XMLWriterReader, then reads them back through
 * the tokenizer calls in the same object. The tests check the sequence of returned codes,
 * attributes, prefixes and merged text, and a DOM built from the written element. Reading while an
 * element is still open throws TokenizerException.
 */
package org.garnetor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLWriterReaderTest {

    @Test
    public void readsBackWhatWasWritten() throws Exception {
        XMLWriterReader wr = new XMLWriterReader();
        wr.enter("urn:a", "root");
        wr.writeAttribute("urn:b", "att", "v");
        String prefix = wr.getPrefixForNamespace("urn:c");
        wr.enter("", "item");
        wr.writeContent("one ");
        wr.writeContent("two");
        wr.leave();
        wr.leave();

        assertEquals(2, wr.next());
        assertEquals("root", wr.getLocalName());
        assertEquals("urn:a", wr.getNamespace());
        Token tok = new Token();
        wr.readToken(tok);
        // attEnd is one past the last attribute, so 1 means that root's only attribute is at
        // attArr[0].
        assertEquals(1, tok.attEnd);
        assertEquals("urn:b", tok.attArr[0].uri);
        assertEquals("v", tok.attArr[0].value);
        // Three, matching root's three namespaces: its own (urn:a), the attribute's (urn:b) and
        // the one requested through getPrefixForNamespace (urn:c).
        assertEquals(3, wr.pushNewlyDeclaredPrefixes(new DeclaredPrefixesStack()));
        // The prefix obtained while writing resolves back to urn:c while the reader is positioned
        // at root.
        assertEquals(new QName("urn:c", "T"), wr.parseQName(prefix + ":T"));
        assertEquals(2, wr.next());
        assertEquals("", wr.getNamespace());
        assertEquals(4, wr.next());
        assertEquals("one two", wr.readContent());
        // Two equal codes follow, for item and then root, as getLocalName shows.
        assertEquals(3, wr.next());
        assertEquals(3, wr.next());
        assertEquals("root", wr.getLocalName());
        assertEquals(1, wr.next());
        // Once the last token is read, no prefixes remain in scope.
        assertEquals(0, wr.getCurrentPrefixMap().size());
    }

    @Test
    public void buildsDomOfTheWrittenElement() throws Exception {
        XMLWriterReader wr = new XMLWriterReader();
        wr.enter("urn:a", "root");
        wr.enter("urn:b", "child");
        wr.writeAttribute(null, "n", "1");
        wr.writeContent("text");
        wr.leave();
        wr.leave();

        // The DOM is built from the whole written root. Afterwards the state is the one seen after
        // root in the first test, and next() gives the final code.
        Element root = wr.getDOMRepresentation(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        assertEquals(3, wr.currentState());
        assertEquals("urn:a", root.getNamespaceURI());
        Element child = (Element) root.getFirstChild();
        assertEquals("urn:b", child.getNamespaceURI());
        assertEquals("1", child.getAttributeNS(null, "n"));
        assertEquals("text", child.getTextContent());
        assertEquals(1, wr.next());
    }

    @Test
    public void readingBeforeTheElementIsLeftFails() throws Exception {
        XMLWriterReader wr = new XMLWriterReader();
        wr.enter("", "open");
        try {
            // "open" was never left, so reading has no complete element and must throw.
            wr.next();
            fail("read past the written tokens");
        } catch (TokenizerException e) {
            // expected
        }
    }
}
