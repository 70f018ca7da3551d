/*
 * Checks that LazyFillingTokenizer calls its Filler only on the first read and never during
 * construction, and that the filler is called once in all. It also checks that the written element
 * is returned inside an outer "padding" element, and that a TokenizerException thrown by the
 * filler reaches the caller of next with its message.
 */
package org.ixretia.wasp.soap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.TokenizerException;
import org.junit.Test;

public class LazyFillingTokenizerTest {

    /**
     * Writes one urn:x "item" element with attribute n="1" and text "v", and counts how many times
     * it is asked to do so.
     */
    static class CountingFiller implements LazyFillingTokenizer.Filler {
        int calls;

        public void fillTokenWriter(TokenWriter w) throws IOException {
            calls++;
            w.enter("urn:x", "item");
            w.writeAttribute(null, "n", "1");
            w.writeContent("v");
            w.leave();
        }
    }

    @Test
    public void fillsItselfOnFirstRead() throws Exception {
        CountingFiller filler = new CountingFiller();
        LazyFillingTokenizer t = new LazyFillingTokenizer(filler);
        // Construction alone does not call the filler.
        assertEquals(0, filler.calls);

        assertEquals(2, t.next());
        // The first token is an outer "padding" element and not the filler's item. The closing
        // token of "padding" comes back before the final code.
        assertEquals("padding", t.getLocalName());
        assertEquals(1, filler.calls);
        assertEquals(2, t.next());
        assertEquals("urn:x", t.getNamespace());
        assertEquals(4, t.next());
        assertEquals("v", t.readContent());
        assertEquals(3, t.next());
        assertEquals(3, t.next());
        assertEquals("padding", t.getLocalName());
        assertEquals(1, t.next());
        // Reading to the end does not call the filler again.
        assertEquals(1, filler.calls);
    }

    @Test
    public void fillerFailureReachesTheReader() throws Exception {
        LazyFillingTokenizer t = new LazyFillingTokenizer(new LazyFillingTokenizer.Filler() {
            public void fillTokenWriter(TokenWriter w) throws TokenizerException {
                throw new TokenizerException("no content");
            }
        });
        // The filler's exception comes out of the first next call unchanged, with its own message.
        try {
            t.next();
            fail("filler failure swallowed");
        } catch (TokenizerException e) {
            assertEquals("no content", e.getMessage());
        }
    }
}
