/*
 * Adds, removes and clears named objects in the references map inherited from Context,
 * synchronizing each call on the class; EncodingRepository.load registers itself here.
 */
package com.garnetor.wasp;

import org.garnetor.wasp.Context;

/**
 * Registrar for initial references.
 * 
 **/
public class InitialReferencesRegistrar extends Context
{

    public static synchronized void addInitialReference(String name, Object ref) {

        references.put(name, ref);
    }

    public static synchronized Object removeInitialReference(String name) {
        return references.remove(name);
    }

    public static synchronized void clear() {
        references.clear();
    }

    public static synchronized void dump() {
    }
}
