/*
 * Checks how a MessageAttachmentSender adds attachments to an HTTP reply whose envelope has
 * already been written. Replier is installed as the server's ConnectionHandler. It fills the
 * CurrentImpl thread locals, writes the envelope to the OutputMessage, and runs the sender on its
 * own thread, which it joins. The sender's exception is copied into senderException so the test
 * thread can check it after reading the reply. Each test boots a fresh HTTP runtime through call,
 * and tearDown shuts it down.
 */
package com.garnetor.wasp.serialization.attachments;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.junit.After;
import org.junit.Test;

/**
 * Attachments sent after the envelope of an HTTP reply, as multipart/related parts.
 */
public class MessageAttachmentSenderTest
{
    /**
     * Written by the handler after the sender thread ends; null when the sender finished without
     * an exception.
     */
    private Exception senderException;

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    /** Writes body as the envelope, then the attachments from a sender on another thread. */
    class Replier implements ConnectionHandler
    {
        String body;
        MessageAttachment[] attachments;

        Replier(String body, MessageAttachment[] attachments)
        {
            this.body = body;
            this.attachments = attachments;
        }

        public void handle(Connection c) throws IOException
        {
            // The endpoint context and the call context are built over this same map, so both see
            // the same data.
            final Map endpointData = new HashMap();
            CurrentImpl.ThreadLocals tl = CurrentImpl.threadLocals();
            tl.serviceEndpointContext = new ServiceEndpointContext()
            {
                public Map getContextData()
                {
                    return endpointData;
                }
            };
            tl.callContext = new CallContextImpl(endpointData);
            tl.processingType = 2;
            OutputMessage out = c.getOutputMessage();
            out.setContentType("text/xml; charset=utf-8");
            out.write(body.getBytes("UTF-8"));
            MessageAttachmentSender sender = new MessageAttachmentSender(out);
            sender.addAttachments(attachments);
            Thread t = new Thread(sender);
            t.start();
            try
            {
                // Joining makes senderException reflect the finished run. An interrupt is ignored,
                // and then the field may hold a partial result.
                t.join();
            }
            catch (InterruptedException e)
            {
            }
            senderException = sender.exception;
        }
    }

    HttpURLConnection call(ConnectionHandler handler) throws Exception
    {
        int port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.http("server", port, "preload='true'")).setHandler(handler);
        // ICurrent is registered only when none is present, so booting a second time does not add
        // another.
        if (Context.getInstance(ICurrent.class) == null)
        {
            InitialReferencesRegistrar.addInitialReference(ICurrent.class.getName(), new CurrentImpl());
        }
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/x").openConnection();
    }

    /**
     * Each byte is cast to one char, which is correct only for single-byte text such as the ASCII
     * bodies used here.
     */
    static String read(InputStream in) throws IOException
    {
        StringBuffer s = new StringBuffer();
        for (int b; (b = in.read()) != -1;)
        {
            s.append((char) b);
        }
        return s.toString();
    }

    @Test
    public void attachmentsFollowTheEnvelopeAsParts() throws Exception
    {
        // The three attachments cover a stream with a content id, a null stream with only a
        // location, and an empty stream with no headers at all.
        HttpURLConnection c = call(new Replier("<env/>", new MessageAttachment[] {
            new MessageAttachment(new ByteArrayInputStream("PNG".getBytes("US-ASCII")), "image/png", "<pic>", null),
            new MessageAttachment(null, "text/plain", null, "urn:x"),
            new MessageAttachment(new ByteArrayInputStream(new byte[0]), null, null, null) }));
        String type = c.getContentType();
        String body = read(c.getInputStream());
        assertNull(senderException);
        assertTrue(type, type.startsWith("multipart/related; type=\"text/xml\"; boundary=\""));
        // The offset 10 skips the ten characters of boundary=", and length() - 1 drops the closing
        // quote. This works only when the header ends with that quote.
        String b = "--" + type.substring(type.indexOf("boundary=\"") + 10, type.length() - 1);
        // Every part is a delimiter line, its headers, a blank line, the content and a CRLF. A
        // missing content type becomes application/binary, a null stream gives empty content, and
        // the closing delimiter ends in "--".
        assertEquals(b + "\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n<env/>\r\n" +
            b + "\r\nContent-Type: image/png\r\nContent-Id: <pic>\r\n\r\nPNG\r\n" +
            b + "\r\nContent-Type: application/binary\r\nContent-Location: urn:x\r\n\r\n\r\n" +
            b + "\r\nContent-Type: application/binary\r\n\r\n\r\n" + b + "--\r\n", body);
        // The body is ASCII, so its char length equals the byte count in Content-Length.
        assertEquals(String.valueOf(body.length()), c.getHeaderField("Content-Length"));
    }

    @Test
    public void aReplyAlreadySentCannotBecomeMultipart() throws Exception
    {
        // The loop stops at 9005 characters, and "</env>" brings the envelope to 9011. At this
        // size the test expects the reply to stay plain text/xml and the sender to fail with an
        // IOException.
        StringBuffer big = new StringBuffer("<env>");
        while (big.length() < 9000)
        {
            big.append("0123456789");
        }
        HttpURLConnection c = call(new Replier(big.append("</env>").toString(), new MessageAttachment[] {
            new MessageAttachment(new ByteArrayInputStream(new byte[1]), null, "<a>", null) }));
        assertEquals("text/xml; charset=utf-8", c.getContentType());
        assertEquals(big.toString(), read(c.getInputStream()));
        assertTrue(senderException instanceof IOException);
    }
}
