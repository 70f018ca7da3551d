/*
 * Publishes the Calculator object at /calc and calls it with hand-written SOAP 1.1 RPC envelopes
 * whose parts may carry xsi:type. post wraps the parts in an operation element in urn:calc.
 * response parses the reply and takes the first element inside Body, and result checks that
 * element's name and namespace and returns the result's xsd type and text. The runtime comes from
 * PublishTest.boot and is stopped by PublishTest.shutdown. calculator is static so that tests can
 * inspect the state log leaves behind.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A plain Java object published and called by hand-written SOAP-encoded RPC envelopes.
 */
public class JavaAdaptorTest
{
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    static Calculator calculator = new Calculator();
    static ServiceEndpoint se;

    public static class Calculator
    {
        /**
         * Set by log and read by the test after the call.
         */
        String logged;

        public int add(int a, int b)
        {
            return a + b;
        }

        public String greet(String name)
        {
            // A nil part arrives as null, so this branch is the reply to a nil name.
            return (name == null) ? "nobody to greet" : "hello " + name;
        }

        public double half(double d)
        {
            return d / 2;
        }

        public void log(String text)
        {
            logged = text;
        }

        public int divide(int a, int b)
        {
            if (b == 0) {
                throw new IllegalArgumentException("cannot divide " + a + " by zero");
            }
            return a / b;
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        PublishTest.boot();
        se = ServiceEndpoint.create("/calc", calculator);
        Registry.publish(se);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Registry.unpublish(se);
        PublishTest.shutdown();
    }

    static String[] post(String operation, String parts) throws Exception
    {
        return XMLAdaptorTest.post("/calc", XMLAdaptorTest.SOAP11, null,
            "<c:" + operation + " xmlns:c='urn:calc' xmlns:xsi='" + XSI + "' xmlns:xsd='" + XSD + "'>" + parts +
            "</c:" + operation + ">");
    }

    /**
     * The first element of the reply's Body.
     */
    static Element response(String[] reply) throws Exception
    {
        // The body is passed as the failure message, so a non-200 reply shows what the server
        // sent.
        assertEquals(reply[2], "200", reply[0]);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(reply[2].getBytes("UTF-8")))
            .getDocumentElement().getElementsByTagNameNS(XMLAdaptorTest.SOAP11, "Body").item(0);
        // The "*" wildcards match every descendant in document order, so item(0) is the first
        // element in the Body.
        return (Element) body.getElementsByTagNameNS("*", "*").item(0);
    }

    /**
     * The result part of a response: its xsi:type's local name (checked to be in the xsd
     * namespace) and its text.
     */
    static String[] result(String[] reply, String operation) throws Exception
    {
        Element response = response(reply);
        assertEquals("urn:calc", response.getNamespaceURI());
        assertEquals(operation + "Response", response.getLocalName());
        Element result = (Element) response.getElementsByTagName("result").item(0);
        String type = result.getAttributeNS(XSI, "type");
        // The type's prefix must resolve in the result's scope to the XML Schema namespace,
        // whatever prefix the server chose.
        assertEquals(XSD, result.lookupNamespaceURI(type.substring(0, type.indexOf(':'))));
        return new String[] {type.substring(type.indexOf(':') + 1), result.getTextContent()};
    }

    @Test
    public void callsReturnTypedResults() throws Exception
    {
        assertArrayEquals(new String[] {"int", "5"},
                          result(post("add", "<a xsi:type='xsd:int'>2</a><b xsi:type='xsd:int'>3</b>"), "add"));
        assertArrayEquals(new String[] {"string", "hello ann"}, result(post("greet", "<name>ann</name>"), "greet"));
        assertArrayEquals(new String[] {"double", "1.5"}, result(post("half", "<d xsi:type='xsd:double'>3</d>"), "half"));
        assertArrayEquals(new String[] {"string", "nobody to greet"},
                          result(post("greet", "<name xsi:nil='true'/>"), "greet"));
    }

    @Test
    public void voidMethodRunsAndGetsAnEmptyResponse() throws Exception
    {
        Element response = response(post("log", "<text>noted</text>"));
        assertEquals("logResponse", response.getLocalName());
        // A void method's response element has no result child.
        assertFalse(response.hasChildNodes());
        assertEquals("noted", calculator.logged);
    }

    @Test
    public void failuresComeBackAsFaults() throws Exception
    {
        // Each row gives the operation, its parts and a text expected inside faultstring. multiply
        // does not exist on Calculator, and "two" is not an int.
        String[][] calls = {
            {"divide", "<a>7</a><b>0</b>", "cannot divide 7 by zero"},
            {"multiply", "<a>7</a><b>2</b>", "multiply"},
            {"add", "<a>two</a><b>3</b>", "'two'"},
        };
        for (int i = 0; i < calls.length; i++) {
            String[] reply = post(calls[i][0], calls[i][1]);
            assertEquals(reply[2], "500", reply[0]);
            assertTrue(reply[2], reply[2].matches(".*<faultcode>[\\w-]+:Server</faultcode>.*"));
            // The expected text goes into the regex unescaped, so it must not contain regex
            // metacharacters.
            assertTrue(reply[2], reply[2].matches(".*<faultstring>[^<]*" + calls[i][2] + "[^<]*</faultstring>.*"));
        }
    }
}
