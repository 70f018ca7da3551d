package com.ixretia.wasp.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

/**
 * The reply to an HTTP-GET call as a SOAP 1.1 message: a plain XML document is wrapped into
 * the Body of an envelope (an envelope is passed on as it is), with content type text/xml. A
 * reply whose content type is not XML is passed on as it is, so it is refused as any other.
 */
public class GETInputMessageWrapper extends InputMessageWrapper
{
    /**
     * Matches an Envelope start tag with any prefix or none, after leading whitespace only, e.g.
     * "<soapenv:Envelope " or "<Envelope>"; the anchor keeps an Envelope deeper in the document
     * from counting.
     */
    private static final Pattern ENVELOPE = Pattern.compile("^\\s*<([\\w.-]+:)?Envelope[\\s>/]");
    private ByteArrayInputStream body;
    private int length;
    private boolean xml;

    public GETInputMessageWrapper(InputMessage reply) throws IOException
    {
        super(reply);
        String type = reply.getStringHeader("Content-Type");
        // Case-insensitive and by substring, so both "text/xml" and "application/soap+xml" count
        // as XML.
        xml = type != null && type.toLowerCase().indexOf("xml") >= 0;
        // The whole reply is buffered, both to rewrite it and to know its exact Content-Length.
        byte[] bytes = reply.readAllBytes();
        if (xml) {
            String text = new String(bytes, "UTF-8");
            // An XML declaration may not stand inside Body, so it is cut off before wrapping; the
            // first "?>" ends it.
            if (text.trim().startsWith("<?xml")) {
                text = text.substring(text.indexOf("?>") + 2);
            }
            if (!ENVELOPE.matcher(text).find()) {
                text = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" +
                    text.trim() + "</soapenv:Body></soapenv:Envelope>";
            }
            // Bytes are decoded and re-encoded as UTF-8, and length counts these bytes, not
            // characters.
            bytes = text.getBytes("UTF-8");
        }
        length = bytes.length;
        body = new ByteArrayInputStream(bytes);
    }

    public String getStringHeader(String name) throws IOException
    {
        if (xml && "Content-Type".equalsIgnoreCase(name)) {
            return "text/xml; charset=utf-8";
        }
        // Always the buffered length, since the body read here can differ from the reply's.
        if ("Content-Length".equalsIgnoreCase(name)) {
            return String.valueOf(length);
        }
        return wrapped.getStringHeader(name);
    }

    public int read() throws IOException
    {
        return body.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return body.read(b, off, len);
    }

    public int read(byte[] b) throws IOException
    {
        return body.read(b, 0, b.length);
    }

    public long skip(long n) throws IOException
    {
        return body.skip(n);
    }

    public int available() throws IOException
    {
        return body.available();
    }

    public boolean markSupported()
    {
        return false;
    }
}
