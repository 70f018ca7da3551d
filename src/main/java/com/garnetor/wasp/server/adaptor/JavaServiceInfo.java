package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.garnetor.wasp.InterfaceIntrospector;

import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;

/**
 * The service description of a published Java object, built from its class: one port per
 * exported interface, or, when it exports none, one port for the public methods of the class
 * (less those of Object). Each method is an operation of its name; of overloaded methods the
 * first found serves.
 */
public class JavaServiceInfo implements SOAPServiceInfo
{
    private QName serviceQName;
    private SOAPPortInfo[] ports;

    /**
     * The names are in the namespace serviceURI: the service is named after the class, a port
     * type after its interface (namespace serviceURI + "/" + the interface name).
     */
    public JavaServiceInfo(String serviceURI, Class clazz)
    {
        // '$' of nested classes becomes '_' in the service name only: a.B$C gives the service
        // a.B_C.
        serviceQName = new QName(serviceURI, clazz.getName().replace('$', '_'));
        Class[] interfaces = InterfaceIntrospector.getExportInterfaces(clazz);
        if (interfaces.length == 0) {
            // With no exported interface, the class itself is the single port type.
            interfaces = new Class[] {clazz};
        }
        ports = new SOAPPortInfo[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            String name = interfaces[i].getName();
            // With serviceURI /svc and interface a.I this gives {/svc/a.I}a.I. Unlike the service
            // name, it keeps '$'.
            ports[i] = new Port(new QName(serviceURI + "/" + name, name), interfaces[i]);
        }
    }

    public QName getServiceQName()
    {
        return serviceQName;
    }

    public SOAPPortInfo[] getPortInfos()
    {
        return ports;
    }

    /**
     * The method of the operation of that name, or null.
     */
    public Method getMethod(String operationName)
    {
        // Ports are searched in order, so when two interfaces share an operation name the earlier
        // port's method serves.
        for (int i = 0; i < ports.length; i++) {
            SOAPMethodInfo[] methods = ports[i].getMethodInfos();
            for (int j = 0; j < methods.length; j++) {
                if (methods[j].getOperationName().equals(operationName)) {
                    // The cast holds because the constructor fills ports only with Port, and Port
                    // adds only Operation.
                    return ((Operation) methods[j]).method;
                }
            }
        }
        return null;
    }

    static class Port implements SOAPPortInfo
    {
        private QName portTypeQName;
        private SOAPMethodInfo[] operations;

        Port(QName portTypeQName, Class type)
        {
            this.portTypeQName = portTypeQName;
            List list = new ArrayList();
            List names = new ArrayList();
            Method[] methods = type.getMethods();
            for (int i = 0; i < methods.length; i++) {
                // getMethods includes inherited public methods. Those declared by Object, and
                // static ones, are not operations.
                if (methods[i].getDeclaringClass() != Object.class && !Modifier.isStatic(methods[i].getModifiers())
                    && !names.contains(methods[i].getName())) {
                    names.add(methods[i].getName());
                    list.add(new Operation(methods[i]));
                }
            }
            operations = (SOAPMethodInfo[]) list.toArray(new SOAPMethodInfo[list.size()]);
        }

        public QName getPortTypeQName()
        {
            return portTypeQName;
        }

        public SOAPMethodInfo[] getMethodInfos()
        {
            return operations;
        }
    }

    static class Operation implements SOAPMethodInfo
    {
        final Method method;

        Operation(Method method)
        {
            this.method = method;
        }

        public String getOperationName()
        {
            return method.getName();
        }
    }
}
