package com.garnetor.wasp.config;

import javax.xml.namespace.QName;

/**
 * A "portTypeMappingRegistryConfig" entry; its name is the mechanism type of its mappings.
 */
public interface PortTypeMappingRegistryConfig {

    public InterfaceMapping[] getInterfaceMappings();

    public ImplementationMapping[] getImplementationMappings();

    interface InterfaceMapping {

        /**
         * Name of the Java interface mapped to the port type.
         */
        public String getClassName();
        public QName getPortTypeQName();

    }

    interface ImplementationMapping {

        /**
         * Name of the implementing class mapped to the service.
         */
        public String getClassName();
        public QName getServiceQName();

    }

}
