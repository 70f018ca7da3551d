/*
 * Boots the runtime with an HTTP server on a free port, publishes JavaAdaptorTest.Calculator at
 * /calc, and shares one ServiceClient across all the tests. The service is called through
 * interface proxies from createProxy and through a dynamic WaspCall. The tests cover plain
 * results, a fault raised as SOAPFaultException or as a declared exception, and an AsyncReceipt
 * returned for later reading.
 */
package com.ixretia.wasp.client;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.wasp.server.JavaAdaptorTest;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.soap.SOAPFaultException;

import org.garnetor.wasp.types.AsyncReceipt;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A published plain Java object called through createProxy and createCall.
 */
public class ClientProxyTest
{
    /**
     * The xsd:int type, used for both parameters and the return type of the dynamic call.
     */
    static final QName XSD_INT = new QName("http://www.w3.org/2001/XMLSchema", "int");
    static ServiceClient client;

    /**
     * A client-side interface for the proxy. Each method is expected to reach the operation of the
     * same name on the published object.
     */
    public interface Calculator
    {
        int add(int a, int b);

        String greet(String name);

        double half(double d);

        int divide(int a, int b);
    }

    /**
     * The declared exception a fault is turned into when the proxy interface's method declares it.
     * Its message is expected to equal the fault string.
     */
    public static class DivisionException extends Exception
    {
        public DivisionException(String message)
        {
            super(message);
        }
    }

    /**
     * The same divide operation, but declaring DivisionException, so the same fault is thrown as
     * that type instead of as SOAPFaultException.
     */
    public interface CheckedCalculator
    {
        int divide(int a, int b) throws DivisionException;
    }

    /**
     * The return type of LaterCalculator.add. The test reads the outcome of the call through
     * getResult and getException.
     */
    public interface SumReceipt extends AsyncReceipt
    {
        Integer getResult();

        Throwable getException();
    }

    public interface LaterCalculator
    {
        SumReceipt add(int a, int b);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        int port = RuntimeFixture.freePort();
        RuntimeFixture.boot(RuntimeFixture.clientConf() + RuntimeFixture.http("httpServer", port, "preload='true'"));
        Registry.publish(ServiceEndpoint.create("/calc", new JavaAdaptorTest.Calculator()));
        client = ServiceClient.create();
        client.setServiceURL("http://127.0.0.1:" + port + "/calc");
    }

    @AfterClass
    public static void stop()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void proxyCallsTheService() throws Exception
    {
        Calculator calc = (Calculator) client.createProxy(Calculator.class);
        assertEquals(5, calc.add(2, 3));
        assertEquals("hello ann", calc.greet("ann"));
        // A delta of 0 requires exactly 1.5 back for half(3).
        assertEquals(1.5, calc.half(3), 0);
    }

    @Test
    public void faultsAreThrown() throws Exception
    {
        try {
            ((Calculator) client.createProxy(Calculator.class)).divide(7, 0);
            fail();
        } catch (SOAPFaultException e) {
            assertEquals("cannot divide 7 by zero", e.getFaultString());
        }
        try {
            ((CheckedCalculator) client.createProxy(CheckedCalculator.class)).divide(7, 0);
            fail();
        } catch (DivisionException e) {
            assertEquals("the declared exception", "cannot divide 7 by zero", e.getMessage());
        }
    }

    @Test
    public void callInvokesTheOperation() throws Exception
    {
        // A call built by hand: operation add in urn:calc, int parameters a and b in that order,
        // and an int return type, so invoking with 2 and 3 gives 5.
        WaspCall call = client.createCall();
        call.setOperationName(new QName("urn:calc", "add"));
        call.addParameter("a", XSD_INT, ParameterMode.IN);
        call.addParameter("b", XSD_INT, ParameterMode.IN);
        call.setReturnType(XSD_INT);
        assertEquals(Integer.valueOf(5), call.invoke(new Object[] {Integer.valueOf(2), Integer.valueOf(3)}));
    }

    @Test
    public void receiptGetsTheResult() throws Exception
    {
        // 20 + 22 = 42. getResult is called before isFinished, and the receipt must report
        // finished and no exception after the result is read.
        SumReceipt receipt = ((LaterCalculator) client.createProxy(LaterCalculator.class)).add(20, 22);
        assertEquals(Integer.valueOf(42), receipt.getResult());
        assertTrue(receipt.isFinished());
        assertNull(receipt.getException());
    }
}
