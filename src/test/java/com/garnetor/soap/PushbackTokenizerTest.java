/*
 * Checks that PushbackTokenizer, built from an element-start token already read from an inner
 * tokenizer together with that element's declared prefixes and prefix map, replays that element
 * first. It then hands off to the inner tokenizer, which has already moved on. In these tests
 * state 2 is an element start and 4 is text content.
 */
package com.garnetor.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.garnetor.xml.Element2Tokenizer;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenizerException;
import org.junit.Test;

public class PushbackTokenizerTest {

    @Test
    public void replaysPushedBackTokenBeforeInnerOne() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element2Tokenizer inner = new Element2Tokenizer(f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<a xmlns='urn:a' xmlns:p='urn:p'><b>x</b></a>".getBytes("UTF-8"))).getDocumentElement());
        // Moves onto <a>. Its token, its newly declared prefixes and its prefix map are captured
        // before the inner tokenizer looks ahead.
        inner.next();
        Token token = new Token();
        inner.readToken(token);
        DeclaredPrefixesStack declared = new DeclaredPrefixesStack();
        inner.pushNewlyDeclaredPrefixes(declared);
        Map prefixes = inner.getCurrentPrefixMap();
        inner.next(); // look ahead to <b>

        PushbackTokenizer t = new PushbackTokenizer(inner, token, declared, prefixes);
        assertEquals(2, t.currentState());
        assertEquals("a", t.getLocalName());
        assertEquals("urn:p", t.parseQName("p:q").getNamespaceURI());
        // The stack starts with room for 1, yet both of <a>'s declarations (the default namespace
        // and p) must be recorded.
        DeclaredPrefixesStack copy = new DeclaredPrefixesStack(1);
        assertEquals(2, t.pushNewlyDeclaredPrefixes(copy));
        assertEquals(2, copy.used);
        // The replayed token is an element start, not content, so readContent throws.
        try {
            t.readContent();
            fail("content of a pushed-back element start");
        } catch (TokenizerException e) {
            // expected
        }

        assertEquals(2, t.next());
        assertEquals("b", t.getLocalName());
        assertEquals("urn:a", t.getNamespace());
        assertEquals(4, t.next());
        assertEquals("x", t.readContent());
    }
}
