/*
 * Collects a JAX-RPC call description and turns it into the same SOAP-encoded request the client
 * proxy builds. Parameters live in three parallel lists, where one index is one parameter.
 * request() pairs each argument with a Java type and hands the result to
 * BCAwareClientProxy.request, and invoke decodes the reply with BCAwareClientProxy.result using
 * returnClass. Properties and the port type are only stored; the endpoint address is read from and
 * written to the service client.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.wasp.serialization.PrimitiveSerializer;
import com.ixretia.wasp.client.BCAwareClientProxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;

import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * The Call that ServiceClient.createCall gives: invokes an operation by RPC in SOAP encoding,
 * as the client proxy does, through its own service client. Parameters are IN only; their Java
 * types come from addParameter, else from the xsd type, else from the argument.
 */
public class WaspCallImpl implements WaspCall
{
    /**
     * Holds the endpoint address, so setTargetEndpointAddress changes this client for every later
     * call.
     */
    private ServiceClient client;
    private QName operation;
    private QName portType;
    /**
     * names, xmlTypes and javaTypes are always added to and cleared together, so index i of each
     * describes the same parameter.
     */
    private List names = new ArrayList();
    private List xmlTypes = new ArrayList();
    private List javaTypes = new ArrayList();
    /**
     * Recorded only for getReturnType; returnClass drives decoding, and its default Void.TYPE
     * makes invoke return null.
     */
    private QName returnType;
    private Class returnClass = Void.TYPE;
    private Map properties = new HashMap();

    public WaspCallImpl(ServiceClient client)
    {
        this.client = client;
    }

    /**
     * Always false: request() can build types from the arguments alone, so parameters and return
     * type may be left unspecified.
     */
    public boolean isParameterAndReturnSpecRequired(QName operationName)
    {
        return false;
    }

    public void addParameter(String name, QName xmlType, ParameterMode mode)
    {
        // javaType gives null for types other than primitives and string; request() then uses the
        // argument's own class.
        addParameter(name, xmlType, javaType(xmlType), mode);
    }

    public void addParameter(String name, QName xmlType, Class javaType, ParameterMode mode)
    {
        // The check runs before any list changes, so a rejected parameter leaves the three lists
        // aligned.
        if (mode != ParameterMode.IN) {
            throw new JAXRPCException("Only IN parameters are supported: " + name);
        }
        names.add(name);
        xmlTypes.add(xmlType);
        javaTypes.add(javaType);
    }

    public QName getParameterTypeByName(String name)
    {
        // With duplicate names the first one added wins.
        int i = names.indexOf(name);
        return (i < 0) ? null : (QName)xmlTypes.get(i);
    }

    public void setReturnType(QName xmlType)
    {
        setReturnType(xmlType, javaType(xmlType));
    }

    public void setReturnType(QName xmlType, Class javaType)
    {
        returnType = xmlType;
        // A null Java type, e.g. from setReturnType with a complex xsd type, makes the call decode
        // as void and return null.
        returnClass = (javaType == null) ? Void.TYPE : javaType;
    }

    public QName getReturnType()
    {
        return returnType;
    }

    public void removeAllParameters()
    {
        names.clear();
        xmlTypes.clear();
        javaTypes.clear();
    }

    public QName getOperationName()
    {
        return operation;
    }

    public void setOperationName(QName operationName)
    {
        operation = operationName;
    }

    public QName getPortTypeName()
    {
        return portType;
    }

    public void setPortTypeName(QName portType)
    {
        this.portType = portType;
    }

    public void setTargetEndpointAddress(String address)
    {
        client.setServiceURL(address);
    }

    public String getTargetEndpointAddress()
    {
        try {
            return client.getServiceURL();
        } catch (LookupException e) {
            // An address that cannot be looked up is reported as null rather than thrown.
            return null;
        }
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public void removeProperty(String name)
    {
        properties.remove(name);
    }

    public Iterator getPropertyNames()
    {
        return properties.keySet().iterator();
    }

    public Object invoke(Object[] inputParams) throws RemoteException
    {
        return invoke(operation, inputParams);
    }

    public Object invoke(QName operationName, Object[] inputParams) throws RemoteException
    {
        try {
            // An empty declared-exception array makes a fault come back as a SOAPFaultException,
            // which is a RuntimeException and leaves through the next catch unchanged.
            return BCAwareClientProxy.result(XMLInvocationHelper.call(request(operationName, inputParams), client, true),
                                             returnClass, new Class[0]);
        } catch (RemoteException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            // Any other checked failure, such as a SOAP or serialization error, is wrapped with
            // its cause.
            throw new RemoteException("Call of " + operationName + " failed", t);
        }
    }

    public void invokeOneWay(Object[] inputParams)
    {
        try {
            // Sends without waiting for a reply; failures become an unchecked JAXRPCException
            // because this method declares none.
            XMLInvocationHelper.send(request(operation, inputParams), client);
        } catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

    /**
     * No OUT parameters: always empty.
     */
    public Map getOutputParams()
    {
        return Collections.EMPTY_MAP;
    }

    public List getOutputValues()
    {
        return Collections.EMPTY_LIST;
    }

    private javax.xml.soap.SOAPMessage request(QName operationName, Object[] args) throws Exception
    {
        args = (args == null) ? new Object[0] : args;
        Class[] types = new Class[args.length];
        for (int i = 0; i < types.length; i++) {
            // Each argument takes the type given by addParameter at its index, else its runtime
            // class, else String when it is null. With one parameter of int and args {5, "x"}, the
            // types are {int, String}.
            Class type = (i < javaTypes.size()) ? (Class)javaTypes.get(i) : null;
            types[i] = (type != null) ? type : (args[i] == null) ? String.class : args[i].getClass();
        }
        return BCAwareClientProxy.request(operationName, types, args);
    }

    /**
     * The primitive Java type of an xsd type, or null.
     */
    private static Class javaType(QName xmlType)
    {
        for (int i = 0; i < PrimitiveSerializer.TYPES.length; i++) {
            // Only primitive entries of TYPES can match, so the result is a primitive class such
            // as int, never a wrapper.
            if (PrimitiveSerializer.TYPES[i].isPrimitive() && xmlType != null
                && xmlType.equals(PrimitiveSerializer.getSchemaType(PrimitiveSerializer.TYPES[i]))) {
                return PrimitiveSerializer.TYPES[i];
            }
        }
        // String is not primitive, so it is checked on its own; every other xsd type gives null.
        return (xmlType != null && xmlType.equals(PrimitiveSerializer.getSchemaType(String.class))) ? String.class : null;
    }
}
