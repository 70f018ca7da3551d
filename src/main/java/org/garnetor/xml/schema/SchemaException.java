package org.garnetor.xml.schema;

/**
 * Thrown when a schema cannot be read or written: an element in the wrong place, a missing or
 * conflicting attribute, a reference to something never defined. The message names the path of
 * the schema element concerned.
 */
public class SchemaException extends Exception {

    /**
     * The message names the path of the schema element concerned; no cause can be attached.
     */
    public SchemaException(String message) {
        super(message);
    }
}
