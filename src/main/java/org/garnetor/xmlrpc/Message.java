package org.garnetor.xmlrpc;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * The xmlrpc view of a SOAP message: its headers as tokenizers. A live view, changes reach the
 * message under it.
 */
public interface Message
{
    /**
     * Adds the header the tokenizer gives, which stands on the header's start token.
     */
    public void addHeader(Tokenizer header) throws IOException, TokenizerException, MessageProcessingException;

    /**
     * A tokenizer standing on the start token of the header of that name, or null.
     */
    public Tokenizer getHeader(QName name) throws MultipleHeadersException;

    /**
     * This removes the header of that name and returns it, or returns null when there is none.
     * More than one header of that name throws MultipleHeadersException.
     */
    public Tokenizer removeHeader(QName name) throws MultipleHeadersException;

    /**
     * {the envelope namespace}mustUnderstand.
     */
    public QName getAttrQNameMustUnderstand();
}
