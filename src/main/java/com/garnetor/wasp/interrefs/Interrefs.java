package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;

/**
 * Names of interface references, and the registration of their serializer.
 */
public class Interrefs
{
    public static final String IREF_NAMESPACE = "http://garnetor.com/interface";

    /** The generic schema type of an interface reference. */
    public static final QName IREF_TYPE_QNAME = new QName(IREF_NAMESPACE, "InterfaceReference");

    /**
     * Registers an InterrefSerializer for every class the port type mapping registry maps: the
     * implementation classes of services and the interfaces of port types, of every mapping config.
     */
    public static void registerSerializers(SerializationRepositoryImpl repository)
    {
        // The registry is read at call time, so it must be set up before this runs; otherwise
        // nothing is registered.
        PortTypeMappingRegistryImpl registry =
            (PortTypeMappingRegistryImpl)Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
        // With no registry or no service mappings, no class gets an interface reference
        // serializer.
        if (registry == null || registry.implementationToService == null) {
            return;
        }
        // One stateless-looking instance is shared by every registered class.
        InterrefSerializer serializer = new InterrefSerializer();
        for (Iterator i = registry.implementationToService.values().iterator(); i.hasNext();) {
            // Each inner map is keyed by implementation class.
            for (Iterator c = ((Map)i.next()).keySet().iterator(); c.hasNext();) {
                repository.setSerializer((Class)c.next(), serializer);
            }
        }
        for (Iterator i = registry.portTypeToInterface.values().iterator(); i.hasNext();) {
            // Here the inner map's values are the port type interfaces.
            for (Iterator c = ((Map)i.next()).values().iterator(); c.hasNext();) {
                repository.setSerializer((Class)c.next(), serializer);
            }
        }
    }
}
