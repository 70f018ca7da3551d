/*
 * Tests the encoding repository booted from the client config. SOAP encoding tokenizers and
 * writers are handed out from pools per encoding, and a null name or URI matches the default
 * encoding. An unknown name or encoding URI fails with NoSuchEncodingException, and a removed
 * encoding can no longer be looked up.
 */
package com.garnetor.wasp;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;
import com.garnetor.xmlrpc.encoding.SOAPEncodingTokenWriter;
import com.garnetor.xmlrpc.encoding.SOAPEncodingTokenizer;

import org.garnetor.wasp.Context;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.junit.After;
import org.junit.Test;

/**
 * The EncodingRepository module booted from conf/clientconf.xml.
 */
public class EncodingRepositoryTest
{
    /**
     * The SOAP 1.1 encoding namespace, which the "default" encoding answers to here.
     */
    static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void poolsTokenizersAndWritersPerEncoding() throws Exception
    {
        RuntimeFixture.boot(RuntimeFixture.clientConf());
        com.garnetor.xmlrpc.encoding.EncodingRepository repository = (com.garnetor.xmlrpc.encoding.EncodingRepository)
            Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");

        EncodingTokenizer tokenizer = repository.getEncodingTokenizer(null, null);
        assertTrue(tokenizer instanceof SOAPEncodingTokenizer);
        // The first tokenizer is still out, so a second request gets a different instance.
        assertNotSame(tokenizer, repository.getEncodingTokenizer("default", SOAP_ENC));
        repository.releaseEncodingTokenizer("default", SOAP_ENC, tokenizer);
        // The released tokenizer comes back for a null name with SOAP_ENC, so both lookups share
        // the pool of "default".
        assertSame(tokenizer, repository.getEncodingTokenizer(null, SOAP_ENC));

        EncodingTokenWriter writer = repository.getEncodingTokenWriter(null, null);
        assertTrue(writer instanceof SOAPEncodingTokenWriter);
        // Released under null and null, it is returned for "default", so null name and null URI
        // reach the same pool.
        repository.releaseEncodingTokenWriter(null, null, writer);
        assertSame(writer, repository.getEncodingTokenWriter("default", null));

        // An unknown name, or the default name with an unknown URI, fails in each of the three
        // cases.
        String[][] misses = {{"other", null}, {"default", "urn:other"}, {null, "urn:other"}};
        for (int i = 0; i < misses.length; i++) {
            try {
                repository.getEncodingTokenWriter(misses[i][0], misses[i][1]);
                fail(misses[i][0] + " " + misses[i][1]);
            } catch (NoSuchEncodingException e) {
            }
        }
        repository.removeEncoding("default");
        try {
            repository.getEncodingTokenizer("default", SOAP_ENC);
            fail();
        } catch (NoSuchEncodingException e) {
        }
    }
}
