/*
 * Gives each call a new SOAPMessageContext. The static newInstance and the factory method
 * newSOAPMessageContext both build a private Ctx that holds its own message, role list and
 * property map, so no two contexts share state.
 */
package com.ixretia.wasp.rpc.handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContextFactory;

/**
 * Creates the SOAP message contexts of calls: a fresh, empty one each time.
 */
public class SOAPMessageContextFactory implements WaspSOAPMessageContextFactory
{
    public static SOAPMessageContext newInstance()
    {
        return new Ctx();
    }

    public SOAPMessageContext newSOAPMessageContext()
    {
        return newInstance();
    }

    private static class Ctx implements SOAPMessageContext
    {
        /**
         * A plain HashMap: a null name is accepted as a key, and setting a name again replaces its
         * value. getProperty returns null both for a missing name and for one set to null.
         */
        private Map properties = new HashMap();
        private SOAPMessage message;
        /**
         * Nothing assigns roles after construction, so getRoles always gives this zero-length
         * array, never null.
         */
        private String[] roles = new String[0];

        public SOAPMessage getMessage()
        {
            return message;
        }

        public void setMessage(SOAPMessage message)
        {
            this.message = message;
        }

        public String[] getRoles()
        {
            return roles;
        }

        public void setProperty(String name, Object value)
        {
            properties.put(name, value);
        }

        public Object getProperty(String name)
        {
            return properties.get(name);
        }

        public void removeProperty(String name)
        {
            properties.remove(name);
        }

        public boolean containsProperty(String name)
        {
            return properties.containsKey(name);
        }

        public Iterator getPropertyNames()
        {
            return properties.keySet().iterator();
        }
    }
}
