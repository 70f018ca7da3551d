package com.garnetor.wasp.tools.common.util;

/**
 * Names derived from classes.
 */
public class ClassHelper
{
    /**
     * The id of the class in service and port type names: its name, as JavaServiceInfo names a
     * published class; nested classes keep their '$'.
     */
    public static String getClassUID(Class c)
    {
        // Matches JavaServiceInfo's port type names. Its service names replace '$' by '_'.
        return c.getName();
    }
}
