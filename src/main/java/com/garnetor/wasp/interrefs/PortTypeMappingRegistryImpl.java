/*
 * Registry that maps WSDL port type names to Java interfaces and Java implementation classes to
 * service names, grouping each mapping under a mechanism type. load registers this instance as an
 * initial reference and keeps the configuration. init then builds both tables from every top-level
 * portTypeMappingRegistryConfig entry, using each entry's name as its mechanism type. Entries can
 * later be merged in or dropped by name. The lookups and setters share the instance monitor with
 * these updates, and all of them need init to have created the tables first.
 */
package com.garnetor.wasp.interrefs;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.config.PortTypeMappingRegistryConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;

public class PortTypeMappingRegistryImpl
    implements PortTypeMappingRegistry, Module {

    private static final Category cat = Category.getCategory(
        "com.garnetor.wasp.interrefs.PortTypeMappingRegistryImpl");

    /**
     * Mechanism type to an inner map from port type QName to interface Class.
     */
    Map portTypeToInterface;
    /**
     * Mechanism type to an inner map from implementation Class to service QName.
     */
    Map implementationToService;
    private Configurable configurable;

    public synchronized Class getInterfaceOfPortType(String mechanismType, QName portTypeQName) {
        // A null mechanism type means "default", so it finds the mappings of a config entry named
        // default.
        if (mechanismType == null) {
            mechanismType = "default";
        }
        Map container = (Map) portTypeToInterface.get(mechanismType);
        // An unknown mechanism type gives null, as does an unmapped port type.
        if (container == null) {
            return null;
        }
        return (Class) container.get(portTypeQName);
    }

    public synchronized void setInterfaceMapping(String mechanismType,
                                    javax.xml.namespace.QName portTypeQName,
                                    Class iface) {
        if (mechanismType == null) {
            mechanismType = "default";
        }
        Map container = (Map) portTypeToInterface.get(mechanismType);
        // Inner maps are created on first use; a later mapping for the same key replaces the
        // earlier one.
        if (container == null) {
            container = new HashMap();
            portTypeToInterface.put(mechanismType, container);
        }
        container.put(portTypeQName, iface);
    }

    public synchronized QName getServiceForClass(String mechanismType, Class aClass) {
        // A null class returns null before any lookup.
        if (aClass == null) {
            return null;
        }
        if (mechanismType == null) {
            mechanismType = "default";
        }
        Map container = (Map) implementationToService.get(mechanismType);
        if (container == null) {
            return null;
        }
        return (QName) container.get(aClass);
    }

    public synchronized void setImplementationMapping(String mechanismType, Class aClass,
                                         QName serviceQName) {
        if (mechanismType == null) {
            mechanismType = "default";
        }
        Map container = (Map) implementationToService.get(mechanismType);
        if (container == null) {
            container = new HashMap();
            implementationToService.put(mechanismType, container);
        }
        container.put(aClass, serviceQName);
    }

    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference(
            "com.garnetor.wasp.PortTypeMappingRegistry", this);
        this.configurable = config;
    }

    /**
     * Synchronized, as are removal and the get and set methods, so readers never race with
     * these updates.
     */
    public synchronized void addPortTypeMappingRegistryConfig(
        Configurable c) {
        processPortTypeMappingRegistryConfig(c);
    }

    public synchronized void removePortTypeMappingRegistryConfig(
        String configName) {
        // Drops the whole bucket for that mechanism type, including mappings added through the
        // setters, because entry names are used as mechanism types.
        portTypeToInterface.remove(configName);
        implementationToService.remove(configName);
    }

    public void init() {
        // Replaces both tables, so any mappings held before init are lost.
        loadPortTypeMappingRegistryConfigs(this.configurable);
    }

    public void destroy() {
    }

    private void loadPortTypeMappingRegistryConfigs(Configurable c) {
        try {
            Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
            Configurable[] irefConfigs =
                Configurator.getTopEntries("portTypeMappingRegistryConfig");
            // The tables are created only after the configurator calls succeed; any exception here
            // is logged and not rethrown.
            portTypeToInterface = new HashMap(11);
            implementationToService = new HashMap(11);
            if (irefConfigs != null) {
                for (int configIndex = 0; configIndex < irefConfigs.length;
                     configIndex++) {
                    processPortTypeMappingRegistryConfig(irefConfigs[
                        configIndex]);
                }
            }
        } catch (Exception e) {
            cat.error("Failed loading portType mapping registry configs", e);
        }
    }

    private void processPortTypeMappingRegistryConfig(Configurable cfg) {
        // The entry's name becomes the mechanism type for all its mappings: an entry named soap
        // that maps port type {urn:a}Calc to class p.Calc makes getInterfaceOfPortType("soap",
        // {urn:a}Calc) return that class.
        String mechType = cfg.getName();
        try {
            PortTypeMappingRegistryConfig config =
                (PortTypeMappingRegistryConfig)cfg.narrow(portTypeMappingRegistryConfigClass == null ? (portTypeMappingRegistryConfigClass = classForName("com.garnetor.wasp.config.PortTypeMappingRegistryConfig")) :                                  portTypeMappingRegistryConfigClass);
           PortTypeMappingRegistryConfig.InterfaceMapping[] mappings =
                config.getInterfaceMappings();
            // Classes are loaded through the class space at the entry's reference location.
            ClassSpace csp = ClassSpaceHelper.getClassSpace(null,
                cfg.getReferenceLocation());
            for (int i = 0; i < mappings.length; i++) {
                // Each mapping is tried on its own, so a class that fails to load is logged and
                // skipped without losing the rest.
                try {
                    Class iface = csp.getClass(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, mappings[i].getClassName());
                    setInterfaceMapping(mechType,
                                        mappings[i].getPortTypeQName(), iface);
                } catch (Exception e) {
                    cat.error("Unable to initialize interref mapping of interface " +
                              mappings[i].getClassName(), e);
                }
            }
            PortTypeMappingRegistryConfig.ImplementationMapping[]
                implMappings = config.getImplementationMappings();
            for (int i = 0; i < implMappings.length; i++) {
                try {
                    Class impl = csp.getClass(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, implMappings[i].getClassName());
                    setImplementationMapping(mechType, impl,
                        implMappings[i].getServiceQName());
                } catch (Exception e) {
                    cat.error(
                        "Unable to initialize interref mapping of implementation class " +
                        implMappings[i].getClassName(), e);
                }
            }
        } catch (Exception e) {
            // Failures outside a single mapping, such as a failed narrow, abandon the rest of this
            // entry, while mappings already added stay.
            cat.error("Unable to initialize interref mapping " + cfg.getName(),
                      e);
        }
    }

	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class portTypeMappingRegistryConfigClass;
	static Class objectClass;
}
