package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Schema type, and also a particle of a content model: a sequence, choice or all inside a
 * complex type is a Type of its own, added to the enclosing one as a subconstruct.
 * <p>
 * Kinds: 16 simple type (restriction or built-in), 17 list, 18 union, 19 complex type with
 * simple content, 20 restriction with enumerations, 35 sequence (the default of complex types),
 * 36 any, 37 all, 38 choice.
 * <p>
 * Extensions are kept under the names "SimpleTypeUnionExtension", "SimpleTypeEnumExtension" and
 * "SimpleTypeFacetsExtension".
 */
public class Type extends SchemaConstruct {

    /**
     * A new Type has kind 0, which is none of the listed kinds, until setKind is called.
     */
    private short kind;

    private List subconstructs = new ArrayList();

    private Type baseType;

    private Type itemType;

    private boolean inheritedByRestriction;

    private boolean inheritedByExtension;

    private boolean mixed;

    private String javaTypeName;

    /**
     * Capacity 3 matches the three extension names listed above. A second setExtension under the
     * same key replaces the first.
     */
    private Map extensions = new HashMap(3);

    private List attributes = new ArrayList();

    private List attributeGroups = new ArrayList();

    /**
     * Creates an anonymous type or particle.
     */
    public Type() {
    }

    public Type(QName name) {
        super(name);
    }

    public short getKind() {
        return kind;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    /**
     * Adds a particle (Member or Type) to the content model, in document order.
     */
    public void addSubconstruct(SchemaConstruct construct) {
        subconstructs.add(construct);
    }

    /**
     * @return the particles in document order, or null when there are none.
     */
    public SchemaConstruct[] getSubconstructs() {
        // An empty model gives null, not an empty array, so callers must check for null. Each call
        // returns a new array, so changing it never changes the model.
        if (subconstructs.isEmpty()) return null;
        return (SchemaConstruct[]) subconstructs.toArray(new SchemaConstruct[subconstructs.size()]);
    }

    public Type getBaseType() {
        return baseType;
    }

    public void setBaseType(Type baseType) {
        this.baseType = baseType;
    }

    /**
     * @return the item type of a list (kind 17), or null.
     */
    public Type getItemType() {
        return itemType;
    }

    public void setItemType(Type itemType) {
        this.itemType = itemType;
    }

    public boolean isInheritedByRestriction() {
        return inheritedByRestriction;
    }

    public void setInheritedByRestriction(boolean inheritedByRestriction) {
        this.inheritedByRestriction = inheritedByRestriction;
    }

    public boolean isInheritedByExtension() {
        return inheritedByExtension;
    }

    public void setInheritedByExtension(boolean inheritedByExtension) {
        this.inheritedByExtension = inheritedByExtension;
    }

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    /**
     * @return the Java type name given by annotation/appinfo/java-type, or null.
     */
    public String getJavaTypeName() {
        return javaTypeName;
    }

    public void setJavaTypeName(String javaTypeName) {
        this.javaTypeName = javaTypeName;
    }

    public Object getExtension(String key) {
        return extensions.get(key);
    }

    /**
     * A null extension is stored under the key, and getExtension then gives null just as for an
     * unset key.
     */
    public void setExtension(String key, Object extension) {
        extensions.put(key, extension);
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    /**
     * @return the attributes in document order, or null when there are none.
     */
    public Attribute[] getAttributes() {
        // As with particles, no attributes gives null rather than an empty array.
        if (attributes.isEmpty()) return null;
        return (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    public void addAttributeGroup(AttributeGroup attributeGroup) {
        attributeGroups.add(attributeGroup);
    }

    /**
     * @return the attribute groups in document order, or null when there are none.
     */
    public AttributeGroup[] getAttributeGroups() {
        if (attributeGroups.isEmpty()) return null;
        return (AttributeGroup[]) attributeGroups.toArray(new AttributeGroup[attributeGroups.size()]);
    }

    /**
     * Multi-line description of the type: kind, base, particles and attributes, nested particles
     * indented. Named types inside are given by name only.
     */
    public String toIndentedString() {
        StringBuffer sb = new StringBuffer();
        // The top level has no indent, and each nested anonymous particle adds two spaces. A
        // sequence inside a choice starts at "  ", and its members at "    ".
        appendIndented(sb, "");
        return sb.toString();
    }

    private void appendIndented(StringBuffer sb, String indent) {
        sb.append(indent).append(this).append(" kind ").append(kind);
        if (baseType != null) {
            // Only inheritedByExtension picks the word, so any base type not flagged as extended
            // prints as "restricts".
            sb.append(inheritedByExtension ? " extends " : " restricts ").append(baseType.getName() != null ? baseType.getName().toString() : "anonymous type");
        }
        if (itemType != null) sb.append(" list of ").append(itemType.getName() != null ? itemType.getName().toString() : "anonymous type");
        sb.append('\n');
        for (int i = 0; i < subconstructs.size(); i++) {
            SchemaConstruct c = (SchemaConstruct) subconstructs.get(i);
            // Only anonymous Types are expanded in place. Named types and members print on one
            // line, so a named type met again is never printed twice.
            if (c instanceof Type && c.getName() == null) {
                ((Type) c).appendIndented(sb, indent + "  ");
            } else if (c instanceof Member && ((Member) c).getType() != null) {
                Type t = ((Member) c).getType();
                // A member shows its type by name, or as "anonymous type" without expanding it.
                sb.append(indent).append("  ").append(c).append(" : ").append(t.getName() != null ? t.getName().toString() : "anonymous type").append('\n');
            } else {
                sb.append(indent).append("  ").append(c).append('\n');
            }
        }
        for (int i = 0; i < attributes.size(); i++) {
            // Attributes and attribute groups share the "@" marker, and all attributes come before
            // any group.
            sb.append(indent).append("  @").append(attributes.get(i)).append('\n');
        }
        for (int i = 0; i < attributeGroups.size(); i++) {
            sb.append(indent).append("  @").append(attributeGroups.get(i)).append('\n');
        }
    }
}
