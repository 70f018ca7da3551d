package org.garnetor.xml.schema;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Common part of the schema constructs (types, attributes, attribute groups, element
 * declarations).
 * <p>
 * A construct either defines something itself or refers to a named definition (ref=); a non-null
 * referenced construct means the latter, and writers then emit only the reference.
 * "Facets" are the further XML attributes of the schema element (QName -&gt; String value) that
 * the parsers keep to write them back.
 */
public abstract class SchemaConstruct {

    private QName name;

    private SchemaConstruct referencedConstruct;

    private Map prefixNamespaceMapping;

    private String javaName;

    private Map facets;

    private SchemaConstruct parent;

    /**
     * Unnamed: used by references and anonymous constructs.
     */
    protected SchemaConstruct() {
    }

    protected SchemaConstruct(QName name) {
        this.name = name;
    }

    /**
     * @return the qualified name, or null for anonymous constructs and references.
     */
    public QName getName() {
        return name;
    }

    public SchemaConstruct getReferencedConstruct() {
        return referencedConstruct;
    }

    public void setReferencedConstruct(SchemaConstruct referencedConstruct) {
        this.referencedConstruct = referencedConstruct;
    }

    /**
     * @return prefix -&gt; namespace URI of the declarations recorded for this construct, or null.
     */
    public Map getPrefixNamespaceMapping() {
        return prefixNamespaceMapping;
    }

    public void setPrefixNamespaceMapping(Map prefixNamespaceMapping) {
        this.prefixNamespaceMapping = prefixNamespaceMapping;
    }

    /**
     * @return the Java field name given by the mapping attribute java-field, or null.
     */
    public String getJavaName() {
        return javaName;
    }

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    /**
     * @return QName -&gt; String of the further attributes, or null when none were kept.
     */
    public Map getFacets() {
        return facets;
    }

    public void setFacets(Map facets) {
        this.facets = facets;
    }

    /**
     * Sets the construct that owns this one, as an attribute owns its anonymous type.
     */
    public void setParent(SchemaConstruct parent) {
        this.parent = parent;
    }

    public String toString() {
        String className = getClass().getName();
        // Keeps what follows the last '.', e.g. Member for org.garnetor.xml.schema.Member.
        className = className.substring(className.lastIndexOf('.') + 1);
        // A name wins over a reference, and a reference over the parent.
        if (name != null) return className + " " + name;
        if (referencedConstruct != null) return className + " ref " + referencedConstruct.getName();
        // The parent is described the same way, e.g. "anonymous Type of Attribute {urn:x}a".
        if (parent != null) return "anonymous " + className + " of " + parent;
        return "anonymous " + className;
    }
}
