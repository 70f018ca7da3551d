/*
 * Reads SOAP-encoded values from a Tokenizer, one accessor at a time. readElementStart moves to
 * the next element start and keeps its token, which getType and isNil then inspect for xsi
 * attributes. readPrimitive or readQName consume that element's text through its end and clear the
 * kept token. Calls therefore go readElementStart, then optionally getType or isNil, then one
 * read; any of the last three fails when no element start is pending.
 */
package com.garnetor.xmlrpc.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Reader of SOAP encoding (http://schemas.xmlsoap.org/soap/encoding/): accessors with their
 * xsi:type and xsi:nil, simple values as text.
 */
public class SOAPEncodingTokenizer implements EncodingTokenizer
{
    private Tokenizer in;

    /**
     * The element start just read; type 0 when there is none.
     */
    private Token token = new Token();

    public void init(Configurable config)
    {
    }

    public void setTokenizer(Tokenizer in)
    {
        this.in = in;
        // Clearing drops any element start left over from an earlier tokenizer, so getType and
        // isNil fail until readElementStart succeeds.
        token.clear();
    }

    public QName readElementStart() throws MessageCreatingException
    {
        try {
            for (;;) {
                byte state = in.next();
                if (state == 2) {
                    in.readToken(token);
                    return new QName(token.uri == null ? "" : token.uri, token.localName);
                }
                // Any state other than an element start or text, such as the enclosing element's
                // end, ends the search with null and no pending element; whitespace text between
                // elements is skipped, and other text is an error.
                if (state != 4) {
                    token.clear();
                    return null;
                }
                if (!in.whitespaceContent()) {
                    throw new MessageCreatingException("Text where an element is expected: " + in.readContent().trim());
                }
            }
        } catch (TokenizerException e) {
            throw new MessageCreatingException("Cannot read the message: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot read the message: " + e.getMessage(), e);
        }
    }

    public QName getType() throws MessageCreatingException
    {
        String type = attribute("type");
        return type == null ? null : in.parseQName(type.trim());
    }

    public boolean isNil() throws MessageCreatingException
    {
        String nil = attribute("nil");
        // Only "true" or "1" after trimming count as nil, so "false", "0" or a missing attribute
        // all give false.
        return nil != null && (nil.trim().equals("true") || nil.trim().equals("1"));
    }

    public String readPrimitive() throws MessageCreatingException
    {
        return (String) read(false);
    }

    public QName readQName() throws MessageCreatingException
    {
        return (QName) read(true);
    }

    /**
     * Reads the text up to the end of the element just started; a QName is resolved at the end
     * token, while the element's prefixes are still in scope.
     */
    private Object read(boolean qname) throws MessageCreatingException
    {
        // The name and nil flag are taken before the token is cleared, because clearing leaves no
        // element start to ask.
        QName name = element();
        boolean nil = isNil();
        token.clear();
        try {
            StringBuffer sb = new StringBuffer();
            for (byte state = in.next(); state != 3; state = in.next()) {
                if (state != 4) {
                    throw new MessageCreatingException("Element " + name + " does not hold a simple value");
                }
                sb.append(in.readContent());
            }
            // The text is consumed even when nil, so the tokenizer moves past the element's end
            // either way; nil wins over any text found.
            if (nil) {
                return null;
            }
            // Primitive text is returned untrimmed with its whitespace kept; QName text is trimmed
            // first.
            return qname ? in.parseQName(sb.toString().trim()) : sb.toString();
        } catch (TokenizerException e) {
            throw new MessageCreatingException("Cannot read " + name + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot read " + name + ": " + e.getMessage(), e);
        }
    }

    private QName element() throws MessageCreatingException
    {
        if (token.type != 2) {
            throw new MessageCreatingException("No element start to read");
        }
        return new QName(token.uri == null ? "" : token.uri, token.localName);
    }

    private String attribute(String localName) throws MessageCreatingException
    {
        element();
        // Only the first attEnd entries of attArr are valid. The first attribute with the XSI
        // namespace and the requested local name wins, and same-named attributes of other
        // namespaces are ignored.
        for (int i = 0; i < token.attEnd; i++) {
            if (SOAPEncodingTokenWriter.XSI.equals(token.attArr[i].uri) && localName.equals(token.attArr[i].localName)) {
                return token.attArr[i].value;
            }
        }
        return null;
    }
}
