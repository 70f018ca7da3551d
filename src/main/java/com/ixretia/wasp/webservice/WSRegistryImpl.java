package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.webservice.server.LifeCycleController;
import org.garnetor.webservice.server.LifeCycleService;

/**
 * The service objects of one endpoint by instance id, kept in its data under
 * "core.ws_registry". It is also the endpoint's LifeCycleService: the newest controller hears
 * of every object registered and deregistered, and passes it down its chain.
 */
public class WSRegistryImpl implements WSRegistry, LifeCycleService
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.WSRegistryImpl");

    /**
     * LinkedHashMap keeps registration order, so the id search returns the first id of an object
     * and deregisterAll tells the controller in the order objects came.
     */
    private Map services = new LinkedHashMap();
    private Object defaultService;
    private LifeCycleController controller;

    public synchronized Object getService(String instanceId)
    {
        return (instanceId == null) ? defaultService : services.get(instanceId);
    }

    public synchronized String getServiceInstanceId(Object service)
    {
        // The search compares by identity, not equals; an object registered twice gives the id of
        // its first registration.
        for (Object o : services.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() == service) {
                return (String) e.getKey();
            }
        }
        return null;
    }

    public String registerService(Object service, boolean isDefault)
    {
        String id = UUID.uuidgen();
        LifeCycleController c;
        synchronized (this) {
            services.put(id, service);
            if (isDefault) {
                defaultService = service;
            }
            // The controller is read under the lock but called outside it, so its callback runs
            // without the registry's lock held.
            c = controller;
        }
        if (c != null) {
            c.serviceRegistered(service);
        }
        return id;
    }

    public synchronized LifeCycleController registerLifeCycleController(LifeCycleController c)
    {
        // The old controller goes back to the caller, which passes events on to it to form the
        // chain.
        LifeCycleController old = controller;
        controller = c;
        return old;
    }

    /**
     * Deregisters every object, as the endpoint is unpublished; a controller's veto is logged.
     */
    void deregisterAll()
    {
        List all;
        LifeCycleController c;
        synchronized (this) {
            // The objects are copied and cleared under the lock, so none can be looked up while
            // the controller is being told.
            all = new ArrayList(services.values());
            services.clear();
            defaultService = null;
            c = controller;
        }
        for (int i = 0; c != null && i < all.size(); i++) {
            // A positive answer is a veto; it is only logged, because the objects are already
            // gone.
            if (c.serviceToBeDeregistered(all.get(i)) > 0) {
                log.warn("A life cycle controller asked to keep " + all.get(i) + "; it is removed with its endpoint");
            }
        }
    }
}
