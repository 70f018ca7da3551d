package org.garnetor.wasp.tools.java2wsdl;

import java.lang.reflect.Method;

import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;

/**
 * Interface for compilation from Java to WSDL.
 */
public interface Java2WSDL {
    /**
     * Generated WSDL document will contain <code>&lt;wsdl:service&gt;</code> element.
     */
    public static final int MODE_TO_SERVICE = 256;
    /**
     * Generated WSDL document will contain <code>&lt;wsdl:binding&gt;</code> element.
     */
    public static final int MODE_TO_BINDING = 257;
    /**
     * Generated WSDL document will contain <code>&lt;wsdl:portType&gt;</code> element.
     */
    public static final int MODE_TO_PORTTYPE = 258;

    /**
     * RPC style binding.
     */
    public static final int BINDING_STYLE_RPC = 272;
    /**
     * Document style binding.
     */
    public static final int BINDING_STYLE_DOCUMENT = 273;
    /**
     * Wrapped document style binding.
     */
    public static final int BINDING_STYLE_WRAPPED = 274;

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
     * All attachments are added as inout to MIME.
     */
    public static final int MODE_ATTACHMENTS_AS_INOUT = 288;
    /**
     * All attachments used as parameter are added as in to MIME.
     */
    public static final int MODE_ATTACHMENTS_AS_IN = 289;


    /**
     * SOAP 1.1 Protocol
     */
    public static final int PROTOCOL_SOAP11 = 305;
    /**
     * SOAP 1.2 Protocol
     */
    public static final int PROTOCOL_SOAP12 = 306;
    /**
     * HTTP GET Protocol
     */
    public static final int PROTOCOL_HTTPGET = 308;
    /**
     * SOAP 1.1 and SOAP 1.2 Protocol
     */
    public static final int PROTOCOL_SOAP11_SOAP12 = 307;

    /**
     * DIME Attachment Type
     */
    public static final String ATTACHMENT_TYPE_DIME = "application/dime";
    /**
     * MIME Attachment Type
     */
    public static final String ATTACHMENT_TYPE_MIME = "multipart/related";

    /**
     * Plain holder for one service's name and soap:address endpoint, with public mutable fields
     * and no constructor arguments. Both fields start as null until assigned. Instances are the
     * values in the map from getNamespaceMapping(), keyed by target namespace, and in the map from
     * getServiceMapping(), keyed by the full package or interface name. Because setServiceMapping
     * keeps its map by reference, changing a field on an instance that is already in that map
     * changes the generated service.
     */
    public static class ServiceDefinition {

        /**
         * Name of the service.
         */
        public String wsdlServiceName;

        /**
         * Used in service element to define soap:address.
         */
        public String endpointURI;
    }

    /**
     * Processes given interface and method mapppings go DefinitionHolder.
     * Used wsdlServiceName and endpointURI obtained from DDTarget specified to class.
     *
     * @param javaClass iterface to process
     * @see #setServiceMapping
     * @see #process
     */
    public void process(Class javaClass);

    /**
     * Processes given interfaces and method mapppings go DefinitionHolder.
     * Used wsdlServiceName and endpointURI obtained from DDTarget specified to each class.
     *
     * @param javaClasses array of interfaces to process
     * @see #setServiceMapping
     * @see #process
     */
    public void process(Class[] javaClasses);

    /**
     * Generates WSDL document for given Java interface. The WSDL Definition is NOT added
     * to DefinitionHolder. Used wsdlServiceName and endpointURI obtained from DDTarget
     * specified to class.
     * The Definition Map is updated to contain all definitions for imported namespaces.
     *
     * @param javaClass Class you want to generate the WSDL Definition for
     * @see #generateDefinitions
     */
    public javax.wsdl.Definition generateDefinition(Class javaClass);

    /**
     * Function will generate WSDL Definitions for given interface.
     * The first definition in array (javax.wsdl.Definition[0]) will always contain all
     * the classes from given interface. If import feature is not used, only one definition
     * is returned. Otherwise generated definition will contain import elements to other
     * definitions in array.
     * Definitions in array represent namespace hierarchy. The first definition in array
     * has the highest priority. The definition contains all utility classes from given
     * interface and even from lower definitions in array.
     *
     * @see javax.wsdl.Definition
     */
    public javax.wsdl.Definition[] generateDefinitions(Class javaClass);

    /**
     * @see #generateDefinitions
     */
    public javax.wsdl.Definition[] generateDefinitions(Class[] javaClasses);

    /**
     * Sets CompilerIO to be used for outputting messages.
     *
     * @param io the CompilerIO
     */
    public void setCompilerIO(org.garnetor.wasp.tools.CompilerIO io);

    /**
     * Returns CompilerIO to be used for outputting messages.
     */
    public org.garnetor.wasp.tools.CompilerIO getCompilerIO();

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
     * Returns in which way attachments should be processed
     *
     * @return attachment mapping mode
     */
    public int getAttachmentsMappingMode();

    /**
     * Sets in which way attachments should be processed
     *
     * @param attachmentsMappingMode attachment mapping mode
     */
    public void setAttachmentsMappingMode(int attachmentsMappingMode);

    /**
     * Returns Java package to XML namespace mapping.
     */
    public java.util.Map getPackageMapping();

    /**
     * Sets the Java package to XML namespace mapping. The format of <code>packageMap</code>
     * is the following:
     * <pre>
     *<br>
     *Map namePackMap = new HashMap();<br>
     *namePackMap.put("FullPackageName", "TargetNamespace");<br>
     *setPackageMapping( namePackMap );<br>
     *</pre>
     * e.g. packageName can be "com.acme.service" and targetNamespace can be "http://www.acme.example" .
     * Each package correspond to one target namespace, but each namespace can correspond to more packages.
     * Also, this Map can exist as part of DD object. Then don't use setPackageMapping, but only add Map to DD
     * and call setDDProcessing method.
     * The Map contents is not copied but referenced, so any changes to that Map will affect namespace mappings.
     *
     * @see #setDDProcessing
     */
    public void setPackageMapping(java.util.Map packageMap);

    /**
     * Gets service names and endpoint URI of namespaces.
     * Keys are the target namespace, values are Java2WSDL.ServiceDefinition objects containing relevant info.
     */
    public java.util.Map getNamespaceMapping();

    /**
     * Sets service names and endpoint URI of namespaces.
     * Keys are the target namespace, values are Java2WSDL.ServiceDefinition objects containing relevant info.
     */
    public void setNamespaceMapping(java.util.Map namespaceMap);

    /**
     * Gets service names and endpoint URI services.
     * Keys are the complete package/interface name, values are Java2WSDL.ServiceDefinition objects containing relevant info.
     */
    public java.util.Map getServiceMapping();

    /**
     * Sets service names and endpoint URI services.
     * Keys are the complete package/interface name, values are Java2WSDL.ServiceDefinition objects containing relevant info.
     * The Map contents is not copied but referenced, so any changes to that Map will affect namespace mappings.
     */
    public void setServiceMapping(java.util.Map serviceMap);

    /**
     * Sets what mapping of interface should be used. In any case namespace is always assumed
     * to be same in this situation as defined by targetNamespace.
     * If there are more mappings, they are processed in this order:
     * <ul>
     * <li>TO_BINDING - makes WSDL suitable as binding part
     * <li>TO PORTTYPE - makes WSDL suitable as portType part
     * <li>TO_SERVICE - makes WSDL suitable as service+port part
     * </ul>
     *
     * @param mode int which can have one of these values:
     *             MODE_TO_SERVICE (default)
     *             MODE_TO_PORTTYPE
     *             MODE_TO_BINDING
     */
    public void setMode(int mode);

    /**
     * Returns what mapping of interface should be used. In any case namespace is always assumed
     * to be same in this situation as defined by targetNamespace.
     * If there are more mappings, they are processed in this order:
     * <ul>
     *  <li>TO_BINDING - makes WSDL suitable as binding part
     *  <li>TO PORTTYPE - makes WSDL suitable as portType part
     *  <li>TO_SERVICE - makes WSDL suitable as service+port part
     * </ul>
     *
     * @return mode
     */
    public int getMode();

    /**
     * Returns all classes that are excluded from WSDL file. String objects are returned.
     */
    public java.util.Set getExcludedClasses();

    /**
     * Returns classes that should be included in the generation of WSDL. When classes are set to be included in WSDL,
     * all other classes are implicitly excluded.
     */
    public java.util.Set getIncludedClasses();

    /**
     * Returns methods that are excluded from WSDL file. java.lang.reflect.Method objects are returned.
     */
    public java.util.Set getExcludedMethods();

    /**
     * Returns methods that should be included in the generation of WSDL. When classes are set to be included in WSDL,
     * all other classes are implicitly excluded. java.lang.reflect.Method objects are returned.
     */
    public java.util.Set getIncludedMethods();

    /**
     * Sets classes/methods to be included/excluded from the WebService. Strings in sets are full class names or mask (*.Class,PACKAGE.*,PACKAGE.CLASS).
     * When any java.lang.reflect.Method will be in included set, all other methods will be excluded.
     *
     * @param excludedClasses, Contains classes that must not be mapped to schema if they are used.
     *                         The value can be a class name or package.
     * @param includedClasses, Contains classes that must be mapped to schema if they are used.
     *                         The value can be a class name or empty.
     */
    public void setMappingSchemas(java.util.Set excludedClasses, java.util.Set includedClasses);

    /**
     * Test class by inclusion and exclusion rules. When class is included and some other is excluded,
     * We check package first. If some rule match in any list, result is determined by that rule.
     *
     * @param className the full class name
     * @return True if class conforms where class doesn't match included classes and match some rules of excluded classes,
     *         or class doesn't match included classes and doesn't match any rules of excluded classes.
     */
    public boolean testClassInclusion(String className);

    /**
     * Test method by inclusion and exclusion rules. If method is in excluded list - return false.
     * If included list is empty - return true (all methods can be used). If any method is included
     * - return true for such method, and false for others.
     *
     * @param methodName the method name
     * @return True if method conforms rules, false otherwise.
     */
    public boolean testMethodInclusion(String methodName);

    /**
     * Methods marked as oneWay. Set can be set via setOneWayMethods or by DD.
     *
     * @return A Set of the oneWay methods.
     */
    public java.util.Set getOneWayMethods();

    /**
     * Methods marked as oneWay. Set can be set via setOneWayMethods or by DD.
     *
     * @param oneWayMethods A Set of the oneWay methods.
     */
    public void setOneWayMethods(java.util.Set oneWayMethods);

    /**
     * Set one method to oneWay or mustComplete. There should be used Class.getMethod because of overloading if needed.
     */
    public void setOneWayMethod(Method method, boolean oneWay);

    /**
     * Determines if Method is oneWay or mustComplete.
     */
    public boolean isOneWayMethod(Method method);

    /**
     * Returns Set of Class objects representing classes that shouldn't be mapped as part of any method, but need
     * to be mapped explicitly.
     *
     * @return A Set containing Class objects.
     */
    public java.util.Set getExtraTypes();

    /**
     * Sets Set of Class objects representing classes that shouldn't be mapped as part of any method, but need
     * to be mapped explicitly.
     *
     * @param extraTypes A Set containing Class objects.
     */
    public void setExtraTypes(java.util.Set extraTypes);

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
     * @param verbose print out information about progress?
     */
    public void setVerbose(boolean verbose);

    /**
     * @param verbose verbosity level
     */
    public void setVerbose(int verbose);

    /**
     * @return Java2WSDL compiler verbosity
     */
    public boolean isVerbose();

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
     * @param sort if true, fields of a complexType are sorted
     */
    public void setSortingFields(boolean sort);

    /**
     * Returns Java class inheritance to XML schema mapping.
     */
    public java.util.Map getInheritanceMapping();

    /**
     * Sets the inheritance mapping between Java classes and XML schema. Key in the Map is
     * the name of the class (e.g. this.getClass().getName()) and value is the inheritance position
     * (e.g. 0 for the topmost class, 1 for descendants of that class etc.)
     */
    public void setInheritanceMapping(java.util.Map mapping);

    /**
     * Returns classpath used by the compiler, or null
     */
    public String getClasspath();

    /**
     * Sets classpath for compiler. All referenced classes have to reside on
     * classpath.
     */
    public void setClasspath(String classpath);

    /**
     * Returns classloader used by the compiler, or null
     */
    public ClassLoader getClassloader();

    /**
     * Sets classloader for compiler. All referenced classes have to
     * be accessible from the classloader.
     */
    public void setClassloader(ClassLoader classloader);

    /**
     * Methods marked as multipart.
     * Set can be set programmatically or by DD.
     *
     * @return Set containing Method objects.
     */
    public java.util.Set getMultipartMethods();

    /**
     * Methods marked as multipart.
     * Set can be set programmatically or by DD.
     *
     * @param multipartMethods Set containing Method objects.
     */
    public void setMultipartMethods(java.util.Set multipartMethods);

    /**
     * Gets the re-use mode status.
     *
     * @return true if types are reused
     * @see #setReusingTypes
     */
    public boolean isReusingTypes();

    /**
     * Sets the re-use mode of types. It is used typically when earlier graph is transfered
     * to new one, which is modified and old graph is destroyed (or not used again). Under this condition
     * some objects can be mapped to one, but two distinct XML types.
     *
     * @param reuseTypes the re-use mode
     */
    public void setReusingTypes(boolean reuseTypes);

    /**
     * Will be type mapped in runtime operation, so it may happen that compiler don't see some
     * objects in inheritance hierarchy.
     *
     * @param serializationId the runtime mode
     */
    public void setRuntimeMode(String serializationId);

    /**
     * Will be type mapped in runtime operation, so it may happen that compiler don't see some
     * objects in inheritance hierarchy.
     *
     * @return true if the compiler runs in runtime mode
     */
    public boolean isRuntimeMode();

    /**
     * Gets Serialization ID for this compilation.
     */
    public String getSerializationID();

    /**
     * Sets Serialization ID for this compilation.
     */
    public void setSerializationID(String serializationId);

    /**
     * Returns whether the compiler in runtime mode analyses all classes.
     */
    public boolean isIntrospectingSources();

    /**
     * If true the compiler in runtime mode analyses all classes and load them if neccessary to
     * avoid missing types, which can happen in automatic bean mapping.
     *
     * @param introspectingSources whether to analyse all classes
     */
    public void setIntrospectingSources(boolean introspectingSources);

    /**
     * Returns binding style of the service.
     *
     * @return The binding style - allowed values are BINDING_STYLE_RPC, BINDING_STYLE_DOCUMENT or BINDING_STYLE_WRAPPED.
     * The default value is BINDING_STYLE_RPC.
     */
    public int getBindingStyle();

    /**
     * The binding style - allowed values are BINDING_STYLE_RPC, BINDING_STYLE_DOCUMENT or BINDING_STYLE_WRAPPED.
     * The default value is BINDING_STYLE_RPC.
     * <p/>
     * Should be called before setMode(MODE_TO_SERVICE).
     *
     * @param bindingStyle the binding style
     */
    public void setBindingStyle(int bindingStyle);

    /**
     * Returns the style of the SOAP encoding. Allowed values are SOAP_USE_LITERAL or SOAP_USE_ENCODED.
     * The default value is SOAP_USE_ENCODED.
     */
    public int getSOAPEncoding();

    /**
     * Sets the style of the SOAP encoding.
     * Allowed values are SOAP_USE_LITERAL or SOAP_USE_ENCODED.
     * The default value is SOAP_USE_ENCODED.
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
     * Returns SOAP Protocol of bindings.
     */
    public int getProtocol();

    /**
     * Sets SOAP Protocol of bindings.
     * Permitted: PROTOCOL_SOAP11, PROTOCOL_SOAP12, PROTOCOL_HTTPGET, PROTOCOL_SOAP11_SOAP12
     * The default value is PROTOCOL_SOAP11
     */
    public void setProtocol(int protocol);

    /**
     * Takes an array of Header as in and an array of Schema as out. The interface states no
     * further contract for either array.
     */
    public void addHeaders(Header[] in, Schema[] out);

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

    /**
     * Sets DD for this compilation.
     *
     * @param dd the DD processing
     */
    public void setDDProcessing(org.ixretia.wasp.dd.Processing dd);

    /**
     * Gets DD for current compilation.
     */
    public org.ixretia.wasp.dd.Processing getDDProcessing();
}
