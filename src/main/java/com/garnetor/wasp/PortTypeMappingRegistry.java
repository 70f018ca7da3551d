package com.garnetor.wasp;

import javax.xml.namespace.QName;

/**
 * Maps port types to the Java interfaces and classes that implement them, per mechanism type
 * (null means "default").
 */
public interface PortTypeMappingRegistry
{
    public QName getServiceForClass(String mechanismType, Class c);

    public void setImplementationMapping(String mechanismType, Class c, QName serviceQName);

    /**
     * Maps a port type to the Java interface that stands for it under that mechanism type.
     */
    public void setInterfaceMapping(String mechanismType, QName portTypeQName, Class iface);
}
