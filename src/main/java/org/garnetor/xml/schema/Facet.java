package org.garnetor.xml.schema;

/**
 * One constraining facet of a restriction (length, pattern, enumeration, ...): the local name of
 * its schema element, its value, and whether it is fixed.
 */
public class Facet {

    private String name;

    private String value;

    private boolean fixed;

    /**
     * Not set by the constructor; only setJavaName fills it, and it stays null otherwise.
     */
    private String javaName;

    public Facet(String name, String value, boolean fixed) {
        this.name = name;
        this.value = value;
        this.fixed = fixed;
    }

    /**
     * @return the local name of the facet element, e.g. "maxLength".
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * @return the Java field name of an enumeration value (mapping attribute java-field), or null.
     */
    public String getJavaName() {
        return javaName;
    }

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    public String toString() {
        // E.g. maxLength=5.
        return name + "=" + value;
    }
}
