package org.ixretia.wasp;

import com.garnetor.wasp.ClassSpaceHelper;

import org.garnetor.wasp.WaspInternalException;

/**
 * Starts and stops WASP in this JVM. "wasp.impl.class" names the implementation
 * (com.ixretia.wasp.WaspImpl); "wasp.shutdownhook" set to true destroys WASP when the JVM ends.
 */
public abstract class Wasp
{
    private static Wasp impl;
    private static boolean initializing;
    private static boolean started;

    /**
     * Boots the configured implementation; does nothing while WASP runs or is being booted.
     */
    public static synchronized void init() throws WaspInternalException
    {
        if (impl != null || initializing) {
            return;
        }
        initializing = true;
        started = true;
        try {
            Wasp wasp = (Wasp)ClassSpaceHelper.getWaspClassSpace().createInstance(
                (waspClass == null ? (waspClass = classForName("org.ixretia.wasp.Wasp")) : waspClass),
                System.getProperty("wasp.impl.class", "com.ixretia.wasp.WaspImpl"));
            if (wasp == null) {
                throw new WaspInternalException("Could not access " + System.getProperty("wasp.impl.class"));
            }
            wasp.initImpl();
            impl = wasp;
        } catch (WaspInternalException e) {
            throw e;
        } catch (Exception e) {
            throw new WaspInternalException(e);
        } finally {
            initializing = false;
        }
        if ("true".equalsIgnoreCase(System.getProperty("wasp.shutdownhook"))) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    destroy();
                }
            });
        }
    }

    /**
     * Tears WASP down; called by the server connector when it receives the shutdown signal.
     */
    public static void shutdown()
    {
        destroy();
    }

    public static synchronized void destroy()
    {
        if (impl != null) {
            Wasp wasp = impl;
            impl = null;
            wasp.destroyImpl();
        }
    }

    /**
     * Whether init was ever called in this JVM.
     */
    public static boolean isStarted()
    {
        return started;
    }

    protected abstract void initImpl() throws WaspInternalException;

    protected abstract void destroyImpl();

    static Class waspClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
