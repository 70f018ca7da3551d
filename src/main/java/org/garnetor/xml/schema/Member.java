package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * Element declaration: a named, typed member of a structure, or a reference to a top-level
 * element.
 */
public class Member extends SchemaConstruct {

    /**
     * Null until setType is called; a reference has none.
     */
    private Type type;

    /**
     * Creates a member that refers to a top-level element; see setReferencedConstruct.
     */
    public Member() {
    }

    public Member(QName name) {
        super(name);
    }

    /**
     * @return the type of the member, or null for a reference.
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
