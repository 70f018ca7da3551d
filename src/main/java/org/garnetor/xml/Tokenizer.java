package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pull reader of an XML stream. Each call of next() moves to the following token and returns
 * its state: 0 initial (before the first next), 1 end of document, 2 element start,
 * 3 element end, 4 content. currentState() returns the state again without moving.
 */
public interface Tokenizer {

    /**
     * Names of the states, indexed by the state byte.
     */
    static final String[] typeNames = {
        "INITIAL", "END_DOCUMENT", "START_ELEMENT", "END_ELEMENT", "CONTENT"
    };

    /**
     * Moves to the next token. After the end of the document every further call returns 1
     * again.
     *
     * @return the new state
     */
    byte next() throws TokenizerException, IOException;

    /**
     * @return the state of the current token, without moving
     */
    byte currentState();

    /**
     * @return local name of the element whose start or end is the current token
     */
    String getLocalName() throws TokenizerException;

    /**
     * @return namespace URI of the element whose start or end is the current token, "" for none
     */
    String getNamespace() throws TokenizerException;

    /**
     * @return the namespace bound to the prefix in the current scope, or null. The null or empty
     * prefix asks for the default namespace.
     */
    String getNamespaceForPrefix(String prefix);

    /**
     * Parses "{namespace}local" or "prefix:local", resolving the prefix in the current scope.
     */
    QName parseQName(String qname);

    /**
     * Reads the element at the current element start, with its whole subtree, into the given
     * empty document and returns it as the document's root element.
     */
    Element getDOMRepresentation(Document doc) throws TokenizerException;

    /**
     * @return text of the current content token (state 4 only)
     */
    String readContent() throws TokenizerException;

    /**
     * Fills the given token with the current state, name and attributes.
     */
    void readToken(Token token) throws TokenizerException, IOException;

    /**
     * @return true when the current content token holds only whitespace (state 4 only)
     */
    boolean whitespaceContent() throws TokenizerException;

    /**
     * @return a new map prefix -> namespace URI of the bindings in the current scope
     */
    Map getCurrentPrefixMap();

    /**
     * Puts the prefixes the current element declares into the stack, from index 0, and sets
     * its used count.
     *
     * @return the number of declarations
     */
    int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack);
}
