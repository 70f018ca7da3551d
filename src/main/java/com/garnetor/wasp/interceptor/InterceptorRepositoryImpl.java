/*
 * Creates the configured transport interceptor chains at load and keeps them in a synchronized map
 * keyed by chain name. For each top-level transportInterceptorChain entry, load reads the class
 * name and makes an instance in the WASP class space, which must implement
 * TransportInterceptorChain. getChain looks a chain up by that name, and destroy empties the map.
 */
package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.config.ClassHolderConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;

/**
 * The transport interceptor chains by id, registered as
 * "com.garnetor.wasp.interceptor.InterceptorRepository". Each top-level
 * <code>transportInterceptorChain</code> config entry names a chain (name) and the class
 * implementing org.garnetor.wasp.interceptor.TransportInterceptorChain (className).
 */
public class InterceptorRepositoryImpl implements Module
{
    private static final Category log = Category.getCategory(
        "com.garnetor.wasp.interceptor.InterceptorRepositoryImpl");

    private Map chains = Collections.synchronizedMap(new HashMap());

    /**
     * Creates the configured chains; an entry that fails is logged and skipped.
     */
    public void load(Configurable c)
    {
        // The entries come from the global top-level configuration, one per chain.
        Configurable[] entries = Configurator.getTopEntries("transportInterceptorChain");

        for (int i = 0; i < entries.length; i++)
        {
            // The entry is narrowed to ClassHolderConfig only to read its className. The Class
            // object is looked up on first use and cached in the static field.
            String className = ((ClassHolderConfig) entries[i].narrow((classHolderConfigClass == null)
                    ? (classHolderConfigClass = classForName(
                        "com.garnetor.wasp.config.ClassHolderConfig"))
                    : classHolderConfigClass)).getClassName();

            try
            {
                // createInstance throws ClassCastException when the class does not implement
                // TransportInterceptorChain. That exception, a missing class and a failing
                // constructor all land in the catch below, so the entry is skipped.
                Object chain = ClassSpaceHelper.getWaspClassSpace().createInstance((chainClass == null)
                        ? (chainClass = classForName(
                            "org.garnetor.wasp.interceptor.TransportInterceptorChain"))
                        : chainClass, className);

                // createInstance returns null for a class that is not public.
                if (chain == null)
                {
                    log.error("Could not access interceptor chain class " + className);
                }
                else
                {
                    // Chains are stored under the entry's name, so a later entry with the same
                    // name replaces an earlier one.
                    chains.put(entries[i].getName(), chain);
                }
            }
            catch (Exception e)
            {
                log.error("Exception in interceptor chain '" + entries[i].getName() +
                    "' (class-name: " + className + ")", e);
            }
        }
    }

    public void init()
    {
    }

    public void destroy()
    {
        // After destroy, getChain returns null for every id until load runs again.
        chains.clear();
    }

    /**
     * The chain of that id (a TransportInterceptorChain), or null.
     */
    public Object getChain(String id)
    {
        return chains.get(id);
    }

    /**
     * These fields are set on first use by the conditional expressions in load and reused after
     * that.
     */
    static Class classHolderConfigClass;
    static Class chainClass;

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing runtime class becomes an Error. An Error is not caught by load's catch
            // (Exception), so it ends the loading.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
