package com.garnetor.wasp;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the interfaces a service class exports: those it and its superclasses implement, less
 * the platform's (java., javax.) and the runtime's own.
 */
public class InterfaceIntrospector
{
    private static final String[] HIDDEN = {
        "java.", "javax.", "org.garnetor.", "com.garnetor.", "org.ixretia.", "com.ixretia."
    };

    public static Class[] getExportInterfaces(Class clazz)
    {
        List result = new ArrayList();
        // Walks up to Object, so interfaces of superclasses follow the class's own, each listed
        // once. Only directly implemented interfaces count, not their super-interfaces.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                if (!hidden(interfaces[i].getName()) && !result.contains(interfaces[i])) {
                    result.add(interfaces[i]);
                }
            }
        }
        return (Class[]) result.toArray(new Class[result.size()]);
    }

    private static boolean hidden(String name)
    {
        for (int i = 0; i < HIDDEN.length; i++) {
            // The prefixes end in a dot, so only whole package names match.
            if (name.startsWith(HIDDEN[i])) {
                return true;
            }
        }
        return false;
    }
}
