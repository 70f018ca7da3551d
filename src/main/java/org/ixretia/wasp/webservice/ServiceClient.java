package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.rpc.WaspCall;

/**
 * This class defines overall lookup interface for Web Service clients.
 *
 * @swamp.doc.overview
 */
public abstract class ServiceClient implements Processing {
   /**
    * No direct instantiation is allowed.
    *
    */
   protected ServiceClient() {

   }


   /**
    * The static method that creates service client
    * without WSDL location.
    */
   public static ServiceClient create() {
      // The cast selects the String overload. A bare null would be ambiguous among create(String),
      // create(ServiceClient) and create(Class) and would not compile.
      return create((String) null);
   }


   /**
    * The static method that creates service client for
    * the specified WSDL location.
    *
    * @param wsdlLocation location of WSDL document
    */
   public static ServiceClient create(String wsdlLocation) {
      // The cast picks create(String, Map) rather than create(String, Class). A null location and
      // null properties are passed on unchanged.
      return create(wsdlLocation, (Map) null);
   }


   /**
    * The static method that creates service client for
    * the specified WSDL location and context data.
    *
    * @param wsdlLocation location of WSDL document
    * @param properties context data
    */
   public static ServiceClient create(String wsdlLocation, Map properties) {
      // Every factory method ends in a ServiceClientImpl. This is the single place where location
      // and properties reach the constructor.
      return new ServiceClientImpl(wsdlLocation, properties);
   }


   /**
    * The static method that creates service client based on another client.
    *
    * @param reference service client which is used as the base of the new one
    */
   public static ServiceClient create(ServiceClient reference) {
      // The new client is built only from the reference. No location, properties or interface are
      // set here.
      return new ServiceClientImpl(reference);
   }


   /**
    * The static method that creates service client directly from specified
    * interface.
    */
   public static ServiceClient create(Class ifc) {
      // The location and properties are both null, so the client starts without a WSDL. The
      // interface is bound only after construction.
      ServiceClient client = new ServiceClientImpl(null, null);
      client.setInterface(ifc);
      return client;
   }

   /**
    * The static method that creates service client based on specified WSDL location,
    * and binds it to specified interface.
    *
    * @param wsdlLocation location of WSDL document
    */
   public static ServiceClient create(String wsdlLocation, Class ifc) {
      // Properties are null here. Binding happens after the constructor has received the location,
      // so setInterface sees a client whose location is already set.
      ServiceClient client = new ServiceClientImpl(wsdlLocation, null);
      client.setInterface(ifc);
      return client;
   }

   /**
    * The static method that creates service client
    * located as specified by input WSDL URI and used to create
    * proxy for specified interface.
    *
    * @param wsdlLocation location of WSDL document.
    *        See {@link ServiceClient#create(String)}
    * @param ifc interface the service client is bound to
    * @param properties context data
    */
   public static ServiceClient create(String wsdlLocation, Class ifc, Map properties) {
      // The constructor applies location and properties first, and the interface is bound last, as
      // in every create method here.
      ServiceClient client = new ServiceClientImpl(wsdlLocation, properties);
      client.setInterface(ifc);
      return client;
   }


   /**
    * The static method that creates service client
    * based on another client, with the specified WSDL location
    * and interface.
    *
    * @param wsdlLocation location of WSDL document
    * @param ifc interface the service client is bound to
    * @param reference service client which is used as the base of the new one
    */
   public static ServiceClient create(String wsdlLocation, Class ifc, ServiceClient reference) {
      // The reference supplies the base state. The location and interface given here are applied
      // to the new client afterwards.
      ServiceClient client = new ServiceClientImpl(reference);
      // The location is set before the interface, so setInterface runs against the final location,
      // matching the order used by the other factory methods.
      client.setWSDLLocation(wsdlLocation);
      client.setInterface(ifc);
      return client;
   }

   /**
    * Gets implementation configurable
    *
    * @return configurable set for this lookup environment.
    */
   public abstract Configurable getConfigurable();

   /**
    *  Sets implementation configurable.
    */
   public abstract void setConfigurable(Configurable configurable);


   /**
    * Returns the context of this service client.
    */
   public abstract ServiceClientContext getContext();

   /**
    * The access method for CallContext.
    */
   public abstract CallContext getCallContext();

   /**
    * Gets the transport used for asynchronous invocations.
    *
    * @return name of async transport
    */
   public abstract String getAsyncTransport();

   /**
    * Sets the transport used for asynchronous invocations.
    *
    * @param async name of async transport
    */
   public abstract void setAsyncTransport(String async);

   /**
    * This method gets the timeout for asynchronous invocations
    *
    * @return timeout value
    */
   public abstract int getAsyncTimeout();

   /**
    * This method sets the timeout for asynchronous invocations
    *
    * @param timeout the new timeout value
    */
   public abstract void setAsyncTimeout(int timeout);

   /**
    * This method returns URL of resource based on access mechanism by
    * involved ServiceClientContext instance.
    *
    * @param resourceName name of resource to get.
    */
   public abstract String getResource(String resourceName);

   /**
    * This method returns an InputStream for the specified resource.
    *
    * @param resourceName name of resource to get
    * @return an input stream which can be used to access resource
    */
   public abstract InputStream getResourceAsStream(String resourceName) throws IOException;

   /**
    * Logs service client's event.
    *
    * @param event event text to log.
    */
   public abstract void log(String event);

   /**
    * Logs service client's event.
    *
    * @param event event text to log.
    * @param throwable exception associated with an event or null
    */
   public abstract void log(String event, Throwable throwable);
   
   /**
    * Sets the TCP connection timeout
    * @param timeout timeout in millis
    */
   public abstract void setConnectionTimeout(int timeout);
   /**
    * Gets the TCP connection timeout
    */
   public abstract int getConnectionTimeout();

   /**
    * Gets interface this client is bound to
    */
   public abstract Class getInterface();
   /**
    * Binds client with specified interface.
    */
   public abstract void setInterface(Class serviceInterface);
   
   /**
    * Lookups for endpoint in this ServiceClient environment and binds it to
    * given interface.
    *
    * @param serviceInterface see {@link #setInterface(Class)}
    */
   public abstract Object createProxy(Class serviceInterface) throws LookupException;
   
   /**
    * Returns proxy created for interface set by previous call to
    * {@link #setInterface(Class)}.
    */
   public abstract Object getProxy();

   /**
    * Creates dynamic invocation object bound to chosen/preconfigured WSDL description
    * and named port.
    *
    * @return call instance
    * @param portName the name of the port
    */
   public abstract WaspCall createCall(String portName) throws LookupException;


   /**
    * Creates dynamic invocation object bound to chosen/preconfigured WSDL description.
    *
    * @return call instance
    */
   public abstract WaspCall createCall() throws LookupException;


   /**
    * Gets the WSDL definition used by this Service Client.
    *
    * @return WSDL definition
    */
   public abstract Definition getWSDL() throws LookupException;


   /**
    *
    * Sets WSDL directly to this Service Client.
    *
    * @param wsdl instance of WSDL that will be used for service address resolution
    */
   public abstract void setWSDL(Definition wsdl);


   /**
    * Sets the WSDL Location
    *
     * @param location the new WSDL location used 
    */
   public abstract void setWSDLLocation(String location);
   

   /**
    * Gets the WSDL location.
    *
    * @return wsdl location
    */
   public abstract String getWSDLLocation();


   /**
    * Sets the WSDL service name.
    *
    * @param name the service name to use from WSDL document.
    */
   public abstract void setWSDLServiceName(QName name);


   /**
    * Gets the WSDL service name associated with this service client.
    *
    * @return the service qname
    */
   public abstract QName getWSDLServiceName() throws LookupException;


   /**
    * Sets the WSDL portname.
    *
    * @param name the port name to use.
    */
   public abstract void setWSDLPortName(String name);

   /**
    * Gets the WSDL Port name associated with this ServiceClient.
    *
    * @return WSDL Port name related to this ServiceClient.
    */
   public abstract String getWSDLPortName() throws LookupException;

   /**
    * Sets the SOAP service address of the related service.
    *
    * @param url SOAP service address
    */
   public abstract void setServiceURL(String url);


   /**
    * Gets the SOAP service address for related service.
    *
    * @return the service address
    */
   public abstract String getServiceURL() throws LookupException;


   /**
    * Gets the attributes of this ServiceClient.
    *
    * @return the attributes
    */
   public abstract Attributes getAttributes();

   /**
    * This method adds service client listener that will be
    * notified when some change in service client state occurs.
    *
    * @param listener listener to add to ServiceClient
    */
   public abstract void addListener(ServiceClientListener listener);

   /**
    * Removes the previously added listener from ServiceClient.
    *
    * @param listener listener to remove from ServiceClient
    */
   public abstract void removeListener(ServiceClientListener listener);

   /**
    * This method gives access to the service client interceptors.
    *
    * @return the interceptors instance
    * @see org.ixretia.wasp.webservice.Interceptors
    */

   public abstract Interceptors getInterceptors();


   /**
    * Gets this service client's handler manager.
    *
    * @return handler manager for this ServiceClient
    * @see org.ixretia.wasp.webservice.Handlers
    */
    public abstract Handlers getHandlers();

   /**
    * This method returns object for registration of header processors.
    *
    * @see org.ixretia.wasp.webservice.HeaderProcessors
    */
   public abstract HeaderProcessors getHeaderProcessors();
}
