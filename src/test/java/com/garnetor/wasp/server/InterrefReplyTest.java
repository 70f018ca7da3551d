/*
 * Publishes a Shop object at /shop and checks how its Java-mapped replies carry service objects
 * and attachments. start boots a runtime whose configuration maps Counter and Broken to services
 * and CounterPort to a port type, loads the counter and broken WSDLs, and stores the server's port
 * in PublishTest.port. Each operation is posted as an empty SOAP 1.1 element in urn:shop.
 * reference reduces an InterfaceReference result to a comparable string of service, wsdl, port
 * type and instanceID.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.wsdl.WSDLRepositoryImplTest;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;

import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java-mapped replies holding a service object (sent as an interface reference) or a
 * MessageAttachment (sent as a MIME part after the envelope).
 */
public class InterrefReplyTest
{
    /**
     * Namespace of the child elements of an InterfaceReference result.
     */
    static final String IREF = "http://garnetor.com/interface";
    static ServiceEndpoint se;

    public static class Counter
    {
        public int next()
        {
            return 1;
        }
    }

    public interface CounterPort
    {
        public int next();
    }

    public static class Unmapped
    {
    }

    public static class Broken
    {
    }

    public static class Shop
    {
        /**
         * getCounter always returns this one instance, so its reference stays the same between
         * calls, while newCounter returns a different object each time.
         */
        Counter counter = new Counter();
        /**
         * Set in start to a client proxy for the counter WSDL.
         */
        CounterPort remote;

        public Counter getCounter()
        {
            return counter;
        }

        public Counter newCounter()
        {
            return new Counter();
        }

        public CounterPort getRemote()
        {
            return remote;
        }

        public Unmapped getUnmapped()
        {
            return new Unmapped();
        }

        public Broken getBroken()
        {
            return new Broken();
        }

        public MessageAttachment getPicture()
        {
            // The content id "<pic1>" shows up in the envelope as cid:pic1.
            return new MessageAttachment(new ByteArrayInputStream("PNG bytes".getBytes()), "image/png", "<pic1>", null);
        }

        public MessageAttachment getBlank()
        {
            return new MessageAttachment(null, null, null, null);
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        PublishTest.port = RuntimeFixture.freePort();
        // Counter maps to {urn:counter}CounterService and Broken to {urn:broken}BrokenService,
        // while CounterPort is mapped as an interface to the port type {urn:counter}Counter. The
        // location of broken.wsdl is made by renaming the file in the counter WSDL's location.
        RuntimeFixture.boot(RuntimeFixture.clientConf() +
            "<portTypeMappingRegistryConfig name='default'><implementationMapping className='" + Counter.class.getName() +
            "' serviceQName='{urn:counter}CounterService'/><implementationMapping className='" + Broken.class.getName() +
            "' serviceQName='{urn:broken}BrokenService'/><interfaceMapping className='" + CounterPort.class.getName() +
            "' portTypeQName='{urn:counter}Counter'/></portTypeMappingRegistryConfig>" +
            "<wsdlDocument location='" + WSDLRepositoryImplTest.COUNTER + "'/>" +
            "<wsdlDocument location='" + WSDLRepositoryImplTest.COUNTER.replace("counter.wsdl", "broken.wsdl") + "'/>" +
            RuntimeFixture.http("httpServer", PublishTest.port, "preload='true'"));
        Shop shop = new Shop();
        shop.remote = (CounterPort) ServiceClient.create(WSDLRepositoryImplTest.COUNTER).createProxy(CounterPort.class);
        se = ServiceEndpoint.create("/shop", shop);
        Registry.publish(se);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Registry.unpublish(se);
        // Stops the runtime booted above.
        PublishTest.shutdown();
    }

    static String[] post(String operation) throws Exception
    {
        return XMLAdaptorTest.post("/shop", XMLAdaptorTest.SOAP11, null, "<s:" + operation + " xmlns:s='urn:shop'/>");
    }

    /**
     * Resolves the prefix of "p:local" text against the element's in-scope namespaces. For
     * example, "c:Counter" with c bound to urn:counter gives {urn:counter}Counter. Text without a
     * colon makes substring throw.
     */
    static QName qname(Element e)
    {
        String text = e.getTextContent();
        return new QName(e.lookupNamespaceURI(text.substring(0, text.indexOf(':'))), text.substring(text.indexOf(':') + 1));
    }

    /**
     * The reference's service, wsdl, port type and instanceID (empty when there is none).
     */
    static String reference(String operation) throws Exception
    {
        Element result = (Element) JavaAdaptorTest.response(post(operation)).getElementsByTagName("result").item(0);
        // replaceAll strips everything up to the last colon, so any prefix on the type is
        // accepted.
        assertEquals("InterfaceReference", result.getAttributeNS(JavaAdaptorTest.XSI, "type").replaceAll(".*:", ""));
        Element service = (Element) result.getElementsByTagNameNS(IREF, "service").item(0);
        Element portType = (Element) result.getElementsByTagNameNS(IREF, "portType").item(0);
        Node id = result.getElementsByTagNameNS(IREF, "instanceID").item(0);
        // An empty instanceID still leaves a trailing space, so references without an id end in "
        // ".
        return qname(service) + " " + result.getElementsByTagNameNS(IREF, "wsdl").item(0).getTextContent() + " " +
            qname(portType) + " " + ((id == null) ? "" : id.getTextContent());
    }

    @Test
    public void returnedServiceObjectsComeAsInterfaceReferences() throws Exception
    {
        String first = reference("getCounter");
        String prefix = "{urn:counter}CounterService " + WSDLRepositoryImplTest.COUNTER + " {urn:counter}Counter ";
        // A server-side object gets a non-empty instanceID after the common prefix.
        assertTrue(first, first.startsWith(prefix) && first.length() > prefix.length());
        assertEquals(first, reference("getCounter"));
        assertFalse(first.equals(reference("newCounter")));
    }

    @Test
    public void aReturnedClientProxySendsItsOwnReference() throws Exception
    {
        // A reference taken from a client proxy has no instanceID, so it ends right after the port
        // type and its space.
        assertEquals("{urn:counter}CounterService " + WSDLRepositoryImplTest.COUNTER + " {urn:counter}Counter ",
                     reference("getRemote"));
    }

    @Test
    public void unmappedClassesAndBadSchemasGiveFaults() throws Exception
    {
        String[] reply = post("getUnmapped");
        assertEquals(reply[2], "500", reply[0]);
        // The nested class name contains $, which must be escaped in the regex.
        assertTrue(reply[2], reply[2].matches(".*<faultstring>No serializer for the type " +
                                              Unmapped.class.getName().replace("$", "\\$") + "</faultstring>.*"));
        reply = post("getBroken");
        assertEquals(reply[2], "500", reply[0]);
        assertTrue(reply[2], reply[2].contains("<faultstring>Exception during creating wsdl service info"));
    }

    @Test
    public void attachmentsFollowTheEnvelope() throws Exception
    {
        String[] reply = post("getPicture");
        assertEquals("200", reply[0]);
        assertTrue(reply[1], reply[1].startsWith("multipart/related; type=\"text/xml\"; boundary=\""));
        // The split pattern needs a leading CRLF, so the first delimiter stays at the start of
        // parts[0], and parts[2] holds only what follows the closing delimiter.
        String[] parts = reply[2].split("\r\n--" + reply[1].replaceAll(".*boundary=\"([^\"]*)\".*", "$1"));
        assertEquals(3, parts.length);
        // The envelope's result is typed swaRef in the WS-I namespace, and its text is the content
        // id without angle brackets.
        assertTrue(parts[0], parts[0].matches("(?s)--[^\r]*\r\nContent-Type: text/xml.*<result xmlns:(\\w+)=\"http://ws-i.org/profiles/basic/1.1/xsd\"[^>]*type=\"\\1:swaRef\">cid:pic1</result>.*"));
        assertEquals("\r\nContent-Type: image/png\r\nContent-Id: <pic1>\r\n\r\nPNG bytes", parts[1]);
        assertEquals("--\r\n", parts[2]);

        reply = post("getBlank");
        parts = reply[2].split("\r\n--" + reply[1].replaceAll(".*boundary=\"([^\"]*)\".*", "$1"));
        // A blank attachment is written as a nil result, but its MIME part is still sent, with
        // application/binary and no content.
        assertTrue(parts[0], parts[0].matches("(?s).*<result [^>]*nil=\"(true|1)\"[^>]*/>.*"));
        assertEquals("\r\nContent-Type: application/binary\r\n\r\n", parts[1]);
    }
}
