/*
 * Tests WSRoutingHeaderProcessor against a Message backed by DOM. Reading a path header stores a
 * Path and reply data in the current call context and removes the header. A
 * RoutingCreatingTokenizer writes a Path as a header that reads back the same. The Before and
 * After methods install and clear the per-thread call context that processInput writes into.
 * DomMessage turns tokenizer events into DOM nodes under the SOAP Header, and it serves existing
 * headers as tokenizers over their elements.
 */
package com.garnetor.wasp.routing;

import static org.junit.Assert.*;

import com.garnetor.xml.Element2Tokenizer;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The WS-Routing path header read from and written to a message.
 */
public class WSRoutingHeaderProcessorTest
{
    static final String RP = WSRoutingHeaderProcessor.ROUTING_HEADER_NS;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** A Message over the SOAP Header element of a DOM envelope. */
    static class DomMessage implements Message
    {
        /**
         * The S:Header element. Every header lookup and removal searches under it.
         */
        Element header;

        DomMessage(String headerContent) throws Exception
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<S:Envelope xmlns:S='" + ENV + "'><S:Header>" + headerContent + "</S:Header><S:Body/></S:Envelope>")));
            // The envelope text has nothing before S:Header, so its first child is that element.
            header = (Element) d.getDocumentElement().getFirstChild();
        }

        /**
         * Consumes events until state 1. State 2 creates an element and descends into it, 4
         * appends the text, and 3 climbs back to the parent, so parent follows the depth. Elements
         * always get the "r:" prefix; attributes in the routing namespace get "r:" and all others
         * get "S:".
         */
        public void addHeader(Tokenizer t) throws IOException, TokenizerException
        {
            Node parent = header;
            Token token = new Token();
            for (byte s = t.currentState(); s != 1; s = t.next()) {
                t.readToken(token);
                if (s == 2) {
                    Element e = header.getOwnerDocument().createElementNS(token.uri, "r:" + token.localName);
                    for (int i = 0; i < token.attEnd; i++) {
                        Attribute a = token.attArr[i];
                        e.setAttributeNS(a.uri, (RP.equals(a.uri) ? "r:" : "S:") + a.localName, a.value);
                    }
                    parent = parent.appendChild(e);
                } else if (s == 4) {
                    parent.appendChild(header.getOwnerDocument().createTextNode(t.readContent()));
                } else if (s == 3) {
                    parent = parent.getParentNode();
                }
            }
        }

        public Tokenizer getHeader(QName name) throws MultipleHeadersException
        {
            // Matches by namespace and local name at any depth under the header. More than one
            // match throws and none gives null.
            NodeList l = header.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart());
            if (l.getLength() > 1)
                throw new MultipleHeadersException(name.toString());
            if (l.getLength() == 0)
                return null;
            // next moves the tokenizer onto the header's start tag before it is returned. Checked
            // exceptions are wrapped because this method declares only MultipleHeadersException.
            Tokenizer t = new Element2Tokenizer((Element) l.item(0));
            try {
                t.next();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return t;
        }

        public Tokenizer removeHeader(QName name)
        {
            NodeList l = header.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart());
            // Removes the first match and returns null rather than a tokenizer over it.
            if (l.getLength() > 0)
                header.removeChild(l.item(0));
            return null;
        }

        public QName getAttrQNameMustUnderstand()
        {
            return new QName(ENV, "mustUnderstand");
        }
    }

    @Before
    public void callContext()
    {
        // processInput stores the reply data in this context, reached through CurrentImpl's thread
        // locals.
        CurrentImpl.threadLocals().callContext = new CallContextImpl(null);
    }

    @After
    public void noCallContext()
    {
        CurrentImpl.threadLocals().callContext = null;
    }

    @Test
    public void readsAPrettyPrintedPath() throws Exception
    {
        // Whitespace text between the elements shows the reader skips it. mustUnderstand uses the
        // S prefix bound on the envelope.
        DomMessage m = new DomMessage("\n  <r:path xmlns:r='" + RP + "' S:mustUnderstand='1'>\n" +
            "    <r:action>urn:act</r:action>\n    <r:to>http://127.0.0.1/to</r:to>\n" +
            "    <r:rev>\n      <r:via>http://127.0.0.1:1/back</r:via>\n" +
            "      <r:via>http://127.0.0.1:2/back</r:via>\n    </r:rev>\n    <r:id>uuid:1</r:id>\n  </r:path>\n");
        new WSRoutingHeaderProcessor().processInput(m);

        Path p = WSRoutingHeaderProcessor.getCurrentPath();
        assertEquals("urn:act", p.action);
        assertEquals("http://127.0.0.1/to", p.to);
        assertEquals("uuid:1", p.id);
        assertEquals(2, p.rev.via.length);
        assertEquals("http://127.0.0.1:2/back", p.rev.via[1].value);
        Map data = CurrentImpl.threadLocals().callContext.getContextData();
        // The first rev via becomes the reply-to endpoint, and the path id becomes the relates-to
        // id.
        assertEquals("http://127.0.0.1:1/back", data.get("async.routing.replyto_endpoint.recv"));
        assertEquals("uuid:1", data.get("async.routing.relatesto_message.id"));
        // The header was removed while being processed.
        assertNull(m.getHeader(new QName(RP, "path")));
    }

    @Test
    public void writesTheRevViasOfThePathAndReadsThemBack() throws Exception
    {
        // relatesTo is set and fwd has no vias, so the header carries the rev vias.
        Path p = new Path();
        p.id = "uuid:2";
        p.relatesTo = "uuid:1";
        p.fwd = new Path.Vias();
        p.rev = new Path.Vias();
        p.rev.via = new Path.Via[] {new Path.Via(), new Path.Via()};
        p.rev.via[0].value = "http://127.0.0.1:1/a";
        p.rev.via[0].vid = "v1";
        p.rev.via[1].value = "http://127.0.0.1:1/b";
        DomMessage m = new DomMessage("");
        WSRoutingHeaderProcessor hp = new WSRoutingHeaderProcessor();
        // RoutingCreatingTokenizer is an inner class, so it is created through hp.
        m.addHeader(hp.new RoutingCreatingTokenizer(p, m));

        Element path = (Element) m.header.getFirstChild();
        assertEquals("1", path.getAttributeNS(ENV, "mustUnderstand"));
        NodeList vias = path.getElementsByTagNameNS(RP, "via");
        assertEquals(2, vias.getLength());
        assertEquals("v1", ((Element) vias.item(0)).getAttributeNS(RP, "vid"));
        // The second via has no vid, so the written element has no vid attribute.
        assertFalse(((Element) vias.item(1)).hasAttributeNS(RP, "vid"));

        // The same processor reads back the header it just wrote.
        hp.processInput(m);
        Path read = WSRoutingHeaderProcessor.getCurrentPath();
        assertEquals("uuid:2", read.id);
        assertEquals("uuid:1", read.relatesTo);
        assertEquals("http://127.0.0.1:1/b", read.rev.via[1].value);
    }
}
