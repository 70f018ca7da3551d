/*
 * Gives a published service instance its context: the names, root path and lifecycle service come
 * from the endpoint, the context id comes from the instance, and a per-context data map holds
 * shared state. Log lines are tagged with the instance name.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * The WebServiceContext of a service instance published by the Registry. A service published
 * by code has no configuration entry, so both configurables are null.
 */
public class WebServiceContextImpl extends WebServiceContext
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.WebServiceContextImpl");

    private ServiceEndpointImpl endpoint;
    private ServiceInstance instance;
    /**
     * Wrapped synchronized so that single reads and writes from concurrent calls are serialized;
     * getContextData returns this map itself, not a copy.
     */
    private Map data = Collections.synchronizedMap(new HashMap());

    public WebServiceContextImpl(ServiceEndpointImpl endpoint, ServiceInstance instance)
    {
        this.endpoint = endpoint;
        this.instance = instance;
    }

    public String getContextId()
    {
        return instance.toString();
    }

    public Configurable getServiceInstanceConfigurable()
    {
        return null;
    }

    public Configurable getServiceConfigurable()
    {
        return null;
    }

    public String getRootPath()
    {
        return endpoint.getPath();
    }

    public Map getContextData()
    {
        return data;
    }

    public LifeCycleService getLifeCycleService()
    {
        // Lifecycle controllers registered through this context go to the endpoint's registry
        // object.
        return endpoint.getWSRegistry();
    }

    public void log(String msg)
    {
        log.info(getServiceInstanceName() + ": " + msg);
    }

    public void log(String message, Throwable throwable)
    {
        log.warn(getServiceInstanceName() + ": " + message, throwable);
    }

    /**
     * Joins the endpoint path and the instance text; for example, path "/calc" and id "7" give
     * "/calc#7".
     */
    public String getServiceInstanceName()
    {
        return getServiceName() + "#" + getContextId();
    }

    public String getServiceName()
    {
        return endpoint.getPath();
    }

    public ServiceInstance getServiceInstance()
    {
        return instance;
    }
}
