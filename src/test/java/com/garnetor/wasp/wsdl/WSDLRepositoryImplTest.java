/*
 * Boots only the WSDL repository module with two wsdlDocument entries: one missing, one a class
 * path resource. It then queries the repository for services and definitions. It also registers
 * ports for a generated URL in memory and checks that they form one definition with one service.
 * Asking for a document that does not exist must raise WSDLException.
 */
package com.garnetor.wasp.wsdl;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.junit.After;
import org.junit.Test;

/**
 * The WSDL repository module: documents its config entries name, and services published in memory.
 */
public class WSDLRepositoryImplTest
{
    /**
     * URL of the counter WSDL resource on the test class path, used both as a config location and
     * as the expected base URI.
     */
    public static final String COUNTER = WSDLRepositoryImplTest.class.getResource("/com/garnetor/wasp/interrefs/counter.wsdl").toString();

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void findsConfiguredAndRegisteredServices() throws Exception
    {
        // The missing.wsdl entry does not stop the boot, since the counter service below is still
        // found.
        RuntimeFixture.boot("<module name='org.garnetor.wasp.wsdl.WSDLRepository' className='com.garnetor.wasp.wsdl.WSDLRepositoryImpl'/>" +
            "<wsdlDocument location='missing.wsdl'/><wsdlDocument location='" + COUNTER + "'/>");
        WSDLRepositoryImpl repo = (WSDLRepositoryImpl) Context.getInstance(WSDLRepository.class);

        WSDLRepository.ServiceInfo counter = repo.findService(new QName("urn:counter", "CounterService"));
        assertEquals(COUNTER, counter.getDefinition().getDocumentBaseURI());
        // Same object: the definition loaded at boot is returned again by its location.
        assertSame(counter.getDefinition(), repo.getDefinition(COUNTER));
        assertEquals(new QName("urn:counter", "Counter"),
            counter.getService().getPort("Counter").getBinding().getPortType().getQName());
        assertNull(repo.findService(new QName("urn:counter", "Other")));

        String url = "http://127.0.0.1:1/internal/java/wsdlGenerator/?class=A";
        QName service = new QName("urn:gen", "A");
        // Two ports under one URL and service name end up in the same service, each bound to its
        // own port type QName.
        repo._registerPort(url, service, "B", new QName("urn:gen/B", "B"));
        repo._registerPort(url, service, "C", new QName("urn:gen/C", "C"));
        WSDLRepository.ServiceInfo gen = repo.findService(service);
        Definition def = repo.getDefinition(url);
        assertSame(def, gen.getDefinition());
        assertEquals(url, def.getDocumentBaseURI());
        assertEquals(2, gen.getService().getPorts().size());
        Port c = gen.getService().getPort("C");
        assertEquals(new QName("urn:gen/C", "C"), c.getBinding().getPortType().getQName());

        try
        {
            // This location is neither configured nor registered, so the repository tries to read
            // it, and the missing file gives a WSDLException.
            repo.getDefinition(COUNTER + ".missing");
            fail("read a missing document");
        }
        catch (WSDLException e)
        {
        }
    }
}
