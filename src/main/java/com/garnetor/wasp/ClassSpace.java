package com.garnetor.wasp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * A named class loader: loads configured class names and checks them against the type that is
 * expected of them (Object.class means any class).
 */
public class ClassSpace
{
    private String name;
    private ClassLoader loader;

    public ClassSpace(String name, ClassLoader loader)
    {
        this.name = name;
        this.loader = loader;
    }

    public Class getClass(Class expectedType, String className)
        throws ClassNotFoundException
    {
        // Loaded with initialization, so static initializers run here, before the type check.
        Class c = Class.forName(className, true, loader);
        // Object.class accepts any class. A mismatch is an unchecked ClassCastException, outside
        // the declared exceptions.
        if (!expectedType.isAssignableFrom(c)) {
            throw new ClassCastException(className + " is not a " + expectedType.getName() +
                                         " in class space " + this);
        }
        return c;
    }

    /**
     * A new instance made by the public no-arg constructor, or null when the class is not public.
     */
    public Object createInstance(Class expectedType, String className)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class c = getClass(expectedType, className);
        // A class that is not public gives null rather than an exception, so callers must check
        // the result for null.
        if (!Modifier.isPublic(c.getModifiers())) {
            return null;
        }
        try {
            return c.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(className + " has no public no-arg constructor");
        } catch (InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("Could not create " + className +
                                                                   ": " + e.getTargetException());
            // The constructor's own exception is kept as cause, so its stack trace is not lost.
            ie.initCause(e.getTargetException());
            throw ie;
        }
    }

    public String toString()
    {
        return name;
    }
}
