/*
 * Writes SOAP-encoded values as XML through a TokenWriter, which must be set before any write.
 * Every accessor opens its element through start, which adds the xsi:type, position and id
 * attributes as requested. A structure stays open until writeStructureEnd, while primitives and
 * QNames are closed within the same call. IOExceptions from the writer are rethrown as
 * MessageCreatingException with the cause attached.
 */
package com.garnetor.xmlrpc.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Writer of SOAP encoding (http://schemas.xmlsoap.org/soap/encoding/): xsi:type on typed
 * accessors, xsi:nil="true" for null, SOAP-ENC:position for array items, id for multi-reference
 * values.
 */
public class SOAPEncodingTokenWriter implements EncodingTokenWriter
{
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
     * Null until setTokenWriter is called, so writing before then throws NullPointerException.
     */
    private TokenWriter out;

    public void init(Configurable config)
    {
    }

    public void setTokenWriter(TokenWriter out)
    {
        this.out = out;
    }

    /**
     * Opens the structure's element only; each call must be matched by one writeStructureEnd,
     * which closes whichever element is innermost.
     */
    public void writeStructureStart(QName name, QName type, int[] arrayPos, String id)
        throws MessageCreatingException
    {
        try {
            start(name, type, arrayPos, id);
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot write " + name + ": " + e.getMessage(), e);
        }
    }

    public void writeStructureEnd() throws MessageCreatingException
    {
        try {
            out.leave();
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot write a structure end: " + e.getMessage(), e);
        }
    }

    public void writePrimitive(QName name, QName type, String value, int[] arrayPos, String id)
        throws MessageCreatingException
    {
        try {
            start(name, type, arrayPos, id);
            // Null and empty differ: null gives an element with xsi:nil="true" and no content,
            // while an empty string gives an empty element without the nil flag.
            if (value == null) {
                out.writeAttribute(XSI, "nil", "true");
            } else if (value.length() > 0) {
                out.writeContent(value);
            }
            out.leave();
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot write " + name + ": " + e.getMessage(), e);
        }
    }

    public void writeQName(QName name, QName type, QName value, int[] arrayPos, String id)
        throws MessageCreatingException
    {
        try {
            start(name, type, arrayPos, id);
            if (value == null) {
                out.writeAttribute(XSI, "nil", "true");
            } else {
                out.writeContent(text(value));
            }
            out.leave();
        } catch (IOException e) {
            throw new MessageCreatingException("Cannot write " + name + ": " + e.getMessage(), e);
        }
    }

    private void start(QName name, QName type, int[] arrayPos, String id) throws IOException
    {
        out.enter(name.getNamespaceURI(), name.getLocalPart());
        if (type != null) {
            out.writeAttribute(XSI, "type", text(type));
        }
        // The position lists each index comma-separated inside brackets; for example {2, 0} gives
        // "[2,0]", and an empty array gives "[]".
        if (arrayPos != null) {
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < arrayPos.length; i++) {
                sb.append(i == 0 ? "" : ",").append(arrayPos[i]);
            }
            out.writeAttribute(SOAP_ENC, "position", sb.append(']').toString());
        }
        if (id != null) {
            out.writeAttribute(null, "id", id);
        }
    }

    /**
     * prefix:local, the prefix bound (and if need be declared) on the element just entered.
     */
    private String text(QName q)
    {
        String ns = q.getNamespaceURI();
        // A QName without a namespace gets no prefix, and a null or empty prefix leaves the local
        // part alone; for example, item in a namespace bound to ns1 gives "ns1:item".
        String prefix = (ns == null || ns.length() == 0) ? "" : out.getPrefixForNamespace(ns);
        return (prefix == null || prefix.length() == 0) ? q.getLocalPart() : prefix + ":" + q.getLocalPart();
    }
}
