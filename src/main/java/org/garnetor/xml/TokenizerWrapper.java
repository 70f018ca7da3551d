package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tokenizer that passes every call to the wrapped tokenizer. Subclasses override next() to
 * change the token stream; all readers of the current token go through getCurrentState(), so
 * a subclass can bring the wrapped tokenizer into position first. next() itself never calls
 * getCurrentState().
 */
public class TokenizerWrapper implements Tokenizer {

    /**
     * The wrapped tokenizer as seen by the readers of the current token.
     */
    protected static class TokenizerState {

        /**
         * Final: the tokenizer the readers use stays fixed for the life of the state.
         */
        protected final Tokenizer tokenizer;

        protected TokenizerState(Tokenizer tokenizer) {
            this.tokenizer = tokenizer;
        }

        public Tokenizer getTokenizer() {
            return tokenizer;
        }
    }

    protected final Tokenizer wrapped;

    private final TokenizerState state;

    public TokenizerWrapper(Tokenizer wrapped) {
        // Rejected here, so every delegating call can rely on a wrapped tokenizer.
        if (wrapped == null) {
            throw new IllegalArgumentException("Wrapped tokenizer is null");
        }
        this.wrapped = wrapped;
        // The default state reads straight from the wrapped tokenizer.
        this.state = new TokenizerState(wrapped);
    }

    /**
     * @return the state the readers of the current token use
     */
    protected TokenizerState getCurrentState() {
        // Subclasses override this to point the readers at another tokenizer, or to move the
        // wrapped one into place first.
        return state;
    }

    public byte next() throws TokenizerException, IOException {
        // Goes to wrapped directly, not through getCurrentState, so overriding getCurrentState
        // never changes how the stream advances.
        return wrapped.next();
    }

    public byte currentState() {
        // This and the readers below all go through getCurrentState, so one override redirects
        // them together.
        return getCurrentState().tokenizer.currentState();
    }

    public String getLocalName() throws TokenizerException {
        return getCurrentState().tokenizer.getLocalName();
    }

    public String getNamespace() throws TokenizerException {
        return getCurrentState().tokenizer.getNamespace();
    }

    public String getNamespaceForPrefix(String prefix) {
        return getCurrentState().tokenizer.getNamespaceForPrefix(prefix);
    }

    public QName parseQName(String qname) {
        return getCurrentState().tokenizer.parseQName(qname);
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        return getCurrentState().tokenizer.getDOMRepresentation(doc);
    }

    public String readContent() throws TokenizerException {
        return getCurrentState().tokenizer.readContent();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        getCurrentState().tokenizer.readToken(token);
    }

    public boolean whitespaceContent() throws TokenizerException {
        return getCurrentState().tokenizer.whitespaceContent();
    }

    public Map getCurrentPrefixMap() {
        return getCurrentState().tokenizer.getCurrentPrefixMap();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        return getCurrentState().tokenizer.pushNewlyDeclaredPrefixes(stack);
    }
}
