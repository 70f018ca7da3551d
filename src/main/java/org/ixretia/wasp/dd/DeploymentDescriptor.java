/*
 * Declares a mutable model of a package deployment descriptor. It has scalar properties with
 * getters and setters, and for each kind of part an add method that returns the new part, paired
 * with a getter for all such parts. Most add methods take a name, declare DuplicatedNameException
 * and have a Map getter. Exports, dependencies and service clients come back as a List.
 */
package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * A deployment descriptor. Use it to construct a deployment descriptor of
 * your application programatically.
 */
public interface DeploymentDescriptor extends ConfigurablePart, ExtensiblePart, DocumentablePart {

    /**
     * The same three package namespace strings that PackageRepository declares.
     */
    public static final String NAMESPACE_PACKAGE_1_0 = "http://ixretia.com/wasp/package/1.0";
    public static final String NAMESPACE_PACKAGE_1_1 = "http://ixretia.com/wasp/package/1.1";
    public static final String NAMESPACE_PACKAGE_1_2 = "http://ixretia.com/wasp/package/1.2";

    public String getNamespace();

    public String getTargetNamespace();

    public void setTargetNamespace(String targetNamespace);

    public String getName();

    public void setName(String name);

    public Version getVersion();

    /**
     * Takes the version as a string and returns a Version object, unlike the plain setters, which
     * return void.
     */
    public Version setVersion(String version);

    public boolean isLibrary();

    public void setLibrary(boolean isLibrary);

    public boolean isClientPackage();

    public void setClientPackage(boolean isClient);

    public Interceptor addInterceptor(String name, String className)
            throws DuplicatedNameException;

    public Map getInterceptors();

    /**
     * Takes a QName and a version string, and declares DuplicatedNameException even though
     * getDependencies returns a List.
     */
    public Dependency addDependency(QName name, String version) 
            throws DuplicatedNameException;

    public List getDependencies();

    public Packager getPackager();

    /**
     * Like setVersion, takes a type string and returns a Packager.
     */
    public Packager setPackager(String type);

    public Endpoint getLicense();

    public void setLicense(Endpoint licenseLocation);

    public String getLocation();

    /**
     * The only setter that declares IllegalStateException.
     */
    public void setLocation(String location) throws IllegalStateException;

    public Serialization addSerialization(String type, String qnames,
            String options) throws DuplicatedNameException;

    public Map getSerializations();

    public FaultSerialization addFaultSerialization(String type, String qnames,
            String options) throws DuplicatedNameException;

    public Map getFaultSerializations();

    public Processing addProcessing(String name) throws DuplicatedNameException;

    public Map getProcessings();

    public ServiceEndpoint addServiceEndpoint(
            String path, String mimeType, ServiceInstance instance)
            throws DuplicatedNameException;

    public Map getServiceEndpoints();

    public HeaderProcessor addHeaderProcessor(String name, String className)
            throws DuplicatedNameException;

    public Map getHeaderProcessors();

    public Handler addHandler(String name, String className) throws DuplicatedNameException;

    public Map getHandlers();

    /**
     * Takes no name and declares no DuplicatedNameException.
     */
    public Export addExport();

    public List getExports();

    public Transport addTransport(String name, String className)
            throws DuplicatedNameException;

    public Map getTransports();

    public Module addModule(String name, String className) throws DuplicatedNameException;

    public Map getModules();

    public ServiceInstance addServiceInstance(String name, String className) throws DuplicatedNameException;

    public Map getServiceInstances();

    /**
     * Declares no DuplicatedNameException and is paired with a List getter.
     */
    public ServiceClient addServiceClient(QName serviceName,
            Endpoint serviceClient);

    public List getServiceClients();

    public TypeMapping addTypeMapping(String name)
            throws DuplicatedNameException;

    public Map getTypeMappings();

    public Listener addListener(String name, String className) throws DuplicatedNameException;

    public Map getListeners();
}
