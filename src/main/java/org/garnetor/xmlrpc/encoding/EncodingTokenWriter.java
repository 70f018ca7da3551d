package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Writes values in one encoding onto a TokenWriter: an accessor element per value, typed by
 * xsi:type. Instances are pooled by the EncodingRepository: set a TokenWriter before writing and
 * null before giving the writer back.
 * <p>
 * For every write method, type is the xsi:type to write (null for none), arrayPos the position
 * of an array item (null outside arrays) and id the id of a multi-reference value (null for
 * none).
 */
public interface EncodingTokenWriter
{
    /**
     * Called once when the pool makes the writer, with its config entry (may be null).
     */
    public void init(Configurable config);

    /**
     * Set this before the first write. Set it to null before the pool takes the writer back, so
     * the pooled instance holds no stream.
     */
    public void setTokenWriter(TokenWriter out);

    /**
     * Opens the accessor of a compound value; its members follow, then writeStructureEnd.
     */
    public void writeStructureStart(QName name, QName type, int[] arrayPos, String id)
        throws MessageCreatingException;

    /**
     * This closes the accessor of the latest writeStructureStart that is still open, so starts and
     * ends must nest like the elements they write.
     */
    public void writeStructureEnd() throws MessageCreatingException;

    /**
     * Writes the accessor of a simple value in its lexical form; a null value is written nil.
     */
    public void writePrimitive(QName name, QName type, String value, int[] arrayPos, String id)
        throws MessageCreatingException;

    /**
     * Writes a QName value as prefix:local, declaring the prefix; a null value is written nil.
     */
    public void writeQName(QName name, QName type, QName value, int[] arrayPos, String id)
        throws MessageCreatingException;
}
