package com.garnetor.wasp.tools.common.util;

/**
 * Names derived from classes.
 */
public class ClassHelper
{
    /**
     * A name-like id of the class: its name with the package dots turned to underscores; nested
     * classes keep their '$'.
     */
    public static String getClassUID(Class c)
    {
        return c.getName().replace('.', '_');
    }
}
