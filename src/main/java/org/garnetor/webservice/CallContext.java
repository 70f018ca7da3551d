package org.garnetor.webservice;

import java.util.Map;

import org.ixretia.wasp.webservice.Current;

/**
 * A view of the data of the call the calling thread serves, e.g. "wasp.transport.connection".
 */
public class CallContext
{
    /**
     * Held as given, so get reads the call's data as it is at that moment.
     */
    private Map data;

    /**
     * Private: instances come only from getInstance.
     */
    private CallContext(Map data)
    {
        this.data = data;
    }

    /**
     * The current call's context, or null outside a call.
     */
    public static CallContext getInstance()
    {
        org.ixretia.wasp.webservice.CallContext cc = Current.getCallContext();
        // A new view on each call; outside a call there is no empty view, only null.
        return (cc == null) ? null : new CallContext(cc.getContextData());
    }

    public Object get(String key)
    {
        return data.get(key);
    }
}
