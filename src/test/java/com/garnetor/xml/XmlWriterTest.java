/*
 * Writes small namespaced documents through XmlWriter and checks them. The first test writes into
 * a byte stream, parses the bytes with a namespace-aware DOM parser, and compares element names,
 * namespaces and escaped attribute and text values. The second test checks that calls made out of
 * order throw IllegalStateException.
 */
package com.garnetor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlWriterTest {

    @Test
    public void writesWellFormedXmlWithNamespacesDeclared() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter w = new XmlWriter(out);
        w.enter("urn:a", "root");
        w.writeAttribute(null, "plain", "a\"<&");
        w.writeAttribute("urn:b", "qualified", "x");
        String prefix = w.getPrefixForNamespace("urn:c");
        w.writeAttribute(null, "ref", prefix + ":T");
        w.enter("urn:a", "child");
        w.writeContent("1 < 2 & \u00e9");
        w.leave();
        w.enter("", "bare");
        w.leave();
        w.leave();

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName on the parsed elements
        // would return null.
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals("urn:a", root.getNamespaceURI());
        assertEquals("root", root.getLocalName());
        assertEquals("a\"<&", root.getAttributeNS(null, "plain"));
        assertEquals("x", root.getAttributeNS("urn:b", "qualified"));
        String ref = root.getAttribute("ref");
        // ref has the form prefix + ":T", so the substring before the first colon is the prefix,
        // which is looked up on root.
        assertEquals("urn:c", root.lookupNamespaceURI(ref.substring(0, ref.indexOf(':'))));
        Element child = (Element) root.getFirstChild();
        assertEquals("urn:a", child.getNamespaceURI());
        assertEquals("1 < 2 & \u00e9", child.getTextContent());
        Element bare = (Element) child.getNextSibling();
        assertEquals(null, bare.getNamespaceURI());
    }

    @Test
    public void misuseThrowsIllegalStateException() throws Exception {
        XmlWriter w = new XmlWriter(new ByteArrayOutputStream());
        w.enter("", "a");
        // Once content is written, the start tag of "a" is complete, so the following attribute
        // must be rejected.
        w.writeContent("text");
        try {
            w.writeAttribute(null, "late", "v");
            fail("attribute after content");
        } catch (IllegalStateException e) {
            // expected
        }
        // This closes "a", the only open element, so the next leave has nothing to close.
        w.leave();
        try {
            w.leave();
            fail("leave with no open element");
        } catch (IllegalStateException e) {
            // expected
        }
    }
}
