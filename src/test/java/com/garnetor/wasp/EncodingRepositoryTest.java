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
 * The EncodingRepository module booted from its config entries.
 */
public class EncodingRepositoryTest
{
    static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    @After
    public void tearDown()
    {
        RuntimeFixture.shutdown();
    }

    @Test
    public void poolsTokenizersAndWritersPerEncoding() throws Exception
    {
        RuntimeFixture.boot(
            "<module name='org.garnetor.wasp.serialization.SerializationRepository' className='com.garnetor.wasp.serialization.SerializationRepositoryImpl'/>" +
            "<module name='com.garnetor.xmlrpc.encoding.EncodingRepository' className='com.garnetor.wasp.EncodingRepository'" +
            " defaultEncodingId='default' defaultEncoding='" + SOAP_ENC + "'/>" +
            "<encoding name='default'><encodingInstance name='" + SOAP_ENC + "' poolSize='1'>" +
            "<tokenizer className='com.garnetor.xmlrpc.encoding.SOAPEncodingTokenizer'/>" +
            "<writer className='com.garnetor.xmlrpc.encoding.SOAPEncodingTokenWriter'/></encodingInstance></encoding>");
        com.garnetor.xmlrpc.encoding.EncodingRepository repository = (com.garnetor.xmlrpc.encoding.EncodingRepository)
            Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");

        EncodingTokenizer tokenizer = repository.getEncodingTokenizer(null, null);
        assertTrue(tokenizer instanceof SOAPEncodingTokenizer);
        EncodingTokenizer second = repository.getEncodingTokenizer("default", SOAP_ENC);
        assertNotSame(tokenizer, second);
        repository.releaseEncodingTokenizer("default", SOAP_ENC, tokenizer);
        repository.releaseEncodingTokenizer(null, null, second);
        assertSame(tokenizer, repository.getEncodingTokenizer(null, SOAP_ENC));

        EncodingTokenWriter writer = repository.getEncodingTokenWriter(null, null);
        assertTrue(writer instanceof SOAPEncodingTokenWriter);
        repository.releaseEncodingTokenWriter(null, null, writer);
        assertSame(writer, repository.getEncodingTokenWriter("default", null));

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
