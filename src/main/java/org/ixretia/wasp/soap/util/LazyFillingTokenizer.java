package org.ixretia.wasp.soap.util;

import com.garnetor.xml.XmlWriter;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A tokenizer whose content comes from a Filler run on the first call of next. Until then wr is
 * null, so the delegating readers below throw NullPointerException if used earlier.
 */
public class LazyFillingTokenizer implements Tokenizer {

    /**
     * Inner instance that supplies the tokenizer API
     * including reading of the cached data.
     */
    XMLWriterReader wr;

    TokenWriter tokenWriter;

    Filler filler;

    /**
     * Set once and never reset, so next runs the filler at most once.
     */
    boolean filled;

    /**
     * Set only in writer mode. After the single end-element report, next keeps returning end
     * document.
     */
    boolean bodyEnd;

    /**
     * Filler interface
     * Implementation should fill given tokenwriter with the content.
     */
    public interface Filler {
        void fillTokenWriter (TokenWriter tokenWriter) throws IOException, TokenizerException;
    }

    /**
     * Creates the instance based on the filler implementation.
     * The filler is invoked lazily on the first call of next.
     */
    public LazyFillingTokenizer(Filler filler) {
        this.filler = filler;
        this.filled = false;
    }

    public String getLocalName() throws TokenizerException {
        return wr.getLocalName();
    }

    public String getNamespace() throws TokenizerException {
        return wr.getNamespace();
    }

    public String getNamespaceForPrefix(String prefix) {
        return wr.getNamespaceForPrefix(prefix);
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        return wr.getDOMRepresentation(doc);
    }

    public QName parseQName (String str) {
        return wr.parseQName(str);
    }

    public byte next() throws TokenizerException, IOException {
        if (!filled) {
            if (tokenWriter != null) {
                // refill mode
                filler.fillTokenWriter(tokenWriter);
                bodyEnd = true;
                filled = true;
                return 3; // end element
            } else {
                wr = new XMLWriterReader();
                // The filler's tokens are enclosed in one "padding" element. The first token read
                // back is that element's start, and its end precedes end of document.
                wr.enter("", "padding");
                filler.fillTokenWriter(wr);
                wr.leave();
                filled = true;
            }
        }
        if (bodyEnd) {
            return 1; // end document
        }

        return wr.next();
    }

    public byte currentState() {
        if (bodyEnd) {
            return 3; // end element
        }

        return wr.currentState();
    }

    public String readContent() throws TokenizerException {
        return wr.readContent();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        wr.readToken(token);
    }

    public boolean whitespaceContent() throws TokenizerException {
        return wr.whitespaceContent();
    }

    public Map getCurrentPrefixMap () {
        return wr.getCurrentPrefixMap();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack dps) {
        return wr.pushNewlyDeclaredPrefixes(dps);
    }

    /**
     * Sets the writer the filler writes directly into. Has effect only before
     * filling started. The next call of next then fills the supplied writer
     * and reports the end of the element instead of returning the data.
     */
    public void setWriter(TokenWriter tokenWriter) {
        // The call is ignored once filling has created wr or a writer is already set, so the mode
        // cannot change after it is chosen.
        if (wr == null && this.tokenWriter == null) {
            this.tokenWriter = tokenWriter;
        }
    }

    /**
     * The filler runs again on every call, independent of filled. Fillers must therefore tolerate
     * being called repeatedly.
     */
    public void writeTo(XmlWriter writer) throws TokenizerException, IOException {
        // enforce a fillTokenWriter call
        filler.fillTokenWriter(writer);
    }
}
