package com.garnetor.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Classes by key: ServerInterrefSerializer files the classes it publishes under serviceURI + ": " + class name.
 */
public class ClassCache
{
    /**
     * A later call with the same key replaces the class filed before under that key.
     */
    private static Map classes = Collections.synchronizedMap(new HashMap());

    public static void setClassForName(String key, Class c)
    {
        classes.put(key, c);
    }
}
