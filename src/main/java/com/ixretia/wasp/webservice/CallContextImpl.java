package com.ixretia.wasp.webservice;

import com.garnetor.util.HierarchicalMap;

import java.util.Map;

import org.ixretia.wasp.webservice.CallContext;

/**
 * The data of one call, layered over the endpoint's or the client's data.
 */
public class CallContextImpl implements CallContext
{
    private Map contextData;

    public CallContextImpl(Map parentContextData)
    {
        contextData = new HierarchicalMap(parentContextData);
    }

    public Map getContextData()
    {
        return contextData;
    }

    /**
     * The map is used as given; no parent layer is added to it.
     */
    public void setContextData(Map contextData)
    {
        this.contextData = contextData;
    }
}
