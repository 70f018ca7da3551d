package com.garnetor.wasp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds class spaces. The WASP class space is the loader that loaded the runtime; a named class
 * space is a directory or jar, resolved relative to where the configuration naming it was
 * referenced from, whose classes load after those of the WASP class space.
 */
public class ClassSpaceHelper
{
    private static final ClassSpace waspClassSpace =
        new ClassSpace("wasp", ClassSpaceHelper.class.getClassLoader());

    private static Map classSpaces = new HashMap();

    public static ClassSpace getWaspClassSpace()
    {
        return waspClassSpace;
    }

    public static ClassSpace getClassSpace(String name)
    {
        try {
            // A malformed name gives null, the same as a class space that does not exist.
            return getClassSpace(name, null);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The WASP class space for a null name; null when the named one does not exist.
     */
    public static synchronized ClassSpace getClassSpace(String name, String referenceLocation)
        throws MalformedURLException
    {
        if (name == null) {
            return waspClassSpace;
        }
        // Without a reference location the name is taken relative to the working directory;
        // "lib/x.jar" against "file:/app/conf.xml" gives "file:/app/lib/x.jar".
        URL url = (referenceLocation == null) ? new File(name).toURI().toURL()
                                              : new URL(new URL(referenceLocation), name);
        // Only file URLs are checked for existence; other protocols are cached without a check.
        if ("file".equals(url.getProtocol())) {
            File file = new File(url.getPath());
            if (!file.exists()) {
                return null;
            }
            url = file.toURI().toURL();
        }
        // One class space per URL text, so every configuration naming the same location shares its
        // classes.
        ClassSpace space = (ClassSpace)classSpaces.get(url.toString());
        if (space == null) {
            space = new ClassSpace(url.toString(),
                                   new URLClassLoader(new URL[] {url}, ClassSpaceHelper.class.getClassLoader()));
            classSpaces.put(url.toString(), space);
        }
        return space;
    }
}
