package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The enumeration values of a restriction, in document order, each with the Java field name it
 * maps to.
 */
public class SimpleTypeEnumExtension {

    private List values = new ArrayList();

    private List javaFieldNames = new ArrayList();

    public SimpleTypeEnumExtension() {
    }

    /**
     * @param javaFieldName the field name; null takes the value itself
     */
    public void addValue(String value, String javaFieldName) {
        values.add(value);
        // A null field name falls back to the value itself, so both lists always grow together and
        // index i of one matches index i of the other.
        javaFieldNames.add(javaFieldName != null ? javaFieldName : value);
    }

    public String[] getValues() {
        return (String[]) values.toArray(new String[values.size()]);
    }
}
