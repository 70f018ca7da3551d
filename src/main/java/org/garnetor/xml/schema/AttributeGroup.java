package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Named group of attribute declarations and nested attribute groups.
 */
public class AttributeGroup extends SchemaConstruct {

    private List attributes = new ArrayList();

    private List attributeGroups = new ArrayList();

    /**
     * Starts empty; the add methods fill it in document order.
     */
    public AttributeGroup(QName name) {
        super(name);
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttributeGroup(AttributeGroup attributeGroup) {
        attributeGroups.add(attributeGroup);
    }

    /**
     * @return the attributes in document order, or null when there are none.
     */
    public Attribute[] getAttributes() {
        // No empty array: callers must expect null when nothing was added.
        if (attributes.isEmpty()) return null;
        // A new array on each call, so changing it does not change the group.
        return (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    /**
     * @return the nested groups in document order, or null when there are none.
     */
    public AttributeGroup[] getAttributeGroups() {
        if (attributeGroups.isEmpty()) return null;
        return (AttributeGroup[]) attributeGroups.toArray(new AttributeGroup[attributeGroups.size()]);
    }
}
