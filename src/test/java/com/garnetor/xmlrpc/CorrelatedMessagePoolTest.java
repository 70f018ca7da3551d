/*
 * Boots the runtime with an HTTP server on a free port and publishes AsyncRespReceiverXMLService
 * at /receiver, backed by the static pool. The test sends a SOAP message from a separate thread,
 * with routing ids in the client's call context. It then takes the message from the pool by its
 * relatesTo id, checks that the caller is still blocked, replies, and checks the caller's result.
 */
package com.garnetor.xmlrpc;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.server.AsyncRespReceiverXMLService;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AsyncRespReceiverXMLService hands a received message to the pool under the routing path's
 * relatesTo; the caller's connection waits until the taker has replied.
 */
public class CorrelatedMessagePoolTest
{
    static String url;
    /**
     * Shared by the published service and the test thread, which takes and replies through it.
     */
    static CorrelatedMessagePool pool = new CorrelatedMessagePool();

    @BeforeClass
    public static void start() throws Exception
    {
        int port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", port, "preload='true'"));
        Registry.publish(ServiceEndpoint.create("/receiver", new AsyncRespReceiverXMLService(pool)));
        url = "http://127.0.0.1:" + port + "/receiver";
    }

    @AfterClass
    public static void stop()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void takerRepliesToTheWaitingConnection() throws Exception
    {
        final ServiceClient client = ServiceClient.create();
        client.setServiceURL(url);
        client.getCallContext().getContextData().put("async.routing.message.id", "uuid:reply-1");
        client.getCallContext().getContextData().put("async.routing.relatesto_message.id", "uuid:request-1");
        final SOAPMessage[] reply = new SOAPMessage[1];
        Thread caller = new Thread() {
            public void run()
            {
                try {
                    SOAPMessage m = WaspMessageFactory.newInstance("soap11").createMessage();
                    m.getSOAPBody().addChildElement("result", "m", "urn:m").addTextNode("42");
                    reply[0] = XMLInvocationHelper.call(m, client, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        caller.start();

        // An id with no message gives null after waiting up to 300. The wait also gives the caller
        // time to deliver its message.
        assertNull("another correlation id", pool.takeMessage("uuid:request-2", 300));
        CorrelatedMessagePool.Entry entry = pool.takeMessage("uuid:request-1", 10000);
        assertNotNull(entry);
        assertNotNull(entry.message);
        // join(500) returns on timeout. The caller must still be alive, because its connection is
        // held until reply is called.
        caller.join(500);
        assertTrue("the caller waits for the taker", caller.isAlive());
        // Replying with the taken entry releases the caller's waiting connection.
        pool.reply(entry);
        caller.join(10000);
        // The entry's message was not changed, and the caller is expected to receive a body whose
        // text is the 42 it sent.
        assertEquals("42", reply[0].getSOAPBody().getTextContent());
    }
}
