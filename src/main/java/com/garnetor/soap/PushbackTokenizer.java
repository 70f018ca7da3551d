/*
 * Wraps a Tokenizer so that one token already read can be presented again as the current token.
 * While lastReadToken is set, queries are answered from that token and from the prefix map and
 * declared-prefix stack given at construction. The first next() clears it and returns the inner
 * tokenizer's current state without advancing it; from then on every call goes straight to the
 * inner tokenizer. While a token is pending, content reads and DOM conversion are refused.
 */
package com.garnetor.soap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class adds one more token in front of Tokenizer, aka pushback feature.
 */
public class PushbackTokenizer implements Tokenizer {

    Tokenizer innerTokenizer;
    /**
     * Non-null means a pushed-back token is current; next() sets this to null.
     */
    Token lastReadToken;
    /**
     * Namespace declarations belonging to the pushed-back token, which pushNewlyDeclaredPrefixes
     * copies out.
     */
    DeclaredPrefixesStack newlyDeclaredNamespaces;
    /**
     * Prefix bindings in scope at the pushed-back token; getCurrentPrefixMap casts it to HashMap
     * in order to clone it.
     */
    Map prefixToNamespaceMap;

    public PushbackTokenizer(Tokenizer innerTokenizer, Token lastReadToken, DeclaredPrefixesStack newlyDeclaredNamespaces, Map prefixToNamespaceMap) {
        this.innerTokenizer = innerTokenizer;
        this.lastReadToken = lastReadToken;
        this.newlyDeclaredNamespaces = newlyDeclaredNamespaces;
        this.prefixToNamespaceMap = prefixToNamespaceMap;
    }

    public String getLocalName() throws TokenizerException {
        if (lastReadToken != null)
            return lastReadToken.getLocalName();
        else return innerTokenizer.getLocalName();
    }

    public String getNamespace() throws TokenizerException {
        if (lastReadToken != null)
            return lastReadToken.getNamespace();
        else
            return innerTokenizer.getNamespace();
    }

    public String getNamespaceForPrefix(String prefix) {
        // While a token is pending, only the saved map is consulted; afterwards the inner
        // tokenizer is asked first and the saved map answers only for prefixes it cannot resolve.
        if (lastReadToken != null) return (String)prefixToNamespaceMap.get(prefix);
        String namespace = innerTokenizer.getNamespaceForPrefix(prefix);
        if (namespace == null) return (String)prefixToNamespaceMap.get(prefix);
        else return namespace;
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        if (lastReadToken != null)
            throw new UnsupportedOperationException("todo");
        else
            return innerTokenizer.getDOMRepresentation(doc);
    }

    public QName parseQName(String qName) {
        if (lastReadToken != null) {
            // The "{uri}local" form is parsed directly by QName.valueOf; an empty string throws
            // StringIndexOutOfBoundsException here.
            if (qName.charAt(0) == '{') {
                return QName.valueOf(qName);
            } else {
                // For "soap:Body", colonIndex is 4, giving prefix "soap" and local name "Body";
                // for "Body", colonIndex is -1, so the whole string is the local name and the
                // prefix stays null; for ":x", colonIndex is 0, giving a null prefix and local
                // name "x".
                int colonIndex = qName.indexOf(':');
                String prefix = null;
                String localName = qName.substring(colonIndex+1);
                if (colonIndex > 0) prefix = qName.substring(0, colonIndex);

                return new QName(getNamespaceForPrefix(prefix), localName);
            }
        } else {
            return innerTokenizer.parseQName(qName);
        }
    }

    public byte next() throws TokenizerException, IOException {
        // Consumes the pushed-back token without moving the inner tokenizer, so whatever state the
        // inner tokenizer is already on becomes current.
        if (lastReadToken != null) {
            lastReadToken = null;
            return innerTokenizer.currentState();
        } else {
            return innerTokenizer.next();
        }
    }

    public byte currentState() {
        if (lastReadToken != null)
            return lastReadToken.type;
        else return innerTokenizer.currentState();
    }

    public String readContent() throws TokenizerException {
        if (lastReadToken != null)
            throw new TokenizerException("Illegal state");
        return innerTokenizer.readContent();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        // Copies the pushed-back token's fields into the caller's token.
        if (lastReadToken != null)
            lastReadToken.writeTo(token);
        else innerTokenizer.readToken(token);
    }

    public boolean whitespaceContent() throws TokenizerException {
        if (lastReadToken != null)
            throw new TokenizerException("Illegal state");
        else return innerTokenizer.whitespaceContent();
    }

    public Map getCurrentPrefixMap() {
        // A clone is returned, so callers cannot change the saved bindings.
        if (lastReadToken != null)
            return (Map)((HashMap)prefixToNamespaceMap).clone();
        else
            return innerTokenizer.getCurrentPrefixMap();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        if (lastReadToken != null) {
            // The used entries of the three parallel arrays are copied into the start of the
            // caller's stack after enlarging it; used is set even when it is zero, which clears
            // the caller's stack, and the same count is returned.
            if (newlyDeclaredNamespaces.used > 0) {
                prefixes.enlarge(newlyDeclaredNamespaces.used);
                System.arraycopy(newlyDeclaredNamespaces.prefixes, 0, prefixes.prefixes, 0,
                                  newlyDeclaredNamespaces.used);
                System.arraycopy(newlyDeclaredNamespaces.prefixValues, 0, prefixes.prefixValues, 0,
                                  newlyDeclaredNamespaces.used);
                System.arraycopy(newlyDeclaredNamespaces.previousPrefixValues, 0,
                                  prefixes.previousPrefixValues, 0,
                                  newlyDeclaredNamespaces.used);
            }
            prefixes.used = newlyDeclaredNamespaces.used;
            return newlyDeclaredNamespaces.used;
        } else
            return innerTokenizer.pushNewlyDeclaredPrefixes(prefixes);
    }
}
