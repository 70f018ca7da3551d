package com.garnetor.wasp;

/**
 * Constants shared by the runtime.
 */
public class Constants
{
    /**
     * Charset name for String.getBytes and new String.
     */
    public static final String UTF_8 = "UTF-8";
}
