/*
 * Keeps a registry of transports indexed both by name and by URI scheme. Each entry is a
 * TransportRecord that holds either a live Transport or the class space and class name needed to
 * create one later. Module load turns every top-level "transport" config entry into a record and
 * creates only those flagged preload; init then starts the preloaded ones whose type has the
 * SERVER bit, and every other record is created on its first lookup by name or scheme. One
 * ConnectionHandler is shared by all server-type transports. Each record listens to its config and
 * applies or vetoes changes, rebuilding its transport when the class changes.
 */
package com.garnetor.transport;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

public class TransportRepositoryImpl implements TransportRepository,
    Module
{
    private static final Category log = Category.getCategory(
        "com.garnetor.transport.TransportRepositoryImpl");
    /**
     * Maps each registered name to its TransportRecord; a name appears at most once, because
     * addTransport(TransportRecord) rejects a name that is already present.
     */
    private Map nameToTransport = Collections.synchronizedMap(new HashMap(13));
    /**
     * Maps a scheme to a LinkedList of its records in registration order; a list is created on
     * first use and stays in place, possibly empty, after its records are removed.
     */
    private Map schemeToTransport = Collections.synchronizedMap(new HashMap(13));
    /**
     * Handler given to every server-type transport when it loads or is added; it is null before
     * setHandler is called and after destroy.
     */
    private ConnectionHandler handler;
    /**
     * Cached result of getTransportForScheme("http"); null means the next call rebuilds it, and
     * registration, removal, scheme changes, reloads and destroy all reset it.
     */
    private Transport[] httpTransports;

    public TransportRepositoryImpl()
    {
    }

    public Set getTransportNames()
    {
        // The key set is a live view of the synchronized map, so it reflects later registrations
        // and removals.
        return nameToTransport.keySet();
    }

    /**
     * Returns the transport registered under name, creating and configuring it on first use but
     * never starting it; returns null if the name is unknown.
     */
    public Transport getTransportForName(String name)
    {
        TransportRecord record = (TransportRecord) nameToTransport.get(name);

        if (record == null)
        {
            return null;
        }

        // Locking the record keeps two concurrent callers from each creating an instance for the
        // same record.
        synchronized (record)
        {
            try
            {
                if (record.transport == null)
                {
                    record.load(false);
                }
            }
            catch (Exception e)
            {
                // Clearing the field lets the next lookup retry the load from scratch instead of
                // returning the instance that failed.
                record.transport = null;
                throw new RuntimeWrappedException(e);
            }

            return record.transport;
        }
    }

    public String getTransportSchemeForName(String name)
    {
        TransportRecord record = (TransportRecord) nameToTransport.get(name);

        if (record == null)
        {
            return null;
        }

        return record.scheme;
    }

    /**
     * Builds an array of every transport registered for scheme, in the order their records were
     * added, loading any unloaded one without starting it; an unknown scheme yields an empty
     * array.
     */
    public synchronized Transport[] getTransportForScheme(String scheme)
    {
        boolean isHTTP = scheme.equals("http");

        // Only "http" is cached; every other scheme rebuilds its array on each call.
        if (isHTTP && (httpTransports != null))
        {
            return httpTransports;
        }

        LinkedList records = (LinkedList) schemeToTransport.get(scheme);

        if (records == null)
        {
            return new Transport[] {};
        }

        Transport[] transports = new Transport[records.size()];
        int i = 0;

        for (Iterator it = records.iterator(); it.hasNext();)
        {
            TransportRecord record = (TransportRecord) it.next();

            synchronized (record)
            {
                try
                {
                    if (record.transport == null)
                    {
                        record.load(false);
                    }
                }
                catch (Exception e)
                {
                    // As in getTransportForName: a half-configured instance is not kept.
                    record.transport = null;
                    throw new RuntimeWrappedException(e);
                }

                // Each slot is filled only after its record loads, so the array has no null
                // entries when the method returns.
                transports[i++] = record.transport;
            }
        }

        if (isHTTP)
        {
            // The cached array stays in use until a registration change, a scheme change or a
            // reload resets the field to null.
            httpTransports = transports;
        }

        return transports;
    }

    /**
     * Returns the first transport of the scheme whose type has the SERVER bit, or null if there is
     * none. Because getTransportForScheme loads every transport of the scheme, a load failure in
     * any of them aborts this call.
     */
    public Transport getTransport(String scheme)
    {
        Transport[] transports = getTransportForScheme(scheme);

        for (int i = 0; i < transports.length; i++)
        {
            // type bit 1 marks transports that take a connection handler
            if ((transports[i].getType() & Transport.SERVER) != 0)
            {
                return transports[i];
            }
        }

        return null;
    }

    /**
     * Registers an already created transport. Its record has no config, class space or class name,
     * so no config change ever reaches it and it is never reloaded.
     */
    public synchronized void addTransport(String name, String scheme, Transport transport)
    {
        TransportRecord transportRecord = new TransportRecord(name,
                scheme,
                false,
                null,
                null,
                transport,
                null,
                false);

        // The handler is given before registration, so a server-type transport already has the
        // current handler when lookups can first return it.
        if ((transport.getType() & Transport.SERVER) != 0)
        {
            transport.setHandler(handler);
        }

        addTransport(transportRecord);
    }

    /**
     * Adds the record to both indexes; a duplicate name throws RuntimeException before either map
     * is touched.
     */
    private synchronized void addTransport(TransportRecord record)
    {
        if (nameToTransport.containsKey(record.name))
        {
            throw new RuntimeException("Transport '" + record.name + "' is already registered");
        }

        nameToTransport.put(record.name, record);

        LinkedList records = (LinkedList) schemeToTransport.get(record.scheme);

        if (records == null)
        {
            records = new LinkedList();
            schemeToTransport.put(record.scheme, records);
        }

        records.add(record);

        // Any registration may change the http list, so the cache is dropped rather than patched.
        httpTransports = null;
    }

    /**
     * Resolved on first use by classForName and reused by every later narrow call.
     */
    static Class transportConfigClass;

    /**
     * Registers a transport from config after filling its unset values from the config of the
     * scheme's default server, which is the first record of the same scheme flagged defaultServer.
     * Name and scheme are checked here because the lookup needs the scheme.
     */
    public synchronized Transport addServer(Configurable c,
        boolean start) throws TransportStartException
    {
        TransportConfig config = (TransportConfig) c.narrow((transportConfigClass == null)
                ? (transportConfigClass = classForName(
                    "org.garnetor.transport.config.TransportConfig"))
                : transportConfigClass);
        String name = config.getName();

        if (name == null)
        {
            throw new TransportStartException(
                "Couldn't register new transport wihout name");
        }

        String scheme = config.getScheme();

        if (scheme == null)
        {
            throw new TransportStartException(
                "Couldn't register new transport wihout scheme");
        }

        Configurable defaultServerConfig = null;
        LinkedList records = (LinkedList) schemeToTransport.get(scheme);

        if (records != null)
        {
            for (Iterator it = records.iterator(); it.hasNext();)
            {
                TransportRecord record = (TransportRecord) it.next();

                if (record.defaultServer)
                {
                    // The merged configurable returned here replaces c, so the new record both
                    // loads from and listens to the merged config.
                    defaultServerConfig = Configurator.setDefaultsOnConfigurable(c,
                            record.config);

                    break;
                }
            }
        }

        if (defaultServerConfig != null)
        {
            c = defaultServerConfig;
        }
        else
        {
            // A missing default server is only logged; the config is then registered as it is.
            log.warn("Default server transport for '" + scheme +
                "' scheme wasn't found");
        }

        return addTransport(c, start);
    }

    /**
     * Builds a record from config and registers it. With preload set, the transport is created and
     * configured before registration, and a server-type one is also started when start is true.
     * Without preload, nothing is created here and the method returns null.
     */
    public synchronized Transport addTransport(Configurable c,
        boolean start) throws TransportStartException
    {
        try
        {
            TransportConfig config = (TransportConfig) c.narrow((transportConfigClass == null)
                    ? (transportConfigClass = classForName(
                        "org.garnetor.transport.config.TransportConfig"))
                    : transportConfigClass);
            String name = config.getName();

            if (name == null)
            {
                throw new TransportStartException(
                    "Couldn't register new transport wihout name");
            }

            String scheme = config.getScheme();

            if (scheme == null)
            {
                throw new TransportStartException(
                    "Couldn't register new transport wihout scheme");
            }

            boolean preload = false;

            // Preload and defaultServer are optional: a getter that throws leaves the value false.
            try
            {
                preload = config.getPreload();
            }
            catch (Exception e)
            {
            }

            boolean defaultServer = false;

            try
            {
                defaultServer = config.getDefaultServer();
            }
            catch (Exception e)
            {
            }

            ClassSpace classSpace;
            String classSpaceName = config.getClassSpaceName();

            try
            {
                // With neither a class space name nor a reference location the shared Wasp class
                // space is used; if either one is set, both are passed to
                // ClassSpaceHelper.getClassSpace.
                classSpace = (((classSpaceName != null) ||
                    (c.getReferenceLocation() != null))
                    ? ClassSpaceHelper.getClassSpace(classSpaceName,
                        c.getReferenceLocation())
                    : ClassSpaceHelper.getWaspClassSpace());
            }
            catch (MalformedURLException e)
            {
                throw new TransportStartException("Could not find class space "
                    + classSpaceName + " for transport '" + name + "'", e);
            }

            String className = config.getClassName();

            if (className == null)
            {
                throw new TransportStartException(
                    "Config does not contain class name for transport '" +
                    name + "'");
            }

            TransportRecord record = new TransportRecord(name, scheme,
                    preload, classSpace, className, null, c, defaultServer);

            // A duplicate name is rejected before anything is loaded or started.
            if (nameToTransport.containsKey(name))
            {
                throw new TransportStartException("Transport '" + name + "' is already registered");
            }

            // Loading happens before registration, so a transport that fails to load or start is
            // never registered; the exception becomes a TransportStartException below.
            if (preload)
            {
                record.load(start);
            }

            addTransport(record);

            // The listener is added only after registration, since a scheme change works by
            // re-registering the record under its name.
            c.addVetoableChangeListener(record);

            return record.transport;
        }
        catch (TransportStartException e)
        {
            // Start failures pass through unchanged, and any other exception is wrapped, so
            // callers see a single checked type.
            throw e;
        }
        catch (Exception e)
        {
            throw new TransportStartException(e);
        }
    }

    /**
     * Unregisters name, stops and destroys its transport if one is loaded, and returns that
     * transport; returns null when the name is unknown or its transport was never loaded.
     */
    public Transport removeTransport(String name)
    {
        return removeTransport(name, true);
    }

    /**
     * With unregister false the maps are left untouched. destroy relies on this because it
     * iterates the name map, and removing entries during that iteration would make the iterator
     * fail.
     */
    private Transport removeTransport(String name, boolean unregister)
    {
        TransportRecord record;

        if (unregister)
        {
            synchronized (this)
            {
                record = (TransportRecord) nameToTransport.remove(name);

                if (record != null)
                {
                    LinkedList records = (LinkedList) schemeToTransport.get(record.scheme);

                    records.remove(record);
                    httpTransports = null;
                }
            }
        }
        else
        {
            record = (TransportRecord) nameToTransport.get(name);
        }

        if (record == null)
        {
            return null;
        }

        // Server-type transports are stopped and detached from the handler before they are
        // destroyed; the others are only destroyed.
        if (record.transport != null)
        {
            if ((record.transport.getType() & Transport.SERVER) != 0)
            {
                record.transport.stop();
                record.transport.setHandler(null);
            }

            record.transport.destroy();
        }

        if (record.config != null)
        {
            // Removing the listener keeps later config changes from re-registering or reloading a
            // record that is no longer in the repository.
            record.config.removeVetoableChangeListener(record);
        }

        return record.transport;
    }

    /**
     * Replaces the shared handler, passes the new one to every loaded server-type transport, and
     * returns the previous handler. Records not yet loaded pick it up later in
     * TransportRecord.load.
     */
    public synchronized ConnectionHandler setHandler(
        ConnectionHandler handler)
    {
        ConnectionHandler hRet = this.handler;

        this.handler = handler;

        for (Iterator it = nameToTransport.values().iterator(); it.hasNext();)
        {
            TransportRecord record = (TransportRecord) it.next();

            if ((record.transport != null) &&
                ((record.transport.getType() & Transport.SERVER) != 0))
            {
                record.transport.setHandler(handler);
            }
        }

        return hRet;
    }

    /**
     * Publishes this repository as an initial reference, then registers every top-level transport
     * config without starting any of them; the argument c is not read.
     */
    public synchronized void load(Configurable c)
    {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.transport.TransportRepository",
            this);

        Configurable[] transports = Configurator.getTopEntries("transport");

        for (int i = 0; i < transports.length; i++)
        {
            try
            {
                // Each entry is handled on its own: a failure is logged with its name, class space
                // and class name, and the next entry is still processed.
                addTransport(transports[i], false);
            }
            catch (Exception e)
            {
                TransportConfig config = (TransportConfig) transports[i].narrow((transportConfigClass == null)
                        ? (transportConfigClass = classForName(
                            "org.garnetor.transport.config.TransportConfig"))
                        : transportConfigClass);

                log.error("Exception in transport '" + config.getName() +
                    "' (class-space: " + config.getClassSpaceName() +
                    ", class-name: " + config.getClassName() + ")", e);
            }
        }
    }

    /**
     * Starts preloaded handler-taking transports. At boot a preloaded record always has a
     * transport, because preload records load before registration. The first start failure
     * aborts the rest.
     */
    public void init() throws WaspInternalException
    {
        try
        {
            for (Iterator it = nameToTransport.values().iterator();
                    it.hasNext();)
            {
                TransportRecord record = (TransportRecord) it.next();

                if (record.preload &&
                    ((record.transport.getType() & Transport.SERVER) != 0))
                {
                    // load registered these records with start set to false, so this is the step
                    // that starts them.
                    record.transport.start(null);
                }
            }
        }
        catch (TransportStartException e)
        {
            throw new WaspInternalException(e);
        }
    }

    /**
     * Stops and destroys every transport, then clears both indexes, the handler and the cache in
     * one step instead of unregistering names one at a time.
     */
    public synchronized void destroy()
    {
        for (Iterator it = nameToTransport.keySet().iterator();
                it.hasNext();)
        {
            String name = (String) it.next();

            removeTransport(name, false);
        }

        nameToTransport.clear();
        schemeToTransport.clear();
        handler = null;
        httpTransports = null;
    }

    /**
     * Asks the loaded server-type transports of the URI's scheme in registration order and returns
     * the first non-null local path. Records that are not loaded yet are skipped rather than
     * loaded.
     */
    public synchronized String getLocalPath(URI uri)
    {
        LinkedList records = (LinkedList) schemeToTransport.get(uri.getScheme());

        if (records == null)
        {
            return null;
        }

        for (Iterator it = records.iterator(); it.hasNext();)
        {
            TransportRecord record = (TransportRecord) it.next();

            if ((record.transport != null) &&
                ((record.transport.getType() & Transport.SERVER) != 0))
            {
                String path = record.transport.getLocalPath(uri);

                if (path != null)
                {
                    return path;
                }
            }
        }

        return null;
    }

    /**
     * Collects endpoints for path from every loaded and started server-type transport across all
     * schemes. Null entries are skipped, and duplicates are merged by Endpoint equality, so the
     * result's order is that of the HashSet, not registration order.
     */
    public Endpoint[] getAbsolutePath(String path)
        throws MalformedURLException
    {
        Set absolutePaths = new HashSet(5);

        for (Iterator it = nameToTransport.values().iterator(); it.hasNext();)
        {
            TransportRecord record = (TransportRecord) it.next();

            if ((record.transport != null) &&
                ((record.transport.getType() & Transport.SERVER) != 0) &&
                record.transport.isStarted())
            {
                Endpoint[] ends = record.transport.getAbsolutePath(path);

                if (ends != null)
                {
                    for (int i = 0; i < ends.length; i++)
                    {
                        if (ends[i] != null)
                        {
                            absolutePaths.add(ends[i]);
                        }
                    }
                }
            }
        }

        return (Endpoint[]) absolutePaths.toArray(new Endpoint[] {});
    }

    /**
     * An inner class, so its methods read and update the repository's maps, handler and http cache
     * directly. Its public fields are changed in place by the listener below.
     */
    class TransportRecord implements VetoableChangeListener
    {
        public String name;
        public String scheme;
        public boolean preload;
        public ClassSpace classSpace;
        public String className;
        /**
         * Null until load runs or after a failure clears it; a record made by addTransport(String,
         * String, Transport) has it set from the start.
         */
        public Transport transport;
        /**
         * Null for records registered with a ready transport; for the others it is the config that
         * this record listens to.
         */
        public Configurable config;
        public boolean defaultServer;

        public TransportRecord(String name, String scheme, boolean preload,
            ClassSpace classSpace, String className, Transport transport,
            Configurable config, boolean defaultServer)
        {
            this.name = name;
            this.scheme = scheme;
            this.preload = preload;
            this.classSpace = classSpace;
            this.className = className;
            this.transport = transport;
            this.config = config;
            this.defaultServer = defaultServer;
        }

        static Class transportClass;

        /**
         * Applies a config change to this record or rejects it with PropertyVetoException.
         * Properties not handled below are accepted without effect.
         */
        public void vetoableChange(PropertyChangeEvent e)
            throws PropertyVetoException
        {
            // A name change is accepted, but the maps keep the record under its current name.
            if (e.getPropertyName().equals("name"))
            {
                return;
            }
            else if (e.getPropertyName().equals("scheme"))
            {
                String oldScheme = scheme;

                scheme = (String) e.getNewValue();

                try
                {
                    // The name is removed first because addTransport(TransportRecord) rejects a
                    // name already present. If the scheme did not actually change, the list holds
                    // the record twice after re-adding, and remove drops the first occurrence,
                    // leaving one.
                    nameToTransport.remove(name);
                    addTransport(this);

                    LinkedList records = (LinkedList) schemeToTransport.get(oldScheme);

                    records.remove(this);
                    httpTransports = null;
                }
                catch (Exception ex)
                {
                    // Restoring the old scheme keeps the field consistent with the list the record
                    // was in before the veto.
                    scheme = oldScheme;

                    throw new PropertyVetoException("Can't register transport '" +
                        name + "' for scheme '" + e.getNewValue() + "': " +
                        ex, e);
                }
            }
            else if (e.getPropertyName().equals("preload"))
            {
                // A null value counts as false.
                boolean newPreload = false;

                if (e.getNewValue() != null)
                {
                    newPreload = ((Boolean) e.getNewValue()).booleanValue();
                }

                try
                {
                    // Turning preload on creates, configures and starts an unloaded transport, or
                    // starts a loaded server-type one. Turning it off only clears the flag and
                    // leaves a running transport as it is.
                    if (newPreload && (transport == null))
                    {
                        load(true);
                    }
                    else if (newPreload && ((transport.getType() & Transport.SERVER) != 0))
                    {
                        transport.start(null);
                    }
                }
                catch (Exception ex)
                {
                    throw new PropertyVetoException(
                        "Exception in transport '" + name +
                        "' (class-space: " + classSpace + ", class-name: " +
                        className + "): " + ex, e);
                }

                // The flag changes only after the start above succeeds, so a veto leaves it as it
                // was.
                preload = newPreload;
            }
            else if (e.getPropertyName().equals("defaultServer"))
            {
                if (e.getNewValue() != null)
                {
                    // The flag only affects later addServer calls for this scheme; transports
                    // already registered keep their merged values.
                    defaultServer = ((Boolean) e.getNewValue()).booleanValue();
                }
                else
                {
                    defaultServer = false;
                }
            }
            else if (e.getPropertyName().equals("classSpaceName"))
            {
                // The new class space is resolved with the config's reference location; a
                // malformed location, or no class space found, vetoes the change.
                String newClassSpaceName = (String) e.getNewValue();
                ClassSpace newClassSpace;

                try
                {
                    newClassSpace = ClassSpaceHelper.getClassSpace(newClassSpaceName,
                            config.getReferenceLocation());
                }
                catch (MalformedURLException ex)
                {
                    throw new PropertyVetoException("Could not find class space " +
                        newClassSpaceName + " for transport '" + name +
                        "' - MalformedURLException: " + ex.getMessage(), e);
                }

                if (newClassSpace == null)
                {
                    throw new PropertyVetoException("Could not find class space " +
                        newClassSpaceName + " for transport '" + name + "'", e);
                }

                // The class name is kept and only the class space changes.
                reload(className, newClassSpace, e);
            }
            else if (e.getPropertyName().equals("className"))
            {
                String newClassName = (String) e.getNewValue();

                if (newClassName == null)
                {
                    // A null class name is rejected here, just as it is at registration.
                    throw new PropertyVetoException(
                        "Config does not contain class name for transport '" +
                        name + "'", e);
                }

                reload(newClassName, classSpace, e);
            }
        }

        /**
         * Creates the transport from className in classSpace and configures it with config. A
         * server-type transport also gets the shared handler, and it is started when start is
         * true. The method does nothing if a transport is already loaded.
         */
        public void load(boolean start)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
                TransportStartException, MalformedURLException
        {
            if (transport != null)
            {
                return;
            }

            // The field is set before configuring, so an exception from transport.load leaves a
            // half-built instance here; the callers that catch it clear the field.
            transport = (Transport) classSpace.createInstance(transportClass == null
                    ? (transportClass = classForName(
                        "org.garnetor.transport.Transport")) : transportClass,
                    className);

            if (transport == null)
            {
                throw new InstantiationException(
                    "Could not access transport '" + name +
                    "' in class space " + classSpace);
            }

            transport.load(config);

            if (
                (transport.getType() & Transport.SERVER)
                != 0)
            {
                transport.setHandler(handler);

                if (start)
                {
                    transport.start(null);
                }
            }
        }

        /**
         * Replaces the transport after a class or class space change. With preload set, the new
         * instance is created first, so a failure there vetoes the change while the old transport
         * still runs. Without preload, the transport is left null and the next lookup loads it
         * from the new class.
         */
        private void reload(String newClassName, ClassSpace newClassSpace,
            PropertyChangeEvent e)
            throws PropertyVetoException
        {
            Transport newTransport = null;

            if (preload)
            {
                try
                {
                    newTransport = (Transport) newClassSpace.createInstance((transportClass == null)
                            ? (transportClass = classForName(
                                "org.garnetor.transport.Transport"))
                            : transportClass, newClassName);

                    if (newTransport == null)
                    {
                        throw new PropertyVetoException(
                            "Could not access transport '" + name +
                            "' in class space " + newClassSpace, e);
                    }
                }
                catch (Exception ex)
                {
                    throw new PropertyVetoException(
                        "Exception in transport '" + name + "'" +
                        " (class-space: " + newClassSpace + ", class-name: " +
                        newClassName + ")" + ": " + ex, e);
                }
            }

            // The old transport is stopped and destroyed before the new one is configured.
            if (transport != null)
            {
                if (
                    (transport.getType() & Transport.SERVER) != 0)
                {
                    transport.stop();
                }

                transport.destroy();
            }

            if (newTransport != null)
            {
                newTransport.load(config);

                if (
                    (newTransport.getType() & Transport.SERVER)
                    != 0)
                {
                    newTransport.setHandler(handler);

                    try
                    {
                        newTransport.start(null);
                    }
                    catch (TransportStartException ex)
                    {
                        // The old transport is already destroyed: neither it nor the new one is
                        // kept, so the next lookup loads the old class afresh.
                        newTransport.destroy();
                        transport = null;
                        httpTransports = null;
                        throw new PropertyVetoException(
                            "Exception in transport '" + name +
                            "' start: " + ex, e);
                    }
                }
            }

            // Class name and class space change only after every step above has succeeded.
            transport = newTransport;
            classSpace = newClassSpace;
            className = newClassName;
            // Resetting the cache makes the next http lookup see the replacement, or load it if it
            // is null.
            httpTransports = null;
        }

        /**
         * Turns a missing class into an Error, so callers can resolve class constants inside
         * expressions without handling a checked exception.
         */
        static Class classForName(String c)
        {
            try
            {
                return Class.forName(c);
            }
            catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
    }

    /**
     * Same conversion as TransportRecord.classForName, used by the repository's own narrow calls.
     */
    static Class classForName(String c)
    {
        try
        {
            return Class.forName(c);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
