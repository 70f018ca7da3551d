package com.garnetor.util;

/**
 * Fresh UUID texts, without the "uuid:" prefix.
 */
public class UUID
{
    public static String uuidgen()
    {
        // A random UUID in its 36-character hyphenated form.
        return java.util.UUID.randomUUID().toString();
    }
}
