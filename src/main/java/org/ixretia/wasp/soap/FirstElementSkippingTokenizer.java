package org.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;

/**
 * Tokenizer wrapper that skips the start and end tokens
 * of the first top level element.
 */
public class FirstElementSkippingTokenizer extends TokenizerWrapper {

    /**
     * Counts open elements including the skipped top-level one. 0 means that element has not been
     * entered yet or has already been closed.
     */
    private int depth = 0;

    public FirstElementSkippingTokenizer(Tokenizer wrapped) {
        super(wrapped);
    }

    public byte next() throws TokenizerException, IOException {
        byte nextValue = super.next();

        // The first start tag is the top element: it is counted, the wrapped tokenizer is moved
        // past it, and the token after it is handled below as the real next token (a child,
        // content, or the top element's own end when it is empty).
        if (nextValue == 2 && depth == 0) {
            // Skip top level element
            depth++;
            nextValue = super.next();
        }

        switch (nextValue) {
            case 2: // start element
                depth++;
                break;

            case 3: // end element
                depth--;
                // Back at depth 0, the top element's closing tag is consumed and the token after
                // it is returned instead.
                if (depth == 0) {
                    // Skip top level element
                    nextValue = super.next();
                }   
                break;
        }

        return nextValue;
    }

    protected TokenizerState getCurrentState() {
        try {
            // Reading state before the first next would expose the top element, so next is forced
            // once while depth is still 0.
            if (depth == 0) {
                // One need to be called for initialization.
                next();
            }
        } catch (TokenizerException e) {
            throw new RuntimeWrappedException(e);
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }

        return super.getCurrentState();
    }
}
