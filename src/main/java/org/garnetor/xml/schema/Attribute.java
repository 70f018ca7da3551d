package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * Attribute declaration of a schema: a name with a simple type, or a reference to a top-level
 * attribute.
 */
public class Attribute extends SchemaConstruct {

    /**
     * Stays null for a reference, whose declaration writers emit by name only.
     */
    private Type type;

    /**
     * Creates an attribute that refers to another one; see setReferencedConstruct.
     */
    public Attribute() {
    }

    /**
     * A named declaration; its type is set afterwards with setType.
     */
    public Attribute(QName name) {
        super(name);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
