package org.garnetor.xml;

import java.io.IOException;

/**
 * Writer of nested XML elements. enter opens an element and leave closes the last open one;
 * attributes and namespace declarations go after enter and before the first child or content.
 * A namespace without a prefix in scope gets one declared on the element that uses it.
 * Misuse (leave with no open element, an attribute after content) throws
 * IllegalStateException.
 */
public interface TokenWriter {

    /**
     * Opens an element. An empty or null namespace means no namespace.
     */
    void enter(String namespaceURI, String localName) throws IOException;

    /**
     * Closes the last open element.
     */
    void leave() throws IOException;

    /**
     * Writes an attribute of the element just entered. A null or empty namespace means an
     * unqualified attribute.
     */
    void writeAttribute(String namespaceURI, String localName, String value) throws IOException;

    /**
     * Writes text content into the current element.
     */
    void writeContent(String content) throws IOException;

    /**
     * Declares the prefix for the namespace on the element just entered.
     */
    void declareNamespace(String prefix, String namespaceURI) throws IOException;

    /**
     * Returns the prefix bound to the namespace in the current scope. When there is none and
     * the element just entered can still take declarations, a new prefix is declared on it.
     *
     * @return the prefix, "" for the default namespace, or null when the namespace cannot be
     * bound any more
     */
    String getPrefixForNamespace(String namespaceURI);
}
