/*
 * Keeps named handler chains in a synchronized map and builds their runtime HandlerChains on
 * demand. load registers one Representation per handlerChain config entry, and HandlerChainInvoker
 * later asks a Representation for chain 0 of its processing type. Each Representation caches the
 * HandlerChains it builds and clears that cache on every change to its handler list. destroy and
 * unregisterHandlerChain remove chains and destroy the handler instances they hold, while
 * cloneHandlerChain registers a copy of a chain's handler list under a generated name.
 */
package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.handler.HandlerChainFactory;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;

/**
 * The JAX-RPC handler chains by name, a Module registered as
 * "wasp.core.jaxrpc_handler_repository". Each top-level <code>handlerChain</code> config entry
 * names a chain and lists its <code>handler</code> entries (className, optional name) in order.
 */
public class HandlerRepositoryImpl implements HandlerRepository, Module
{
    /**
     * Logs handler classes that fail to load.
     */
    private static final Category log = Category.getCategory("com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl");

    /** A handlerChain config entry. */
    public interface HandlerChainConfig
    {
        /**
         * narrow() returns a config entry as this interface to read its handler list.
         */
        public HandlerConfig[] getHandlers();
    }

    /** A handler entry of a handlerChain. */
    public interface HandlerConfig
    {
        public String getName();

        public String getClassName();
    }

    /**
     * Registration, removal, lookup and isRegistered may come from different threads, so the map
     * itself is synchronized.
     */
    private Map chains = Collections.synchronizedMap(new HashMap());
    /**
     * Only changed inside the synchronized cloneHandlerChain, so clone names are unique within
     * this repository.
     */
    private int clones;

    public void load(Configurable c)
    {
        // A later entry with a name already in use replaces the earlier chain in the map.
        Configurable[] entries = Configurator.getTopEntries("handlerChain");
        for (int i = 0; i < entries.length; i++)
            registerHandlerChain(entries[i]);
    }

    /**
     * Nothing to do: chains are registered in load.
     */
    public void init()
    {
    }

    public void destroy()
    {
        // The values are copied and the map is cleared before any chain is destroyed, so lookups
        // no longer find the chains being destroyed.
        Object[] all = chains.values().toArray();
        chains.clear();
        for (int i = 0; i < all.length; i++)
            ((Representation) all[i]).destroy();
    }

    /**
     * The chain of that name, or null (also for a null name).
     */
    public HandlerChainRepresentation getHandlerChain(String handlerChainId)
    {
        return (handlerChainId == null) ? null : (HandlerChainRepresentation) chains.get(handlerChainId);
    }

    public HandlerChainRepresentation newHandlerChain()
    {
        // The new representation is not added to the map, so its isRegistered stays false.
        return new Representation();
    }

    /**
     * Registers the chain of a handlerChain entry under its name; a handler class that cannot be
     * loaded is logged and left out.
     */
    public void registerHandlerChain(Configurable handlerChain)
    {
        Representation chain = new Representation();
        // The config class is looked up once and then cached in a static field.
        HandlerConfig[] handlers = ((HandlerChainConfig) handlerChain.narrow((handlerChainConfigClass == null)
                ? (handlerChainConfigClass = classForName("com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl$HandlerChainConfig"))
                : handlerChainConfigClass)).getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            String className = handlers[i].getClassName();
            try {
                // Handler classes are loaded through the class space of the entry's reference
                // location.
                ClassSpace space = ClassSpaceHelper.getClassSpace(null, handlerChain.getReferenceLocation());
                Class c = space.getClass((handlerClass == null)
                    ? (handlerClass = classForName("javax.xml.rpc.handler.Handler")) : handlerClass, className);
                String name = handlers[i].getName();
                // Without a configured name, the class name is used as the handler name.
                chain.registerHandler(new WaspHandlerInfo((name == null) ? className : name, c, new HashMap(), null));
            } catch (Exception e) {
                // One failing handler does not stop the rest; the chain is still registered with
                // the handlers that loaded, possibly none.
                log.error("Cannot load handler " + className + " of handler chain " + handlerChain.getName(), e);
            }
        }
        chains.put(handlerChain.getName(), chain);
    }

    public void unregisterHandlerChain(Configurable handlerChain)
    {
        unregisterHandlerChain(handlerChain.getName());
    }

    public void unregisterHandlerChain(String handlerChainName)
    {
        // Only a chain that was registered gets its handler instances destroyed.
        Representation chain = (Representation) chains.remove(handlerChainName);
        if (chain != null)
            chain.destroy();
    }

    /**
     * Registers a copy of the chain (its handler infos) under a new name, which is returned;
     * null for an unknown chain.
     */
    public synchronized String cloneHandlerChain(String handlerChainId)
    {
        HandlerChainRepresentation original = getHandlerChain(handlerChainId);
        if (original == null)
            return null;
        // Cloning "sec" first gives "sec#1"; the counter is shared by all chains, so cloning "log"
        // next gives "log#2".
        String name = handlerChainId + "#" + (++clones);
        Representation copy = new Representation();
        // Only the handler infos are copied; the copy starts with no assigned instances, pools or
        // built chains.
        copy.setHandlers(original.getHandlerInfos());
        chains.put(name, copy);
        return name;
    }

    /**
     * One chain: its handler infos, the handler instances assigned to them, and the HandlerChains
     * built from them, one per index and processing type. Built chains of one processing type
     * share their handler instances; client and server chains do not.
     */
    class Representation implements HandlerChainRepresentation
    {
        /**
         * The handler infos in chain order; the position in this list is a handler's position in
         * the chain.
         */
        private List infos = new ArrayList();
        /**
         * Instances passed to registerHandler(info, instance, position), keyed by their info.
         */
        private Map assigned = new HashMap();
        /**
         * The client and server pools are kept apart so the two processing types never share
         * handler instances; destroy() destroys whatever the pools hold.
         */
        private Map clientPool = new HashMap();
        private Map serverPool = new HashMap();
        /**
         * Built chains keyed "index/processingType", e.g. "0/1" for the client and "0/2" for the
         * server.
         */
        private Map built = new HashMap();

        public synchronized int getHandlersCount()
        {
            return infos.size();
        }

        public synchronized WaspHandlerInfo getHandler(int index)
        {
            return (WaspHandlerInfo) infos.get(index);
        }

        public synchronized HandlerChain getHandlerChain(int index, int processingType)
        {
            String key = index + "/" + processingType;
            HandlerChain chain = (HandlerChain) built.get(key);
            if (chain == null) {
                Map pool = (processingType == 1) ? clientPool : serverPool;
                // Assigned instances are copied into the pool before each build so the factory can
                // use them. infos is copied so that later registrations do not change a chain that
                // is already built.
                pool.putAll(assigned);
                chain = HandlerChainFactory.newInstance(new ArrayList(infos), null, pool, processingType);
                built.put(key, chain);
            }
            return chain;
        }

        public int registerHandler(WaspHandlerInfo handlerInfo)
        {
            return registerHandler(handlerInfo, -1);
        }

        /**
         * A position outside the chain appends the handler.
         */
        public synchronized int registerHandler(WaspHandlerInfo handlerInfo, int position)
        {
            // A position out of range appends: with three handlers, -1 or 7 becomes 3, and that
            // actual position is returned.
            if (position < 0 || position > infos.size())
                position = infos.size();
            infos.add(position, handlerInfo);
            // Clearing the cache makes the next getHandlerChain rebuild with the changed list.
            built.clear();
            return position;
        }

        public synchronized int registerHandler(WaspHandlerInfo info, Handler instance, int position)
        {
            assigned.put(info, instance);
            return registerHandler(info, position);
        }

        public synchronized boolean unregisterHandler(WaspHandlerInfo info)
        {
            int position = infos.indexOf(info);
            // indexOf finds the first equal info, so only that occurrence is removed.
            return position >= 0 && removeHandler(position);
        }

        public synchronized void registerHandlers(List holders)
        {
            for (int i = 0; i < holders.size(); i++)
                registerHandler((WaspHandlerInfo) holders.get(i));
        }

        public synchronized boolean removeHandler(int position)
        {
            if (position < 0 || position >= infos.size())
                return false;
            // The info's entries in assigned and in both pools are dropped along with it.
            Object info = infos.remove(position);
            assigned.remove(info);
            clientPool.remove(info);
            serverPool.remove(info);
            built.clear();
            return true;
        }

        public synchronized List getHandlerInfos()
        {
            // A copy, so callers cannot change the chain through it.
            return new ArrayList(infos);
        }

        /**
         * The handler instances assigned by registerHandler(info, instance, position), in chain
         * order.
         */
        public synchronized List getHandlers()
        {
            List handlers = new ArrayList();
            for (int i = 0; i < infos.size(); i++) {
                // Infos without an assigned instance are skipped, so this list can be shorter than
                // getHandlersCount().
                if (assigned.get(infos.get(i)) != null)
                    handlers.add(assigned.get(infos.get(i)));
            }
            return handlers;
        }

        public synchronized void setHandlers(List chain)
        {
            // Only the info list is replaced; assigned instances and pools are kept.
            infos = new ArrayList(chain);
            built.clear();
        }

        /**
         * The implicit flag has no effect on how the handler runs.
         */
        public int registerHandlerBC(WaspHandlerInfo holder, int position, boolean implicit)
        {
            return registerHandler(holder, position);
        }

        public synchronized void unregisterHandlerBC(String handlerName, int position)
        {
            // Nothing is removed unless the handler at that position has the given name.
            if (position >= 0 && position < infos.size() && handlerName.equals(getHandler(position).getName()))
                removeHandler(position);
        }

        public boolean isRegistered()
        {
            // Representation does not override equals, so this is an identity check that is true
            // only while this object is in the repository map.
            return chains.containsValue(this);
        }

        /**
         * Destroys every handler instance the chains of this representation created or were given.
         */
        public synchronized void destroy()
        {
            // Collecting into a set means an instance found in more than one map is destroyed
            // once.
            Set handlers = new HashSet(assigned.values());
            handlers.addAll(clientPool.values());
            handlers.addAll(serverPool.values());
            clientPool.clear();
            serverPool.clear();
            for (Iterator i = handlers.iterator(); i.hasNext();)
                ((Handler) i.next()).destroy();
            built.clear();
        }
    }

    /**
     * Cached by classForName on first use.
     */
    static Class handlerChainConfigClass;
    static Class handlerClass;

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an Error, which the catch of Exception in
            // registerHandlerChain does not handle.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
