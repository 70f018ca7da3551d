/*
 * Uses MessageConvertor's tokenizer view of WASP SOAP messages together with
 * WSRoutingHeaderProcessor. For SOAP 1.1 and 1.2 it writes a routing path header, serializes the
 * message, parses the bytes back, and reads the header into a Path through a call context. A
 * second test reads a pretty-printed header as tokens and checks that duplicate headers are
 * refused.
 */
package org.ixretia.wasp.soap.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.Namespaces;
import com.garnetor.wasp.routing.Path;
import com.garnetor.wasp.routing.WSRoutingHeaderProcessor;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPHeaderElement;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.junit.Test;

public class MessageConvertorTest {

    /**
     * Name of the routing "path" header, in the processor's own namespace.
     */
    static final QName PATH = new QName(WSRoutingHeaderProcessor.ROUTING_HEADER_NS, "path");

    @Test
    public void routingHeaderWrittenByAddHeaderIsReadBackFromTheSentBytes() throws Exception {
        String[][] protocols = {{"soap11", Namespaces.SOAP11_ENV_NS, "text/xml"}, {"soap12", Namespaces.SOAP12_ENV_NS, "application/soap+xml"}};
        for (int i = 0; i < protocols.length; i++) {
            WaspMessageFactory factory = WaspMessageFactory.newInstance(protocols[i][0]);
            WaspSOAPMessage msg = (WaspSOAPMessage) factory.createMessage();
            Map data = new HashMap();
            data.put("async.routing.message.id", "uuid:1");
            data.put("async.routing.replyto_endpoint", "http://127.0.0.1:1/reply");
            // processOutput writes the path header into the message behind the view, taking the
            // message ID and the reply-to endpoint from data and the action "urn:act".
            new WSRoutingHeaderProcessor().processOutput(MessageConvertor.convertSOAPMessage(msg, false, false), null, "uuid:1", data, "urn:act");

            SOAPHeaderElement h = (SOAPHeaderElement) msg.getSOAPHeader().getChildElements(PATH).next();
            assertTrue(h.getMustUnderstand());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            msg.writeTo(out);

            MimeHeaders mime = new MimeHeaders();
            mime.addHeader("Content-Type", protocols[i][2]);
            WaspSOAPMessage in = (WaspSOAPMessage) factory.createMessage(mime, new ByteArrayInputStream(out.toByteArray()));
            Message view = MessageConvertor.convertSOAPMessage(in, true, false);
            // The parsed view reports mustUnderstand in the envelope namespace of whichever
            // protocol the message uses.
            assertEquals(new QName(protocols[i][1], "mustUnderstand"), view.getAttrQNameMustUnderstand());
            CurrentImpl.ThreadLocals tl = CurrentImpl.threadLocals();
            CallContextImpl cc = new CallContextImpl(new HashMap());
            // processInput reads the call context from the current thread, so one is installed
            // here and removed in finally, leaving the thread as the test found it.
            tl.callContext = cc;
            try {
                new WSRoutingHeaderProcessor().processInput(view);
            } finally {
                tl.callContext = null;
            }
            Path path = WSRoutingHeaderProcessor.getCurrentPath(cc.getContextData());
            assertEquals("uuid:1", path.id);
            assertEquals("urn:act", path.action);
            assertEquals("http://127.0.0.1:1/reply", path.rev.via[0].value);
            // processInput leaves the parsed Path in the context and removes the header from the
            // view.
            assertNull("processInput removes the header", view.getHeader(PATH));
        }
    }

    @Test
    public void prettyPrintedHeaderReadsWithoutWhitespaceAndDuplicatesAreRejected() throws Exception {
        String env = "<e:Envelope xmlns:e='" + Namespaces.SOAP11_ENV_NS + "' xmlns:r='" + WSRoutingHeaderProcessor.ROUTING_HEADER_NS + "'>\n"
                + " <e:Header>\n  <r:path>\n   <r:id>uuid:2</r:id>\n   <r:rev>\n    <r:via>urn:back</r:via>\n   </r:rev>\n  </r:path>\n </e:Header>\n"
                + " <e:Body/></e:Envelope>";
        MimeHeaders mime = new MimeHeaders();
        mime.addHeader("Content-Type", "text/xml");
        WaspSOAPMessage msg = (WaspSOAPMessage) WaspMessageFactory.newInstance("soap11").createMessage(mime, new ByteArrayInputStream(env.getBytes("UTF-8")));
        Message view = MessageConvertor.convertSOAPMessage(msg, false, false);

        // getHeader returns a tokenizer that already stands on the path element.
        Tokenizer t = view.getHeader(PATH);
        assertEquals(2, t.currentState());
        assertEquals("path", t.getLocalName());
        // The ten codes cover id, rev and via with their texts and the closing tokens, with no
        // entries for the indentation between elements.
        byte[] expected = {2, 4, 3, 2, 2, 4, 3, 3, 3, 1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("token " + i, expected[i], t.next());
        }
        assertNull(view.getHeader(new QName("urn:none", "x")));

        Tokenizer copy = view.getHeader(PATH);
        // Adding a copy of the header makes it appear twice, and getHeader then throws
        // MultipleHeadersException.
        view.addHeader(copy);
        try {
            view.getHeader(PATH);
            fail();
        } catch (MultipleHeadersException expectedException) {
        }
        assertNull(view.removeHeader(new QName("urn:none", "x")));
    }
}
