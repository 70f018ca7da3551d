package org.garnetor.wasp.tools.java2schema;

import javax.xml.namespace.QName;

/**
 * Stateful Java-to-XML-Schema compiler: processed classes and generated schemas accumulate across
 * calls until resetCompiler() is called. The package and inheritance maps passed to the setters
 * are kept by reference, so later edits to those maps change the mapping. The SOAP_USE_* and
 * MODE_INTERFACE_* values equal the ones in Java2WSDL, so one int can be handed to either
 * interface. The two groups use different ranges: 0/1 for SOAP use, 16/17 for interface mode.
 */
public interface Java2Schema {
    /**
     * SOAP encoding of a service.
     */
    public static final int SOAP_USE_ENCODED = 0;
    /**
     * SOAP encoding of a service.
     */
    public static final int SOAP_USE_LITERAL = 1;

    /**
     * Java interface is mapped to a structure.
     */
    public static final int MODE_INTERFACE_TO_STRUCTURE = 16;
    /**
     * Java interface is mapped to a remote reference.
     */
    public static final int MODE_INTERFACE_TO_REMOTE_REF = 17;

    /**
     * Resets the compiler to the same state as after the creation. All information about
     * processed classes or generated schemas are lost.
     */
    public void resetCompiler();

    /**
     * Maps given Java type to XML type.
     *
     * @param javaClass Java type
     * @return QName identifying XML schema type
     */
    public QName mapJavaType(Class javaClass);

    /**
     * Variant of mapJavaType(Class) that also takes a set of excluded classes for this call. Like
     * the one-argument form, it returns the QName of the XML schema type the Java type maps to.
     */
    public QName mapJavaType(Class javaClass, java.util.Set excludedClasses);

    /**
     * By default java2schema tool gets xml types from java classes via reflection.
     * If an instance of the class u wana map to an xml type is available at hand,
     * you might to it by using this method.
     * <p/>
     * Use it only when you have a reference to an instance of the class you want to map to xml type!!!
     * Otherwise use mapJavaType method
     *
     * @param clazz      the class you want to map to an xml type
     * @param schemaType the xml type the class will be mapped to in the shema
     * @param otherType  the class we u want the object be mapped to instead the class @clazz,
     *                   the <code>otherType</code> must be subclass of the <code>clazz</code>,
     *                   may be null
     * @return schemaType if previous mapping wasn't done and schemaType was mapped to this class.
     *         <p/>The different scenarios are: <br>
     *         In following the class A is subclass or implementation of the class B.
     *         The Class A will be mapped by the super/implementing class B.
     *         <p/>Map class: A and by instance of class B: B
     *         Do mapping B as A and return null
     *         <p/>Map class: B and by instance of class A: A
     *         Do mapping B as B and return this mapping
     */
    public QName mapSchemaType(Class clazz, QName schemaType, QName otherType);

    /**
     * Variant of the three-argument mapSchemaType that also takes a set of excluded classes. The
     * rules described above still apply: otherType may be null, and otherwise it must be a
     * subclass of clazz. The result is the mapping in effect for clazz, or null where the
     * scenarios above say so.
     */
    public QName mapSchemaType(Class clazz, QName schemaType, QName otherType, java.util.Set excludedClasses);

    /**
     * Sets the schemaBuilder document. New schema is generated here,
     * or additional elements or schemas are generated here.
     *
     * @param schemaBuilder the schema builder document
     */
    public void setSchemaBuilder(org.w3c.dom.Document schemaBuilder);

    /**
     * The same as {@link #setSchemaBuilder}. Returns associated schema builder.
     *
     * @return the schema builder document
     */
    public org.w3c.dom.Document getSchemaBuilder();

    /**
     * Returns all schemas associated with this compiler, one main schema and all imported schemas.
     * Keys are the target namespace, values are the schemas.
     */
    public java.util.Map getAllSchemas();

    /**
     * Returns a list of schema locations, which are imported for specified namespace.
     */
    public java.util.Set getImportReferences(String targetNamespace);

    /**
     * Returns java package to namespace mapping.
     */
    public java.util.Map getPackageMapping();

    /**
     * Sets java package to namespace mapping.
     * The Map contents is not copied but referenced, so any changes to that Map will affect namespace mappings.
     */
    public void setPackageMapping(java.util.Map packageMap);

    /**
     * @return the Java interface mapping mode
     */
    public int getInterfaceMappingMode();

    /**
     * Sets the Java interface method argument and result mappings to either XML Schema type or
     * as a remote reference
     *
     * @param interfaceMappingMode either MODE_INTERFACE_TO_STRUCTURE or MODE_INTERFACE_TO_REMOTE_REF
     */
    public void setInterfaceMappingMode(int interfaceMappingMode);

    /**
     * If set gets a different builtin type mapping than
     * default java types -> xsd.
     *
     * @return the SOAP encoding type mapper
     */
    org.garnetor.wasp.serialization.TypeMappingContext getTypeMappingContext();

    /**
     * Sets the SOAP encoding type mapper
     *
     * @param typeMappingContext the SOAP encoding type mapper
     */
    void setTypeMappingContext(org.garnetor.wasp.serialization.TypeMappingContext typeMappingContext);

    /**
     * Returns Java class inheritance to XML schema mapping.
     */
    public java.util.Map getInheritanceMapping();

    /**
     * Sets the inheritance mapping between Java classes and XML schema. Key in the Map is
     * the name of the class (e.g. this.getClass().getName()) and value is the inheritance position
     * (e.g. 0 for the topmost class, 1 for descendants of that class etc.)
     */
    public void setInheritanceMapping(java.util.Map inheritanceMap);

    /**
     * Returns true if any Java extensions are used in WSDL generation.
     */
    public boolean isJavaMappingExtension();

    /**
     * Sets to use Java extensions in WSDL, e.g. eliminating auto-renaming of fields with the same name in extended class.
     * Default value is false.
     */
    public void setJavaMappingExtension(boolean use);

    /**
     * Returns classes that should be excluded from generation of WSDL. Contains String objects, representing full class names (e.g. java.util.Vector).
     */
    public java.util.Set getExcludedClasses();

    /**
     * Returns classes that should be included in the generation of WSDL. Contains String objects, representing full class names (e.g. java.util.Vector).
     * When classes are set to be included in WSDL, all other classes are implicitly excluded.
     */
    public java.util.Set getIncludedClasses();

    /**
     * Sets classes/packages to be included/excluded in the WebService. Strings in sets are full class names or mask (*.Class,PACKAGE.*,PACKAGE.CLASS)
     *
     * @param excludedClasses Contains classes that must not be mapped to schema if they are used. The value can be a class name or package
     * @param includedClasses Contains classes that must be mapped to schema if they are used (excludes default mapping). The value can be a class name or empty
     */
    public void setMappingSchemas(java.util.Set excludedClasses, java.util.Set includedClasses);

    /**
     * Test class by inclusion/exclusion rules. When class is included and some other is
     * excluded, we check package first. If some rule match in any list, result is determined by that rule.
     *
     * @param className the full class name
     * @return True if class conforms inclusion/exclusion rules (meaning it should be used in the WebService), false otherwise.
     */
    public boolean testClassInclusion(String className);

    /**
     * Returns true if fields of a complex type should be sorted when generating
     * WSDL. The tool picks up fields in a random order. If this flag is set,
     * the fields within a complextype are sorted and the output is deterministic.
     *
     * @return true if fields are sorted
     */
    public boolean isSortingFields();

    /**
     * Sets whether to sort fields of a complex type when generating WSDL.
     * The tool picks up fields in a random order. If this flag is set,
     * the fields within a complextype are sorted and the output is deterministic.
     *
     * @param sortFieldsLater if true, fields of a complexType are sorted
     */
    public void setSortingFields(boolean sortFieldsLater);

    /**
     * Returns SOAP encoding for service.
     *
     * @return The style of the SOAP encoding - allowed values are SOAP_USE_LITERAL or SOAP_USE_ENCODED
     * The default value is SOAP_USE_ENCODED.
     */
    public int getSOAPEncoding();

    /**
     * Sets SOAP encoding for service.
     *
     * @param soapEncoding SOAP encoding - allowed values are SOAP_USE_LITERAL or SOAP_USE_ENCODED.
     *                     The default value is SOAP_USE_ENCODED.
     */
    public void setSOAPEncoding(int soapEncoding);

    /**
     * Gets a value whether to generate arrays as multidimensional or base only.
     */
    public boolean isMultidimArrays();

    /**
     * Sets whether to generate arrays as multidimensional or base only
     */
    public void setMultidimArrays(boolean multidimArrays);

    /**
     * Sets DD for this compilation.
     */
    public void setDDProcessing(org.ixretia.wasp.dd.Processing dd);

    /**
     * Gets DD for current compilation.
     */
    public org.ixretia.wasp.dd.Processing getDDProcessing();

    /**
     * @param verbose print out information about progress?
     */
    public void setVerbose(boolean verbose);

    /**
     * @param verbose verbosity level
     */
    public void setVerbose(int verbose);

    /**
     * @return Java2Schema compiler verbosity
     */
    public boolean isVerbose();

    /**
     * Gets Serialization ID for this compilation.
     */
    public java.lang.String getSerializationID();

    /**
     * Sets Serialization ID for this compilation.
     */
    public void setSerializationID(java.lang.String serialization_id);

    /**
     * Set attachment type.
     *
     * @param type the attachment type
     */
    public void setAttachmentType(String type);

    /**
     * Get attachment type
     *
     * @return the attachment type
     */
    public String getAttachmentType();
}
