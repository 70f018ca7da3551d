package org.garnetor.xml.schema;

/**
 * The member types of a union: those named by the memberTypes attribute and the anonymous
 * simpleType children. null means none of that sort.
 */
public class SimpleTypeUnionExtension {

    /**
     * Both arrays stay null until set. Null means no member types from that source, which is not
     * the same as an empty array.
     */
    private Type[] attribUnionTypes;

    private Type[] elemUnionTypes;

    public SimpleTypeUnionExtension() {
    }

    public Type[] getAttribUnionTypes() {
        return attribUnionTypes;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setAttribUnionTypes(Type[] attribUnionTypes) {
        this.attribUnionTypes = attribUnionTypes;
    }

    public Type[] getElemUnionTypes() {
        return elemUnionTypes;
    }

    public void setElemUnionTypes(Type[] elemUnionTypes) {
        this.elemUnionTypes = elemUnionTypes;
    }
}
