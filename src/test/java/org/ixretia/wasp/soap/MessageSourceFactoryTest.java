/*
 * Feeds envelope bytes with a chosen Content-Type through MessageSourceFactory into a
 * WaspMessageFactory message. It checks the detected protocol, the SOAPAction, the body tokens,
 * the replies made by the message's own factory, and the header-present flag set in the message
 * context. It also checks rejection of other content types and of broken envelopes, and the firing
 * of auto-close listeners. The last test writes "httpget" messages and checks the URI tail built
 * from their body parameters.
 */
package org.ixretia.wasp.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.Namespaces;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;
import org.junit.Test;

public class MessageSourceFactoryTest {

    /**
     * An InputMessage over bytes, with one Content-Type and a SOAPAction.
     */
    static class BytesInputMessage extends InputMessage {
        private final ByteArrayInputStream in;
        private final String contentType;
        /**
         * Set by close(), so a test can see that closing the SOAP message reached the transport
         * input.
         */
        boolean closed;

        BytesInputMessage(String contentType, String content) throws IOException {
            this.contentType = contentType;
            in = new ByteArrayInputStream(content.getBytes("UTF-8"));
        }

        public int read() {
            return in.read();
        }

        public int getStatusCode() {
            return 200;
        }

        public String getStringHeader(String name) {
            // Header names match case-insensitively. SOAPAction is returned in quotes, and the
            // message is expected to report it as plain urn:act.
            return name.equalsIgnoreCase("Content-Type") ? contentType : name.equalsIgnoreCase("SOAPAction") ? "\"urn:act\"" : null;
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Wraps a fixed m:echo body, with one m:a child holding "1", in an envelope of the given
     * namespace, with an optional header placed before the body.
     */
    static String envelope(String ns, String header) {
        return "<e:Envelope xmlns:e='" + ns + "'>" + header + "<e:Body>\n <m:echo xmlns:m='urn:m'><m:a>1</m:a></m:echo></e:Body></e:Envelope>";
    }

    /**
     * The "soap11" factory is used even for SOAP 1.2 input. The first test expects "soap12" in
     * that case, so the protocol comes from the message source and not from this factory.
     */
    static WaspInternalSOAPMessage read(String contentType, String content, SOAPMessageContext mc) throws Exception {
        BytesInputMessage in = new BytesInputMessage(contentType, content);
        MessageSource ms = MessageSourceFactory.newInstance().getMessageSource(in, mc);
        return (WaspInternalSOAPMessage) WaspMessageFactory.newInstance("soap11").createMessage(ms);
    }

    @Test
    public void readsSoap11AndSoap12AndRepliesInTheSameProtocol() throws Exception {
        // Each row gives the request Content-Type, the envelope namespace, the expected protocol
        // name, and the Content-Type that the reply must carry.
        String[][] cases = {
            {"text/xml; charset=utf-8", Namespaces.SOAP11_ENV_NS, "soap11", "text/xml; charset=utf-8"},
            {"application/soap+xml; charset=utf-8", Namespaces.SOAP12_ENV_NS, "soap12", "application/soap+xml; charset=utf-8"}};
        for (int i = 0; i < cases.length; i++) {
            SOAPMessageContext mc = SOAPMessageContextFactory.newInstance();
            WaspInternalSOAPMessage msg = read(cases[i][0], envelope(cases[i][1], ""), mc);
            assertEquals(cases[i][2], msg.getXMLProtocol());
            assertEquals("urn:act", msg.getSOAPAction());
            assertFalse(msg.hasFault());
            assertFalse(mc.containsProperty("MessageSourceImpl.headerPresent"));

            Tokenizer t = msg.getBodyTokenzier();
            assertEquals(2, t.next());
            assertEquals("echo", t.getLocalName());
            assertEquals(2, t.next());
            assertEquals("a", t.getLocalName());
            assertEquals(4, t.next());
            assertEquals("1", t.readContent());
            assertEquals(3, t.next());
            assertEquals(3, t.next());
            assertEquals(1, t.next());

            // A reply created by the received message's factory keeps its protocol, envelope
            // namespace and Content-Type.
            WaspInternalSOAPMessage reply = (WaspInternalSOAPMessage) msg.getMessageFactory().createMessage();
            assertEquals(cases[i][2], reply.getXMLProtocol());
            reply.getSOAPBody().addBodyElement(new javax.xml.namespace.QName("urn:m", "echoResponse", "m"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            reply.writeTo(out);
            assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains(cases[i][1]));
            assertEquals(cases[i][3], reply.getMimeHeaders().getHeader("Content-Type")[0]);
            msg.release();
            // A second release of the same message is accepted without error.
            msg.release();
        }
    }

    @Test
    public void headerPresentOnlyWithAHeaderElement() throws Exception {
        // One context serves both reads. The header with only whitespace must leave the flag
        // unset, otherwise the second read would prove nothing.
        SOAPMessageContext mc = SOAPMessageContextFactory.newInstance();
        read("text/xml", envelope(Namespaces.SOAP11_ENV_NS, "<e:Header> </e:Header>"), mc);
        assertFalse(mc.containsProperty("MessageSourceImpl.headerPresent"));
        read("text/xml", envelope(Namespaces.SOAP11_ENV_NS, "<e:Header><h:x xmlns:h='urn:h'/></e:Header>"), mc);
        assertEquals(Boolean.TRUE, mc.getProperty("MessageSourceImpl.headerPresent"));
    }

    @Test
    public void rejectsOtherContentTypesAndBrokenEnvelopes() throws Exception {
        try {
            // A null message context is accepted. text/plain is rejected as an unsupported type
            // before any parsing.
            read("text/plain", "hello", null);
            fail();
        } catch (UnsupportedMessageTypeException expected) {
        }
        try {
            read("text/xml", "<e:Envelope xmlns:e='" + Namespaces.SOAP11_ENV_NS + "'><e:Body>", null);
            fail();
        } catch (SOAPException expected) {
        }
        try {
            // A SOAP 1.2 envelope sent as text/xml is rejected, because the Content-Type and the
            // namespace disagree.
            read("text/xml", envelope(Namespaces.SOAP12_ENV_NS, ""), null);
            fail();
        } catch (SOAPException expected) {
        }
    }

    @Test
    public void autoCloseListenerRunsOnceAndHttpGetWritesTheUriTail() throws Exception {
        BytesInputMessage in = new BytesInputMessage("text/xml", envelope(Namespaces.SOAP11_ENV_NS, ""));
        WaspInternalSOAPMessage msg = (WaspInternalSOAPMessage) WaspMessageFactory.newInstance("soap12")
                .createMessage(MessageSourceFactory.newInstance().getMessageSource(in, null));
        final int[] closes = {0};
        msg.setAutoClose(true, new AutoCloseListener() {
            public void close() {
                closes[0]++;
            }
        });
        // close followed by release must close the underlying input and run the listener exactly
        // once.
        msg.close();
        msg.release();
        assertTrue(in.closed);
        assertEquals(1, closes[0]);

        WaspMessageFactory get = WaspMessageFactory.newInstance("httpget");
        assertEquals("get", get.getTransportMethod());
        WaspInternalSOAPMessage req = (WaspInternalSOAPMessage) get.createMessage();
        req.getSOAPBody().addBodyElement(new javax.xml.namespace.QName("urn:m", "find", "m")).addChildElement("q").addTextNode("a b");
        req.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_LOCATION, "/find");
        req.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_ENCODING, WaspInternalSOAPMessage.URL_ENCODED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        req.writeTo(out);
        // With URL_ENCODED, each body parameter is appended as a query string, so q="a b" gives
        // "/find?q=a+b".
        assertEquals("/find?q=a+b", out.toString("UTF-8"));
        req.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_LOCATION, "/find/(q)");
        req.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_ENCODING, WaspInternalSOAPMessage.URL_REPLACEMENT);
        out.reset();
        req.writeTo(out);
        // With URL_REPLACEMENT, "(q)" in the location is replaced by the encoded value, so
        // "/find/(q)" gives "/find/a+b".
        assertEquals("/find/a+b", out.toString("UTF-8"));
    }
}
