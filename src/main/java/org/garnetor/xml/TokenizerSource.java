package org.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;
import com.garnetor.xml.Element2Tokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TokenizerSource is DOMSource implementation that can be initialized with Tokenizer.
 * If underlying Tokenizer exists then its content is returned as DOM. After this DOM
 * becomes DOMSource content. Later calls of getNode() will return this DOM tree instead
 * of original tokenizer. If both DOM and Tokenizer are null the getNode() returns null.
 */
public class TokenizerSource extends DOMSource {

    /**
     * DocumentBuilder instances are pooled and shared by all TokenizerSource objects. Each
     * getNode() call borrows a builder for its own use and returns it afterwards.
     */
    private static ObjectPool documentBuilderPool = new ObjectPool(new Pool.Factory() {
        public Object getNewInstance() {
            // Factory failures are rethrown as RuntimeWrappedException. A misconfigured parser
            // factory therefore surfaces as an unchecked exception from documentBuilderPool.get().
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new RuntimeWrappedException(e);
            } catch (FactoryConfigurationError e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }, 11);
    /**
     * Null when the content is held only as a DOM node. getTokenizer() then rebuilds it from that
     * node.
     */
    Tokenizer tokenizer;

    public TokenizerSource() {

    }

    public TokenizerSource(Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /**
     * Note that this creates a tokenizer from the DOM node if no tokenizer is set.
     *
     * @return the Tokenizer
     */
    public Tokenizer getTokenizer() {
        // The tokenizer is created lazily from the DOM node. If neither a tokenizer nor a node is
        // set, this returns null.
        if (tokenizer == null) {
            Node node = getNode();
            if (node != null) {
                // The cast relies on setNode() accepting only Elements.
                setTokenizer(new Element2Tokenizer((Element) node));
            }
        }
        return tokenizer;
    }

    /**
     * Does not clear the DOM node. If a node is already set, getNode() keeps returning that node
     * rather than the new tokenizer's content.
     */
    public void setTokenizer(Tokenizer tokenizer) {

        this.tokenizer = tokenizer;
    }

    public void setNode(Node value) {
        // Only Elements (or null, which clears the source) are accepted, so the cast in
        // getTokenizer() holds for nodes set here. A rejected node is not stored.
        if (value != null && !(value instanceof Element)) {
            throw new UnsupportedOperationException("Tokenizer source can contain only Elements. Node parameter was:"
                    + value.getClass());
        }
        super.setNode(value);
        // Drops the old tokenizer so the next getTokenizer() call rebuilds it from the new element
        // rather than returning stale content.
        setTokenizer(null);
    }

    public Node getNode() {

        // A DOM tree that is already set or already built is returned as is, so the tokenizer is
        // converted at most once.
        Node node = super.getNode();
        if (node != null) {
            return node;
        }

        //there is no tokenizer available
        if (tokenizer == null) {
            return null;
        }

        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = (DocumentBuilder) documentBuilderPool.get();
            // The builder is needed only to create the empty owner Document. The tokenizer fills
            // it and returns the root Element.
            Element domRepresentation = tokenizer.getDOMRepresentation(documentBuilder.newDocument());

            // The tree is cached through super.setNode() rather than this.setNode(). That avoids
            // the Element check and keeps the tokenizer, so getTokenizer() still returns the
            // original one.
            super.setNode(domRepresentation);

            return domRepresentation;
        } catch (TokenizerException e) {
            throw new RuntimeWrappedException(e);
        } finally {
            // The builder goes back to the pool even when conversion throws. Without this, each
            // failure would leave a builder that is never released.
            if (documentBuilder != null) {
                documentBuilderPool.release(documentBuilder);
            }
        }
    }
}
