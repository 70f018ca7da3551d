/*
 * Parses a small Body document with a namespace-aware DOM builder and wraps the tokenizer of its
 * root element in FirstElementSkippingTokenizer. It then checks the exact sequence of token codes
 * returned, with "op" reported as the local name both where its element opens and where it closes.
 */
package org.ixretia.wasp.soap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.garnetor.xml.Element2Tokenizer;

import org.junit.Test;

public class FirstElementSkippingTokenizerTest {

    @Test
    public void hidesTheOuterElement() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element2Tokenizer inner = new Element2Tokenizer(f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<Body>\n <op><x/></op>\n</Body>".getBytes("UTF-8"))).getDocumentElement());
        FirstElementSkippingTokenizer t = new FirstElementSkippingTokenizer(inner);

        assertEquals(4, t.next());
        // currentState repeats the code that next last returned, without advancing the tokenizer.
        assertEquals(4, t.currentState());
        assertEquals(2, t.next());
        assertEquals("op", t.getLocalName());
        assertEquals(2, t.next());
        assertEquals(3, t.next());
        assertEquals(3, t.next());
        assertEquals("op", t.getLocalName());
        assertEquals(4, t.next());
        assertEquals(1, t.next());
    }
}
