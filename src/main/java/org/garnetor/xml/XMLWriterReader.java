/*
 * Collects the written tokens as text and turns them into a reader only on demand. The writer
 * methods pass straight to the XmlWriter. The reader methods that can fail call reader(), which
 * parses the buffer once and keeps the result. currentState, getNamespaceForPrefix,
 * getCurrentPrefixMap and pushNewlyDeclaredPrefixes answer with initial-state defaults until
 * another call has caused the parse. Tokens written after that parse are never seen by the reader.
 */
package org.garnetor.xml;

import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TokenWriter whose written tokens are then read back as a Tokenizer. The tokens are written as
 * XML text by an XmlWriter (namespaces declared as it declares them); the first read parses
 * that text and reads the element through an Element2Tokenizer, so reading starts once the
 * written elements are all left.
 */
public class XMLWriterReader implements TokenWriter, Tokenizer {

    /**
     * Holds the XML text of everything written; it is read when the reader is first needed.
     */
    private StringWriter buffer = new StringWriter();
    private XmlWriter writer = new XmlWriter(buffer);
    /**
     * Stays null until reader() parses the buffer successfully; the methods that must not throw
     * test it instead of calling reader().
     */
    private Tokenizer reader;

    public XMLWriterReader() {
    }

    public void enter(String namespaceURI, String localName) throws IOException {
        writer.enter(namespaceURI, localName);
    }

    public void leave() throws IOException {
        writer.leave();
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws IOException {
        writer.writeAttribute(namespaceURI, localName, value);
    }

    public void writeContent(String content) throws IOException {
        writer.writeContent(content);
    }

    public void declareNamespace(String prefix, String namespaceURI) throws IOException {
        writer.declareNamespace(prefix, namespaceURI);
    }

    public String getPrefixForNamespace(String namespaceURI) {
        return writer.getPrefixForNamespace(namespaceURI);
    }

    /**
     * The reader over what was written; the text is parsed on the first call.
     */
    private Tokenizer reader() throws TokenizerException {
        if (reader == null) {
            try {
                // Flushes so that any text the XmlWriter still holds reaches the buffer before it
                // is read.
                writer.flush();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Makes the parsed elements carry their namespace URIs, not just prefixed names.
                factory.setNamespaceAware(true);
                // The text is encoded as UTF-8 and parsed as bytes; an element still open, or no
                // element at all, makes the parse fail.
                Document doc = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")));
                reader = new Element2Tokenizer(doc.getDocumentElement());
            } catch (Exception e) {
                // Any failure, of configuration or parsing, becomes a TokenizerException; reader
                // stays null, so the next call tries the parse again.
                throw new TokenizerException("The written tokens are not a whole element: " + e);
            }
        }
        return reader;
    }

    public byte next() throws TokenizerException, IOException {
        return reader().next();
    }

    public byte currentState() {
        // Before the parse this reports 0, the initial state, without forcing a parse.
        return reader == null ? 0 : reader.currentState();
    }

    public String getLocalName() throws TokenizerException {
        return reader().getLocalName();
    }

    public String getNamespace() throws TokenizerException {
        return reader().getNamespace();
    }

    public String getNamespaceForPrefix(String prefix) {
        return reader == null ? null : reader.getNamespaceForPrefix(prefix);
    }

    public QName parseQName(String qname) {
        try {
            return reader().parseQName(qname);
        } catch (TokenizerException e) {
            // parseQName declares no checked exception, so a failed parse is rethrown unchecked.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        return reader().getDOMRepresentation(doc);
    }

    public String readContent() throws TokenizerException {
        return reader().readContent();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        reader().readToken(token);
    }

    public boolean whitespaceContent() throws TokenizerException {
        return reader().whitespaceContent();
    }

    public Map getCurrentPrefixMap() {
        return reader == null ? new HashMap() : reader.getCurrentPrefixMap();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        return reader == null ? 0 : reader.pushNewlyDeclaredPrefixes(stack);
    }
}
