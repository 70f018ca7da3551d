package org.ixretia.wasp;

import com.garnetor.wasp.ClassSpaceHelper;

import java.net.MalformedURLException;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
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
        // A call from initImpl on the same thread enters anyway, because it already holds the
        // lock. The initializing flag makes that call return at once.
        if (impl != null || initializing) {
            return;
        }
        initializing = true;
        // started is set before booting and never cleared, so isStarted stays true after a failed
        // init or a destroy.
        started = true;
        try {
            // The Wasp class is looked up once and cached in waspClass. A missing class becomes
            // NoClassDefFoundError.
            Wasp wasp = (Wasp)ClassSpaceHelper.getWaspClassSpace().createInstance(
                (waspClass == null ? (waspClass = classForName("org.ixretia.wasp.Wasp")) : waspClass),
                System.getProperty("wasp.impl.class", "com.ixretia.wasp.WaspImpl"));
            if (wasp == null) {
                throw new WaspInternalException("Could not access " + System.getProperty("wasp.impl.class"));
            }
            wasp.initImpl();
            // impl is set only after initImpl succeeds, so a failed boot leaves WASP unset and the
            // next init tries again.
            impl = wasp;
        } catch (WaspInternalException e) {
            // A WaspInternalException passes through unchanged, and anything else is wrapped, so
            // callers see one checked type.
            throw e;
        } catch (Exception e) {
            throw new WaspInternalException(e);
        } finally {
            initializing = false;
        }
        // The hook is added only after a successful boot. Each new boot after a destroy adds
        // another hook, and any extra destroy call then does nothing.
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
        // Same as destroy.
        destroy();
    }

    public static synchronized void destroy()
    {
        if (impl != null) {
            // impl is cleared before destroyImpl runs, so a destroy call made during it does
            // nothing.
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

    /**
     * The URL under which the running server of the scheme publishes path, e.g.
     * http://host:6060/path; null when no server of that scheme runs.
     */
    public static String getAbsolutePath(String scheme, String path)
        throws MalformedURLException
    {
        TransportRepository repository = (TransportRepository)Context.getInstance(
            "org.garnetor.transport.TransportRepository");
        // No repository means no transport layer runs; this gives null rather than an error.
        if (repository == null) {
            return null;
        }
        Endpoint[] endpoints = repository.getAbsolutePath(path);
        for (int i = 0; i < endpoints.length; i++) {
            // The first endpoint with exactly this scheme wins. The comparison is case-sensitive,
            // and a null scheme throws NullPointerException.
            if (scheme.equals(endpoints[i].getScheme())) {
                return endpoints[i].toExternalForm();
            }
        }
        return null;
    }

    /**
     * The running server transport of the scheme; when none runs, the first server transport
     * of the scheme is started.
     */
    public static Transport startServer(String scheme)
        throws TransportStartException, WaspInternalException
    {
        TransportRepository repository = (TransportRepository)Context.getInstance(
            "org.garnetor.transport.TransportRepository");
        if (repository == null) {
            throw new WaspInternalException("No transport repository is running");
        }
        Transport[] transports = repository.getTransportForScheme(scheme);
        for (int i = 0; i < transports.length; i++) {
            // Type is a bit set. Only transports with the SERVER bit that are already started
            // count.
            if ((transports[i].getType() & Transport.SERVER) != 0 && transports[i].isStarted()) {
                return transports[i];
            }
        }
        // This is only reached when no matching server runs. A null result means no transport is
        // configured for the scheme.
        Transport transport = repository.getTransport(scheme);
        if (transport == null) {
            throw new TransportStartException("No server transport for scheme '" + scheme + "'");
        }
        transport.start(null);
        return transport;
    }

    protected abstract void initImpl() throws WaspInternalException;

    protected abstract void destroyImpl();

    static Class waspClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // The checked exception becomes an Error with the same message, so callers need not
            // declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
