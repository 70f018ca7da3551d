/*
 * Holds a web service client's address, settings and contexts, and hands out proxies and Call
 * objects that run against it. The address is a service URL that was set or, failing that, the
 * soap:address of a WSDL port. getServiceURL finds it through getWSDLServiceName, getWSDLPortName
 * and getAddress, and the WSDL is loaded lazily from the WSDLRepository. Client data lives in
 * contextData, which backs the ServiceClientContext and is the parent map of every call context
 * built here. startProcessing and endProcessing must be paired on one thread: the first swaps this
 * client's contexts into CurrentImpl's thread record, the second puts the saved values back.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.client.config.ServiceConfig;
import com.ixretia.wasp.async.AsyncCallbackService;
import com.ixretia.wasp.client.BCAwareClientProxy;
import com.ixretia.wasp.rpc.WaspCallImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.webservice.Attributes;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Handlers;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceClientListener;

/**
 * The service client: where the service is (a service URL, or the soap:address of a port of
 * the WSDL at its location), its settings (from a <code>serviceClient</code> config entry read
 * through ServiceConfig: handlers, transportInterceptors, asyncProtocol, asyncTimeout), its
 * context and the call context its calls run in.
 */
public class ServiceClientImpl extends ServiceClient
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ServiceClientImpl");

    /** Handler chain used when the config names none. */
    public static final String DEFAULT_HANDLERS = "DefaultClientHandlers";

    /**
     * Synchronized map shared by the client context and used as the parent of callContext and of
     * each cloneCurrentSaver copy. The copy constructor copies its entries into a map of its own
     * instead of sharing it.
     */
    private Map contextData = Collections.synchronizedMap(new HashMap());
    private ServiceClientContext context = new ContextImpl();
    private CallContextImpl callContext = new CallContextImpl(contextData);
    private Configurable configurable;
    private String interceptorsID;
    private String asyncTransport;
    /**
     * Asynchronous call timeout, 600000 by default; setConfigurable keeps the current value when
     * the config gives none.
     */
    private int asyncTimeout = 600000;
    private String wsdlLocation;
    private Definition wsdl;
    private QName serviceName;
    private String portName;
    private String serviceURL;
    private Class serviceInterface;
    /**
     * Built lazily by getProxy; setInterface drops it so that the next getProxy builds one for the
     * new interface.
     */
    private Object proxy;
    private List listeners = new ArrayList();
    private Parts parts = new Parts();
    /**
     * Created by the first getAsyncService call, under the client's lock, and reused after that.
     */
    private AsyncCallbackService.Frontend asyncService;

    /**
     * The state a thread had before startProcessing, or a snapshot of a call for a worker thread.
     */
    public static class CurrentSaver
    {
        public CallContext callContext;
        public ServiceClientContext scContext;
        public int processingType;

        CurrentSaver(CallContext callContext, ServiceClientContext scContext, int processingType)
        {
            this.callContext = callContext;
            this.scContext = scContext;
            this.processingType = processingType;
        }
    }

    private class ContextImpl implements ServiceClientContext
    {
        public Map getContextData()
        {
            return contextData;
        }
    }

    /**
     * One object serves getAttributes, getInterceptors, getHandlers and getHeaderProcessors.
     */
    private static class Parts implements Attributes, Interceptors, Handlers, HeaderProcessors
    {
    }

    /**
     * Properties are copied in before setConfigurable runs, so the handler chain id it always
     * writes replaces any "core.handler.processing.id" passed in properties. Only the first
     * serviceClient entry is used; with none, the defaults apply.
     */
    public ServiceClientImpl(String wsdlLocation, Map properties)
    {
        if (properties != null) {
            contextData.putAll(properties);
        }
        Configurable[] entries = Configurator.getTopEntries("serviceClient");
        setConfigurable(entries.length > 0 ? entries[0] : null);
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Copies a reference, which must be a ServiceClientImpl, for a derived client such as
     * createCall's. Client data is copied into this client's own map, the WSDL Definition object
     * is shared, and only the connection timeout is carried over from the call context. The proxy,
     * listeners and async service start fresh.
     */
    public ServiceClientImpl(ServiceClient reference)
    {
        ServiceClientImpl r = (ServiceClientImpl)reference;
        contextData.putAll(r.contextData);
        configurable = r.configurable;
        interceptorsID = r.interceptorsID;
        asyncTransport = r.asyncTransport;
        asyncTimeout = r.asyncTimeout;
        wsdlLocation = r.wsdlLocation;
        wsdl = r.wsdl;
        serviceName = r.serviceName;
        portName = r.portName;
        serviceURL = r.serviceURL;
        serviceInterface = r.serviceInterface;
        Object timeout = r.callContext.getContextData().get(CallContext.TRANSPORT_CONNECTION_TIMEOUT);
        if (timeout != null) {
            callContext.getContextData().put(CallContext.TRANSPORT_CONNECTION_TIMEOUT, timeout);
        }
    }

    /**
     * Saves the thread's current state and switches the thread to this client's call
     * (processing type 1); endProcessing gives the state back.
     */
    public CurrentSaver startProcessing()
    {
        CurrentImpl.ThreadLocals tl = CurrentImpl.threadLocals();
        // The saver holds the thread's previous call context, client context and processing type,
        // so calls can nest: each endProcessing restores what its own startProcessing replaced.
        // The other fields of the record are left as they are.
        CurrentSaver saver = new CurrentSaver(tl.callContext, tl.serviceClientContext, tl.processingType);
        tl.callContext = callContext;
        tl.serviceClientContext = context;
        tl.processingType = 1;
        return saver;
    }

    public void endProcessing(CurrentSaver saver)
    {
        // The saver must come from startProcessing on this same thread; without this call the
        // thread keeps this client's contexts and processing type 1.
        CurrentImpl.ThreadLocals tl = CurrentImpl.threadLocals();
        tl.callContext = saver.callContext;
        tl.serviceClientContext = saver.scContext;
        tl.processingType = saver.processingType;
    }

    /**
     * A snapshot of this client's call for a worker thread: a copy of the call context (so each
     * queued call keeps its own "wasp.transport.connection") and the client context.
     */
    public CurrentSaver cloneCurrentSaver()
    {
        // The copy has the same contextData as its parent, so client data stays shared, and putAll
        // gives it the call-context entries present at this moment.
        CallContextImpl copy = new CallContextImpl(contextData);
        copy.getContextData().putAll(callContext.getContextData());
        return new CurrentSaver(copy, context, 1);
    }

    /**
     * The id of the client handler chain; the same as "core.handler.processing.id".
     */
    public String getHandlersID()
    {
        // setConfigurable always stores either the configured handlers or DEFAULT_HANDLERS here;
        // the copy constructor inherits the value with the copied data.
        return (String)contextData.get("core.handler.processing.id");
    }

    public String getInterceptorsID()
    {
        return interceptorsID;
    }

    public synchronized AsyncCallbackService.Frontend getAsyncService()
    {
        if (asyncService == null) {
            asyncService = new AsyncCallbackService.Frontend(this);
        }
        return asyncService;
    }

    public Configurable getConfigurable()
    {
        return configurable;
    }

    /**
     * Takes the client's settings from the config entry (null: the defaults).
     */
    public void setConfigurable(Configurable configurable)
    {
        this.configurable = configurable;
        // A null configurable resets the handler id to DEFAULT_HANDLERS and interceptorsID to
        // null, but leaves asyncTransport and asyncTimeout as they were.
        ServiceConfig config = (configurable == null) ? null : (ServiceConfig)configurable.narrow(ServiceConfig.class);
        String handlers = (config == null) ? null : config.getHandlers();
        contextData.put("core.handler.processing.id", (handlers == null) ? DEFAULT_HANDLERS : handlers);
        interceptorsID = (config == null) ? null : config.getTransportInterceptors();
        if (config != null) {
            asyncTransport = config.getAsyncProtocol();
            Integer timeout = config.getAsyncTimeout();
            // A missing timeout keeps the current value, e.g. 600000 on a new client, while
            // asyncProtocol is taken even when null.
            asyncTimeout = (timeout == null) ? asyncTimeout : timeout.intValue();
        }
    }

    public ServiceClientContext getContext()
    {
        return context;
    }

    public CallContext getCallContext()
    {
        return callContext;
    }

    public String getAsyncTransport()
    {
        return asyncTransport;
    }

    public void setAsyncTransport(String async)
    {
        asyncTransport = async;
    }

    public int getAsyncTimeout()
    {
        return asyncTimeout;
    }

    public void setAsyncTimeout(int timeout)
    {
        asyncTimeout = timeout;
    }

    /**
     * The resource relative to the WSDL location, or else from the class path; null if none.
     */
    public String getResource(String resourceName)
    {
        // With a WSDL location, resolves the name relative to it, so a plain name like b.xsd
        // replaces the last path segment, without checking that the resource exists. Only a
        // malformed URL falls through to the class path lookup.
        try {
            if (wsdlLocation != null) {
                return new URL(new URL(wsdlLocation), resourceName).toExternalForm();
            }
        } catch (IOException e) {
            log.debug("No resource " + resourceName + " beside " + wsdlLocation + ": " + e);
        }
        URL url = getClass().getClassLoader().getResource(resourceName);
        return (url == null) ? null : url.toExternalForm();
    }

    public InputStream getResourceAsStream(String resourceName) throws IOException
    {
        String url = getResource(resourceName);
        if (url == null) {
            throw new IOException("No resource " + resourceName);
        }
        // The IOException comes either from getResource finding nothing or from opening the
        // resolved URL.
        return new URL(url).openStream();
    }

    public void log(String event)
    {
        log.info(event);
    }

    public void log(String event, Throwable throwable)
    {
        log.error(event, throwable);
    }

    /**
     * Sets the connect and read timeout of this client's connections
     * ("wasp.transport.connection.timeout" of its call context).
     */
    public void setConnectionTimeout(int timeout)
    {
        // Stored in the call context, not in the client data, so the copy constructor carries it
        // over explicitly and cloneCurrentSaver copies it with the other call entries.
        callContext.getContextData().put(CallContext.TRANSPORT_CONNECTION_TIMEOUT, Integer.valueOf(timeout));
    }

    public int getConnectionTimeout()
    {
        Object t = callContext.getContextData().get(CallContext.TRANSPORT_CONNECTION_TIMEOUT);
        // 0 when no timeout is set; a stored value of any Number type is read through intValue.
        return (t == null) ? 0 : ((Number)t).intValue();
    }

    public Class getInterface()
    {
        return serviceInterface;
    }

    public void setInterface(Class serviceInterface)
    {
        this.serviceInterface = serviceInterface;
        proxy = null;
    }

    public Object createProxy(Class serviceInterface) throws LookupException
    {
        // Resolves the address first, so a missing URL or WSDL port throws LookupException before
        // any proxy is made; the resolved address is not stored.
        getServiceURL();
        setInterface(serviceInterface);
        return getProxy();
    }

    /**
     * A proxy of the bound interface whose calls go to the service by RPC; null when unbound.
     */
    public synchronized Object getProxy()
    {
        // Needs an interface bound by setInterface or createProxy; the lock makes concurrent
        // callers share one proxy.
        if (proxy == null && serviceInterface != null) {
            proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] {serviceInterface},
                new BCAwareClientProxy(this, serviceInterface));
        }
        return proxy;
    }

    /**
     * A Call to the named port of the WSDL (null: this client's address).
     */
    public WaspCall createCall(String portName) throws LookupException
    {
        // The Call runs on a copy, so setting its address leaves this client's unchanged. A named
        // port is looked up in the service from getWSDLServiceName, and any port name set on this
        // client is ignored.
        ServiceClientImpl client = new ServiceClientImpl(this);
        client.serviceURL = (portName == null) ? getServiceURL() : getAddress(getWSDLServiceName(), portName);
        return new WaspCallImpl(client);
    }

    public WaspCall createCall() throws LookupException
    {
        return createCall(null);
    }

    public synchronized Definition getWSDL() throws LookupException
    {
        // Loaded once and cached until setWSDLLocation clears it. Returns null when neither a
        // location nor a Definition is set, and wraps any read failure in LookupException.
        if (wsdl == null && wsdlLocation != null) {
            try {
                wsdl = ((WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository")).getDefinition(wsdlLocation);
            } catch (Exception e) {
                throw new LookupException("Cannot read WSDL " + wsdlLocation + ": " + e.getMessage(), e);
            }
        }
        return wsdl;
    }

    public synchronized void setWSDL(Definition wsdl)
    {
        this.wsdl = wsdl;
    }

    public synchronized void setWSDLLocation(String location)
    {
        wsdlLocation = location;
        wsdl = null;
    }

    public String getWSDLLocation()
    {
        return wsdlLocation;
    }

    public void setWSDLServiceName(QName name)
    {
        serviceName = name;
    }

    /**
     * The service name set, or the first service of the WSDL.
     */
    public QName getWSDLServiceName() throws LookupException
    {
        if (serviceName != null) {
            return serviceName;
        }
        Definition def = getWSDL();
        // With several services, the first one in the iteration order of the map the Definition
        // returns is taken.
        if (def == null || def.getServices().isEmpty()) {
            throw new LookupException("No WSDL service at " + wsdlLocation);
        }
        return ((Service)def.getServices().values().iterator().next()).getQName();
    }

    public void setWSDLPortName(String name)
    {
        portName = name;
    }

    /**
     * The port name set, or the first port of the service with a SOAP address.
     */
    public String getWSDLPortName() throws LookupException
    {
        if (portName != null) {
            return portName;
        }
        // Takes the first port, in map iteration order, that has a SOAP 1.1 or 1.2 address.
        for (Iterator i = service(getWSDLServiceName()).getPorts().values().iterator(); i.hasNext();) {
            Port port = (Port)i.next();
            if (address(port) != null) {
                return port.getName();
            }
        }
        throw new LookupException("No SOAP port in WSDL service " + getWSDLServiceName());
    }

    public void setServiceURL(String url)
    {
        serviceURL = url;
    }

    /**
     * The service URL set, or the soap:address of the WSDL port.
     */
    public String getServiceURL() throws LookupException
    {
        if (serviceURL != null) {
            return serviceURL;
        }
        // A Definition set through setWSDL is enough even without a location.
        if (wsdlLocation == null && wsdl == null) {
            throw new LookupException("Neither a service URL nor a WSDL location is set");
        }
        return getAddress(getWSDLServiceName(), getWSDLPortName());
    }

    private String getAddress(QName service, String port) throws LookupException
    {
        // A missing port and a port without a SOAP address both give the same LookupException.
        Port p = service(service).getPort(port);
        String address = (p == null) ? null : address(p);
        if (address == null) {
            throw new LookupException("No SOAP address for port " + port + " of WSDL service " + service);
        }
        return address;
    }

    private Service service(QName name) throws LookupException
    {
        Service service = getWSDL().getService(name);
        if (service == null) {
            throw new LookupException("No WSDL service " + name + " at " + wsdlLocation);
        }
        return service;
    }

    private static String address(Port port)
    {
        // The first SOAP 1.1 or 1.2 address element of the port wins; a port with neither gives
        // null, which callers treat as having no SOAP port.
        for (Iterator i = port.getExtensibilityElements().iterator(); i.hasNext();) {
            Object e = i.next();
            if (e instanceof SOAPAddress) {
                return ((SOAPAddress)e).getLocationURI();
            }
            if (e instanceof SOAP12Address) {
                return ((SOAP12Address)e).getLocationURI();
            }
        }
        return null;
    }

    public Attributes getAttributes()
    {
        return parts;
    }

    public void addListener(ServiceClientListener listener)
    {
        // A plain list: adding a listener twice keeps both entries, and removeListener removes
        // only the first.
        listeners.add(listener);
    }

    public void removeListener(ServiceClientListener listener)
    {
        listeners.remove(listener);
    }

    public Interceptors getInterceptors()
    {
        return parts;
    }

    public Handlers getHandlers()
    {
        return parts;
    }

    public HeaderProcessors getHeaderProcessors()
    {
        return parts;
    }
}
