package org.garnetor.wasp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Wasp;

/**
 * The initial references of WASP, by name. A lookup of a name that is not registered, before
 * WASP was ever started in this JVM, boots WASP through {@link Wasp#init()}, with the
 * implementation "wasp.impl.class" names.
 */
public class Context
{
    /**
     * Each lookup and registration is atomic, as initial references may be asked for from any
     * thread.
     */
    protected static Map references = Collections.synchronizedMap(new HashMap());

    protected Context()
    {
    }

    public static Object getInstance(String name)
    {
        Object ref = references.get(name);
        // Only a miss boots, and only while WASP is not started; a name still missing afterwards
        // gives null without another boot.
        if (ref == null && !Wasp.isStarted()) {
            try {
                Wasp.init();
            } catch (WaspInternalException e) {
                // An init failure reaches the caller of getInstance unchecked.
                throw new RuntimeWrappedException(e);
            }
            ref = references.get(name);
        }
        return ref;
    }

    public static Object getInstance(Class c)
    {
        return getInstance(c.getName());
    }
}
