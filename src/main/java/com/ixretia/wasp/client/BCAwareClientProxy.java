package com.ixretia.wasp.client;

import com.garnetor.wasp.client.AsyncReceiptHelper;
import com.garnetor.wasp.serialization.RPCCall;
import com.garnetor.xml.Element2Tokenizer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.AsyncReceipt;
import org.garnetor.webservice.client.WebService;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.webservice.ServiceClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The invocation handler of a client proxy: each method call is an RPC call in SOAP encoding
 * (the operation element named after the method, its arguments as parts p0, p1, ...) sent with
 * XMLInvocationHelper; the "Response" element's part is the result, a fault is thrown. A method
 * whose return type extends AsyncReceipt returns a receipt at once, whose getResult() waits.
 */
public class BCAwareClientProxy implements InvocationHandler, WebService
{
    private ServiceClient client;
    private String namespace;

    public BCAwareClientProxy(ServiceClient client, Class serviceInterface)
    {
        this.client = client;
        // The namespace of every operation: an interface a.b.Svc gives "urn:a.b.Svc".
        this.namespace = "urn:" + serviceInterface.getName();
    }

    public ServiceClient getServiceClient()
    {
        return client;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Object methods are answered locally and never sent. equals compares the proxies by
        // identity, hashCode is this handler's, and anything else, such as toString, returns
        // "Proxy of " plus the namespace.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            }
            return (method.getName().equals("hashCode")) ? Integer.valueOf(hashCode()) : "Proxy of " + namespace;
        }
        QName operation = new QName(namespace, method.getName());
        SOAPMessage request = request(operation, method.getParameterTypes(), args);
        Class type = method.getReturnType();
        if (AsyncReceipt.class.isAssignableFrom(type)) {
            AsyncConversation async = XMLInvocationHelper.beginCall(request, client);
            // The receipt implements only the declared return type and is defined by that type's
            // class loader.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new AsyncReceiptHelper(async, this, method));
        }
        return result(XMLInvocationHelper.call(request, client, true), type, method.getExceptionTypes());
    }

    /**
     * Ends the asynchronous call of method and gives its result or exception to the receipt.
     */
    public void finishAsyncCall(AsyncConversation async, AsyncReceiptHelper receipt, Method method)
    {
        try {
            // The value type is the return type of the receipt interface's getResult(). If it has
            // none, the NoSuchMethodException goes to the receipt like any other failure.
            receipt.setResult(result(XMLInvocationHelper.endCall(async, true),
                                     method.getReturnType().getMethod("getResult").getReturnType(), method.getExceptionTypes()));
        } catch (Throwable t) {
            receipt.setException(t);
        }
    }

    /**
     * A SOAP 1.1 message whose Body holds the call of operation with the values as its parts.
     */
    public static SOAPMessage request(QName operation, Class[] types, Object[] values) throws Exception
    {
        String[] names = new String[types.length];
        for (int i = 0; i < names.length; i++) {
            // Arguments are named only by position, so the other side must expect p0, p1, and so
            // on.
            names[i] = "p" + i;
        }
        SOAPMessage message = WaspMessageFactory.newInstance("soap11").createMessage();
        // A proxy gets null args for a method without parameters, which is written as no parts.
        RPCCall.write(message, operation, names, types, (values == null) ? new Object[0] : values);
        return message;
    }

    /**
     * The result part of the reply's response element (null for void or no reply). A fault is
     * thrown as the first of the declared exceptions that takes a message, else as a
     * SOAPFaultException.
     */
    public static Object result(SOAPMessage reply, Class type, Class[] declared) throws Throwable
    {
        if (reply == null) {
            return null;
        }
        SOAPBody body = reply.getSOAPBody();
        if (body.hasFault()) {
            SOAPFault fault = body.getFault();
            // Declared exceptions are tried in declaration order. Only a public (String)
            // constructor qualifies, and the fault string becomes the message.
            for (int i = 0; i < declared.length; i++) {
                try {
                    throw (Throwable)declared[i].getConstructor(new Class[] {String.class}).newInstance(new Object[] {fault.getFaultString()});
                } catch (NoSuchMethodException e) {
                    // next one
                }
            }
            throw new SOAPFaultException(fault.getFaultCodeAsQName(), fault.getFaultString(), fault.getFaultActor(), fault.getDetail());
        }
        Node response = body.getFirstChild();
        // Skips text and whitespace nodes to the first element child, the response element.
        while (response != null && response.getNodeType() != Node.ELEMENT_NODE) {
            response = response.getNextSibling();
        }
        if (response == null) {
            throw new SOAPFaultException(null, "The reply holds no response", null, null);
        }
        // A void method reads no parts, so values has no element 0 to return.
        boolean isVoid = (type == Void.TYPE);
        EncodingTokenizer in = RPCCall.encodings().getEncodingTokenizer(null, null);
        try {
            in.setTokenizer(new Element2Tokenizer((Element)response));
            in.readElementStart();
            Object[] values = RPCCall.read(in, isVoid ? new Class[0] : new Class[] {type}, RPCCall.serialization());
            return isVoid ? null : values[0];
        } finally {
            // The tokenizer is detached and returned to the pool even when reading throws.
            in.setTokenizer(null);
            RPCCall.encodings().releaseEncodingTokenizer(null, null, in);
        }
    }
}
