/*
 * Serializes a server-side object passed by reference as an interref structure holding a service
 * QName, a WSDL location, an instance ID and, optionally, port type names. Objects that are
 * already client web service proxies are handed to the inherited client logic. For other objects,
 * the service is looked up in the port type mapping registry. If it is found, the WSDL address and
 * ports come from the WSDL repository or from the current endpoint's service info. If it is not
 * found, processUnknownInterrefClass creates a generated service and registers it in the class
 * cache, the repository and the mapping registry. The object is then registered in the endpoint's
 * WSRegistry to get an instance ID.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.util.ClassCache;
import com.garnetor.wasp.InterfaceIntrospector;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.WSDLSchemas;
import com.garnetor.wasp.WSDLServiceInfo;
import com.garnetor.wasp.serialization.SerializationException;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.wsdl.WSDLRepositoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.transport.Connection;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.webservice.client.WebService;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class ServerInterrefSerializer extends ClientInterrefSerializer {
    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    public void grabReferences(Object data, SerializationContext serContext,
                               SerializationChain chain)
            throws MessageCreatingException {

        // Registers the object under the declared schema type of the member being written, so the
        // serialization context tracks it as a reference.
        serContext.registerReference(data, serContext.getCurrentMember().getType());
    }

    public void serialize(EncodingTokenWriter out, Object object, int[] arrayPos,
                          SerializationContext serContext,
                          SerializationChain chain)
            throws MessageCreatingException {
        String namespace = null;
        WebService ws = WebServiceHelper.getWebService(object);

        // A proxy returned by WebServiceHelper is serialized by the client-side superclass;
        // everything below handles local implementation objects only.
        if (ws != null) {
            super.serialize(out, object, arrayPos, serContext, chain);
            return;
        }

        // The member is captured before enterCurrentMember, and inStructure is the state that
        // leave restores at the end.
        Member member = serContext.getCurrentMember();
        SchemaContext.State inStructure = serContext.enterCurrentMember();

        // this will do typeCheck
        serContext.nextSchemaConstruct();

        // encoded use puts the interref elements into the interface namespace
        namespace = (getUse() == 1) ? "http://garnetor.com/interface" : null;
        // The call context, the endpoint context and their context data are used without null
        // checks, so serialize must run inside an active call that has an endpoint context.
        CallContext context = Current.getCallContext();
        ServiceEndpointContext wsContext = Current.getServiceEndpointContext();
        Map wsContextData = wsContext.getContextData();
        PortTypeMappingRegistry ptMappingRegistry =
                (PortTypeMappingRegistry)Context.getInstance(
                        "com.garnetor.wasp.PortTypeMappingRegistry");
        String ptMappingRegistryConfigName = getPortTypeMappingRegistryConfigName();
        // When this entry is Boolean TRUE, no WSDLServiceInfo is built and no port type names are
        // written; if it is absent, that counts as false.
        Boolean noPTMPassingObject = (Boolean)context.getContextData().get("wasp.service.NoPTMappingPassing");
        boolean noPTMPassing = noPTMPassingObject != null && noPTMPassingObject.booleanValue();
        // prepare data
        String address = null;
        String instID = null;
        // The lookup uses the exact runtime class of the object and the config name taken from the
        // endpoint context.
        QName serviceQName = ptMappingRegistry.getServiceForClass(ptMappingRegistryConfigName,
                                                                  object.getClass());
        List portTypeQNames = null;

        if (serviceQName != null) {
            // service exported for this object
            WSDLRepository wsdlRepo = (WSDLRepository)Context.getInstance(WSDL_REPO);
            WSDLRepository.ServiceInfo repoService = wsdlRepo.findService(serviceQName);
            SOAPServiceInfo serviceInfo = null;
            // A service known to the repository uses the document base URI of its definition as
            // the WSDL address.
            if (repoService != null) {
                // for loadable services use appropriate definition for creating ServiceInfo
                Definition def = repoService.getDefinition();
                address = def.getDocumentBaseURI();
                if (!noPTMPassing) {
                    Service s =
                            repoService.getService();

                    try {
                        serviceInfo = new WSDLServiceInfo(def, s, new WSDLSchemas(def));
                    } catch (SchemaException e) {
                        throw new SerializationException("Exception during creating wsdl service info",
                                                         e);
                    }
                }
            } else {
                // for embedded services use service info to check or use
                // corresponding WSDL definition to get WSDL.
                Connection connection = (Connection)context.getContextData().get("wasp.transport.connection");

                address = connection.getURI().toExternalForm();
                Map serviceInfoMap = (Map)wsContextData.get("wasp.service.info.map");
                serviceInfo = (SOAPServiceInfo) serviceInfoMap.get(null);
                // If the current service info describes the same service it is kept; otherwise the
                // definition is loaded from the repository by the connection address, and a
                // missing service throws.
                if (serviceQName.equals(serviceInfo.getServiceQName())) {
                    // use current service info
                } else {
                    // there are changes in wsdl, create wsdl from repo
                    // and check correctness
                    Definition def;
                    try {
                        def = wsdlRepo.getDefinition(address);
                    } catch (Exception e) {
                        throw new SerializationException(
                                "couldn't load service wsdl", e);
                    }
                    Service s = def.getService(serviceQName);
                    if (s == null)
                        throw new SerializationException("No definition found for service " +
                                                         serviceQName);
                    if (!noPTMPassing) {
                        try {
                            serviceInfo = new WSDLServiceInfo(def, s, new WSDLSchemas(def));
                        } catch (SchemaException e) {
                            throw new SerializationException(
                                    "Exception during creating wsdl service info",
                                    e);
                        }
                    }
                }
            }

            // The port type list is built only when there is at least one port; with zero ports it
            // stays null and no mapping information is written.
            if (!noPTMPassing && serviceInfo != null) {
                SOAPPortInfo[] portInfos = serviceInfo.getPortInfos();
                if (portInfos.length > 0) {
                    portTypeQNames = new ArrayList(portInfos.length);
                    for (int i = 0; i < portInfos.length; i++)
                        portTypeQNames.add(portInfos[i].getPortTypeQName());
                }
            }
        } else {
            // unknown class
            ServiceInfo si =
                    processUnknownInterrefClass(ptMappingRegistryConfigName,
                                                object.getClass(), null);
            if (si == null)
                throw new SerializationException("No service found for class " +
                                                 object.getClass().getName());
            serviceQName = si.getServiceQName();
            address = si.getWSDLUrl();
            portTypeQNames = si.getPortTypeQNames();
        }

        // The registry comes from the endpoint context data; an existing instance ID for this
        // object is reused, otherwise the object is registered to obtain one.
        WSRegistry registry = (WSRegistry)wsContext.getContextData().get(CORE_WS_REGISTRY);
        instID = registry.getServiceInstanceId(object);
        if (instID == null)
            instID = registry.registerService(object, false);


        QName typeQName;
        // The structure type is the member's declared schema type name, falling back to
        // Interrefs.IREF_TYPE_QNAME when the member has no type or an unnamed one.
        if (member.getType() != null && member.getType().getName() != null) {
            typeQName = member.getType().getName();
        } else {
            typeQName = Interrefs.IREF_TYPE_QNAME;
        }

        // Children are written in a fixed order: service, wsdl, instanceID if present, then port
        // type mapping data if present, all in the namespace chosen above.
        out.writeStructureStart(member.getName(), typeQName, arrayPos, null);
        out.writeQName(new QName(namespace, "service"), null, serviceQName, null, null);
        out.writePrimitive(new QName(namespace, "wsdl"), null, address, null, null);
        if (instID != null)
            out.writePrimitive(new QName(namespace, "instanceID"), null, instID, null, null);
        if (portTypeQNames != null)
            serializePTMappingInformation(out, serContext, portTypeQNames, namespace);

        out.writeStructureEnd();

        serContext.leave(inStructure);
    }

    private static final String CORE_WS_REGISTRY = "core.ws_registry";

    /**
     * Returns null when there is no endpoint context; otherwise returns whatever config name is
     * stored under the key, which may itself be null.
     */
    protected String getPortTypeMappingRegistryConfigName() {
        ServiceEndpointContext wsc = Current.getServiceEndpointContext();
        if (wsc == null)
            return null;
        Map context = wsc.getContextData();
        return (String)context.get("wasp.JavaAdaptor.PortTypeMappingRegistryConfig");
    }

    /**
     * Plain holder for an interref target; the constructor and setters keep the given list
     * reference as is.
     */
    public static class ServiceInfo {
        private QName serviceQName;
        private String wsdlUrl;
        private List portTypeQNames;

        public ServiceInfo() {
        }

        public ServiceInfo(QName serviceQName, String wsdlUrl,
                           List portTypeQNames) {
            this.serviceQName = serviceQName;
            this.wsdlUrl = wsdlUrl;
            this.portTypeQNames = portTypeQNames;
        }

        public QName getServiceQName() {
            return serviceQName;
        }

        public void setServiceQName(QName serviceQName) {
            this.serviceQName = serviceQName;
        }

        public String getWSDLUrl() {
            return wsdlUrl;
        }

        public void setWSDLUrl(String wsdlUrl) {
            this.wsdlUrl = wsdlUrl;
        }

        public List getPortTypeQNames() {
            return portTypeQNames;
        }

        public void setPortTypeQNames(List portTypeQNames) {
            this.portTypeQNames = portTypeQNames;
        }
    }

    /**
     * Builds and registers a generated service for a class with no known mapping. sURI defaults to
     * the URI of the current transport connection. The service QName uses the service URI as its
     * namespace and the class UID as its local part, with '$' replaced by '_', so a UID "X$Y"
     * becomes "X_Y". The WSDL URL points to the wsdlGenerator location on the same URI and carries
     * the class, serviceURI and, if set, protocol parameters.
     */
    public static ServiceInfo processUnknownInterrefClass(String ptmRepoConfig, Class clazz,
                                                          URI sURI)
            throws MessageCreatingException {
        CallContext context = Current.getCallContext();
	
	if (sURI == null)
	    sURI =
		((Connection)context.getContextData().get("wasp.transport.connection")).getURI();

        String serviceURI = sURI.toExternalForm();
        String clazzName = clazz.getName();
        String clazzUID =
                ClassHelper.getClassUID(clazz);

        // in wsdl, we cant have $ in the name, so we need to convert it
        String convertedClazzUID = clazzUID.replace('$', '_');

        ServiceInfo ret = new ServiceInfo();

        // This check runs after the UID is computed but before anything is cached or registered,
        // so an interface leaves no entries behind.
        if (clazz.isInterface())
            throw new MessageCreatingException("Unable to process interface classes!");

        QName serviceQName = new QName(serviceURI, convertedClazzUID);
        ret.setServiceQName(serviceQName);

        Endpoint endpoint = new Endpoint(sURI);
        endpoint.setLocation("/internal/java/wsdlGenerator/");
        endpoint.setParameter("class", clazzName);
        endpoint.setParameter("serviceURI", serviceURI);
        String protocol = (String)context.getContextData().get("wasp.xml.protocol");
        if (protocol != null)
            endpoint.setParameter("protocol", protocol);
        ret.setWSDLUrl(endpoint.toExternalForm());
        // The key combines the service URI and the class name, for example "S: a.B", so the same
        // class can be cached separately under different service URIs.
        ClassCache.setClassForName(serviceURI + ": " + clazzName,
                                   clazz);

        Class[] interfaces = InterfaceIntrospector.getExportInterfaces(clazz);
        List portTypeQNames = new ArrayList(5);
        PortTypeMappingRegistry ptMappingRegistry =
                (PortTypeMappingRegistry)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");

        WSDLRepository wsdlRepo = (WSDLRepository)Context.getInstance(WSDL_REPO);
        // Only WSDLRepositoryImpl offers _registerService and _registerPort; any other
        // implementation fails here, after the class cache entry has been made but before any
        // repository or mapping registration.
        if (!(wsdlRepo instanceof WSDLRepositoryImpl)) {
            throw new RuntimeException("Unknown WSDLRepository implementation!");
        }

        ((WSDLRepositoryImpl)wsdlRepo)
                ._registerService(ret.getWSDLUrl(),
                                  serviceQName);

        // Records the class-to-service mapping under the given config name.
        ptMappingRegistry.setImplementationMapping(ptmRepoConfig,
                                                   clazz,
                                                   ret.getServiceQName());


        // For each export interface, this loop caches the class, builds a port type QName and
        // registers a port named by the raw interface UID. It also maps that port type back to the
        // interface. For service URI S and interface UID U, the port type is {S/U}U, and U is not
        // converted here.
        for (int i = 0; i < interfaces.length; i++) {
            String cName = interfaces[i].getName();
            ClassCache.setClassForName(serviceURI + ": " + cName,
                                       interfaces[i]);

            String cUID =
                    ClassHelper.getClassUID(interfaces[i]);
            QName ptQName = new QName(serviceURI + "/" + cUID, cUID);

            portTypeQNames.add(ptQName);

            ((WSDLRepositoryImpl)wsdlRepo)
                    ._registerPort(ret.getWSDLUrl(),
                                   serviceQName, cUID, ptQName);

            ptMappingRegistry.setInterfaceMapping(ptmRepoConfig,
                                                  ptQName,
                                                  interfaces[i]);
        }
        ret.setPortTypeQNames(portTypeQNames);
        return ret;
    }

    private static final String WSDL_REPO = "org.garnetor.wasp.wsdl.WSDLRepository";
}
