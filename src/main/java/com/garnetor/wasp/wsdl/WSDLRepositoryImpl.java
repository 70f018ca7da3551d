/*
 * Keeps one wsdl4j Definition per URL string in an insertion-ordered map, which every lookup and
 * registration shares under the instance lock. init must run before the other methods, since it
 * creates the WSDLFactory that getDefinition and _registerService need; it then loads each
 * configured document through getDefinition. findService searches the definitions in arrival
 * order. _registerPort builds on _registerService, which creates the definition and service on
 * demand, and then adds a port type, a binding and a port.
 */
package com.garnetor.wasp.wsdl;

import com.garnetor.debug.Category;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.wsdl.WSDLRepository;

/**
 * WSDL documents by URL: those the <code>&lt;wsdlDocument location=".."/&gt;</code> config entries
 * name (relative to their config file), read with wsdl4j at init, those read on demand by
 * getDefinition, and definitions built in memory for services published through _registerService
 * and _registerPort.
 */
public class WSDLRepositoryImpl implements WSDLRepository, Module
{
    private static final Category cat = Category.getCategory("com.garnetor.wasp.wsdl.WSDLRepositoryImpl");

    /** Definitions by URL, in the order they came. */
    private Map definitions = new LinkedHashMap();
    private WSDLFactory factory;

    /**
     * A wsdlDocument entry.
     */
    public interface Config
    {
        public String getLocation();
    }

    public void load(Configurable c)
    {
    }

    public void init() throws WaspInternalException
    {
        try {
            factory = WSDLFactory.newInstance();
        } catch (WSDLException e) {
            throw new WaspInternalException(e);
        }
        Configurable[] entries = Configurator.getTopEntries("wsdlDocument");
        for (int i = 0; entries != null && i < entries.length; i++) {
            // Narrows the entry to the nested Config view; the Class is looked up by name once and
            // then cached in the static configClass.
            String location = ((Config)entries[i].narrow(configClass == null ? (configClass = classForName("com.garnetor.wasp.wsdl.WSDLRepositoryImpl$Config")) : configClass)).getLocation();
            try {
                // The location is resolved against the URL of the config file holding the entry,
                // so a relative name such as a.wsdl points beside that file.
                getDefinition(new URL(new URL(entries[i].getReferenceLocation()), location).toString());
            } catch (Exception e) {
                // A failing document is only logged, and init goes on with the next entry.
                cat.error("Unable to read WSDL " + location, e);
            }
        }
    }

    public void destroy()
    {
    }

    public synchronized ServiceInfo findService(QName serviceQName)
    {
        // Definitions are searched in the order they were stored, so if two define the same
        // service QName, the earlier one is found.
        for (Iterator i = definitions.values().iterator(); i.hasNext();) {
            Definition def = (Definition)i.next();
            Service s = def.getService(serviceQName);
            if (s != null) {
                return new Info(def, s);
            }
        }
        return null;
    }

    public synchronized Definition getDefinition(String url) throws WSDLException
    {
        // The key is the exact URL string, so two spellings of one document are read and stored
        // separately.
        Definition def = (Definition)definitions.get(url);
        if (def == null) {
            WSDLReader reader = factory.newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            // A failing read throws WSDLException before anything is stored, so a later call tries
            // the URL again.
            def = reader.readWSDL(url);
            definitions.put(url, def);
        }
        return def;
    }

    /**
     * Adds the service to the definition of wsdlUrl, which is made in memory if it is not known.
     */
    public synchronized Service _registerService(String wsdlUrl, QName serviceQName)
    {
        Definition def = (Definition)definitions.get(wsdlUrl);
        // For an unknown URL, an empty definition is made whose target namespace is the service's;
        // getDefinition later returns it from the map instead of reading that URL.
        if (def == null) {
            def = factory.newDefinition();
            def.setDocumentBaseURI(wsdlUrl);
            def.setTargetNamespace(serviceQName.getNamespaceURI());
            definitions.put(wsdlUrl, def);
        }
        // An existing service of that QName is returned unchanged, so repeated registration adds
        // nothing.
        Service s = def.getService(serviceQName);
        if (s == null) {
            s = def.createService();
            s.setQName(serviceQName);
            def.addService(s);
        }
        return s;
    }

    /**
     * Adds to the service a port of that name whose binding has the port type.
     */
    public synchronized void _registerPort(String wsdlUrl, QName serviceQName, String portName, QName portTypeQName)
    {
        Service s = _registerService(wsdlUrl, serviceQName);
        // A port name already on the service ends the call, leaving its binding and port type as
        // they were.
        if (s.getPort(portName) != null) {
            return;
        }
        // Never null here, since _registerService has just stored a definition for this URL.
        Definition def = (Definition)definitions.get(wsdlUrl);
        // An existing port type of that QName is reused, so ports of one interface share it.
        PortType pt = def.getPortType(portTypeQName);
        if (pt == null) {
            pt = def.createPortType();
            pt.setQName(portTypeQName);
            pt.setUndefined(false);
            def.addPortType(pt);
        }
        Binding b = def.createBinding();
        // The binding takes the port's name in the service's namespace.
        b.setQName(new QName(serviceQName.getNamespaceURI(), portName));
        b.setPortType(pt);
        b.setUndefined(false);
        def.addBinding(b);
        Port p = def.createPort();
        p.setName(portName);
        p.setBinding(b);
        s.addPort(p);
    }

    /**
     * Pairs a service found by findService with the definition that holds it.
     */
    static class Info implements ServiceInfo
    {
        private Definition def;
        private Service service;

        Info(Definition def, Service service)
        {
            this.def = def;
            this.service = service;
        }

        public Definition getDefinition()
        {
            return def;
        }

        public Service getService()
        {
            return service;
        }
    }

    /**
     * A missing class becomes the unchecked NoClassDefFoundError, so callers such as init need no
     * catch.
     */
    static Class classForName(String clazz)
    {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class configClass;
}
