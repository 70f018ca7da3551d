package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.AdaptorTemplate;
import com.garnetor.wasp.server.Dispatcher;
import com.garnetor.wasp.server.config.AdaptorTemplateConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.XMLService;

/**
 * Publishes endpoints, registered as "org.ixretia.wasp.webservice.IRegistry". Each top-level
 * <code>adaptorTemplate</code> entry (name; rawAdaptorClass, xmlAdaptorClass, javaAdaptorClass
 * and their ...ClassSpace) gives an AdaptorTemplate. An endpoint is served by the template
 * that fits its service: "raw" for a RawService, "xml" for an OnewayListener, ReqRespListener
 * or XMLService, "java" for any other object.
 */
public class RegistryImpl implements Module
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.RegistryImpl");

    /**
     * Keyed by entry name; publish looks up only "raw", "xml" and "java", so templates under other
     * names are never used.
     */
    private Map templates = new HashMap();
    /** instance key to the WebServiceContext of each published instance */
    private Map contexts = Collections.synchronizedMap(new HashMap());
    private Dispatcher dispatcher;

    /**
     * Builds the templates; an entry that fails is logged and skipped.
     */
    public void load(Configurable c)
    {
        // Without a Dispatcher, publish and unpublish both refuse with PublishException.
        dispatcher = (Dispatcher) Context.getInstance(Dispatcher.class);
        Configurable[] entries = Configurator.getTopEntries("adaptorTemplate");
        for (int i = 0; i < entries.length; i++) {
            try {
                AdaptorTemplate template = new AdaptorTemplate();
                template.init((AdaptorTemplateConfig) entries[i].narrow(AdaptorTemplateConfig.class));
                // A later entry with the same name replaces an earlier one, and the replaced
                // template is not destroyed.
                templates.put(entries[i].getName(), template);
            } catch (Exception e) {
                // A failed entry shows up again only at publish, as a PublishException for the
                // missing kind.
                log.error("Adaptor template '" + entries[i].getName() + "' could not be built", e);
            }
        }
    }

    public void init()
    {
    }

    public void destroy()
    {
        for (Iterator it = templates.values().iterator(); it.hasNext();) {
            ((AdaptorTemplate) it.next()).destroy();
        }
        templates.clear();
    }

    /**
     * Binds the endpoint to its template, registers its service and tells it it is published,
     * then lets the Dispatcher route its path to it.
     */
    public synchronized void publish(ServiceEndpointImpl se) throws PublishException
    {
        ServiceInstance instance = se.getServiceInstance();
        Object service = instance.getImplementationObject();
        // RawService is tested first, so a service that is both a RawService and an XMLService is
        // "raw".
        String kind = (service instanceof RawService) ? "raw"
            : (service instanceof OnewayListener || service instanceof ReqRespListener
               || service instanceof XMLService) ? "xml" : "java";
        AdaptorTemplate template = (AdaptorTemplate) templates.get(kind);
        if (template == null) {
            throw new PublishException("No adaptor template '" + kind + "' is configured for " + se.getPath());
        }
        // Both checks come before any registration, so a refused publish changes nothing.
        if (dispatcher == null || dispatcher.getEndpoint(se.getPath()) != null) {
            throw new PublishException("Cannot publish at " + se.getPath() + ": no dispatcher or the path is taken");
        }
        WSRegistryImpl registry = se.getWSRegistry();
        se.getContext().getContextData().put("core.ws_registry", registry);
        registry.registerService(service, true);
        se.setAdaptorTemplate(template);
        template.init(CurrentImpl.threadLocals(), se);
        if (service instanceof Initializable) {
            ((Initializable) service).init(instance);
        }
        contexts.put(instance.toString(), instance.getContext());
        // The path is routed last, once the template, services and context are in place.
        dispatcher.register(se.getPath(), se);
    }

    /**
     * Takes the endpoint's path away, then deregisters its services and tells it it is gone.
     */
    public synchronized void unpublish(ServiceEndpointImpl se) throws PublishException
    {
        // The path is taken away first, so no new request reaches services being deregistered;
        // when unregister gives false nothing else is changed.
        if (dispatcher == null || !dispatcher.unregister(se.getPath(), se)) {
            throw new PublishException("No endpoint is published at " + se.getPath());
        }
        ServiceInstance instance = se.getServiceInstance();
        contexts.remove(instance.toString());
        se.getWSRegistry().deregisterAll();
        se.getContext().getContextData().remove("core.ws_registry");
        if (instance.getImplementationObject() instanceof Initializable) {
            ((Initializable) instance.getImplementationObject()).destroy();
        }
    }

    /**
     * The context of a published service instance, under its key (the instance's string form).
     */
    public WebServiceContext getWebServiceContext(String key, ServiceInstance instance)
    {
        // Looks up by key only; null when no published instance has that key.
        return (WebServiceContext) contexts.get(key);
    }
}
