package com.ixretia.wasp.webservice;

import com.garnetor.wasp.server.AdaptorTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * A service endpoint: its path, its one service instance, its data (a map that takes the null
 * key) and, once published, the adaptor template that serves it.
 */
public class ServiceEndpointImpl extends ServiceEndpoint
{
    private String path;
    /**
     * Synchronized and a HashMap, so the null key is taken; the endpoint context hands out this
     * same map.
     */
    private Map data = Collections.synchronizedMap(new HashMap());
    private ServiceEndpointContext context = new ServiceEndpointContext() {
        public Map getContextData()
        {
            return data;
        }
    };
    /**
     * One per endpoint; publish puts it into the data under "core.ws_registry" and unpublish takes
     * it out.
     */
    private WSRegistryImpl registry = new WSRegistryImpl();
    private ServiceInstance instance;
    private BindingConfig bindingConfig = new BindingConfig();
    private String interceptorsID;
    private int type;
    private AdaptorTemplate template;

    /**
     * The binding settings of an endpoint.
     */
    public static class BindingConfig
    {
        /**
         * Nothing sets this, so it stays null and the default serialization is used.
         */
        private String faultSerialization;

        /**
         * The id of the fault serialization; null for the default one.
         */
        public String getFaultSerialization()
        {
            return faultSerialization;
        }
    }

    public ServiceEndpointImpl(String path, Object service)
    {
        this.path = path;
        // The one instance is made with the endpoint, so its id and context exist before publish.
        instance = new ServiceInstanceImpl(this, service);
    }

    public String getPath()
    {
        return path;
    }

    public ServiceEndpointContext getContext()
    {
        return context;
    }

    public ServiceInstance getServiceInstance()
    {
        return instance;
    }

    public BindingConfig getServiceBindingConfig()
    {
        return bindingConfig;
    }

    /**
     * The id of the transport interceptor chain run on each request; null runs none.
     */
    public String getInterceptorsID()
    {
        return interceptorsID;
    }

    public void setInterceptorsID(String interceptorsID)
    {
        this.interceptorsID = interceptorsID;
    }

    /**
     * The kind of endpoint; 1 marks the callback endpoints of asynchronous clients.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * The service objects of this endpoint, which is also its LifeCycleService.
     */
    public WSRegistryImpl getWSRegistry()
    {
        return registry;
    }

    public AdaptorTemplate getAdaptorTemplate()
    {
        return template;
    }

    /**
     * Set by RegistryImpl.publish; null until then.
     */
    public void setAdaptorTemplate(AdaptorTemplate template)
    {
        this.template = template;
    }
}
