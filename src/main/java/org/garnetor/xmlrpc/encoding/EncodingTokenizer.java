package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Reads values of one encoding from a Tokenizer, accessor by accessor. Instances are pooled by
 * the EncodingRepository: set a Tokenizer before reading and null before giving it back.
 * <p>
 * readElementStart moves to the next accessor; getType and isNil describe it; readPrimitive or
 * readQName then read its value up to its end. A compound value's members are read by calling
 * readElementStart again until it returns null at the compound's end.
 */
public interface EncodingTokenizer
{
    /**
     * Called once when the pool makes the tokenizer, with its config entry (may be null).
     */
    public void init(Configurable config);

    /**
     * Set this before the first readElementStart. Set it to null before the pool takes the
     * tokenizer back. Otherwise the pooled instance keeps the old stream, and getType and isNil
     * describe a stale accessor.
     */
    public void setTokenizer(Tokenizer in);

    /**
     * Moves to the next element start, skipping whitespace, and returns its name; returns null
     * when the end of the enclosing element (or of the document) comes first.
     */
    public QName readElementStart() throws MessageCreatingException;

    /**
     * The xsi:type of the element just started, or null.
     */
    public QName getType() throws MessageCreatingException;

    /**
     * Whether the element just started is xsi:nil.
     */
    public boolean isNil() throws MessageCreatingException;

    /**
     * Reads the text of the element just started, through its end; null when it is nil.
     */
    public String readPrimitive() throws MessageCreatingException;

    /**
     * Reads a prefix:local text, resolved in the element's scope; null when it is nil.
     */
    public QName readQName() throws MessageCreatingException;
}
