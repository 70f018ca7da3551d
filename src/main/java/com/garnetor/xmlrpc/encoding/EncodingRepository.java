package com.garnetor.xmlrpc.encoding;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Pools of encoding tokenizers and writers per encoding id and encoding URI; a null id or URI
 * selects the configured default. What is got must be released with the same id and URI.
 */
public interface EncodingRepository
{
    /**
     * Throws NoSuchEncodingException when no encoding matches the id and URI.
     */
    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI)
        throws NoSuchEncodingException;

    /**
     * A tokenizer must come back under the id and URI it was got with, so it returns to the pool
     * it came from.
     */
    public void releaseEncodingTokenizer(String encodingId, String encodingURI, EncodingTokenizer tokenizer)
        throws NoSuchEncodingException;

    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI)
        throws NoSuchEncodingException;

    public void releaseEncodingTokenWriter(String encodingId, String encodingURI, EncodingTokenWriter tokenWriter)
        throws NoSuchEncodingException;

    /**
     * Loads one more "encoding" config entry.
     */
    public void addEncoding(Configurable config);

    /**
     * Removes by id alone; the URI plays no part.
     */
    public void removeEncoding(String encodingId);
}
