package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.RPCCall;
import com.garnetor.wasp.serialization.SerializationException;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;

import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * The Java adaptor: reads an RPC call in SOAP encoding from the request body (an element named
 * after the operation, its parameters in order), invokes the method of that name on the
 * published object, and writes its result as the "Response" element, or its exception as a
 * fault, into the reply. Every call is request-response; a void method gets an empty response.
 */
public class JavaAdaptorImpl implements JavaAdaptor
{
    private static final Category cat = Category.getCategory("com.garnetor.wasp.server.adaptor.JavaAdaptorImpl");

    /** message context keys of a call, from beginInvoke to endInvoke */
    private static final String OPERATION = "javaAdaptor.operation";
    private static final String METHOD = "javaAdaptor.method";
    private static final String RESULT = "javaAdaptor.result";

    /**
     * Describes the endpoint's object in its data: its service info under the null key of
     * "wasp.service.info.map", and the port type mapping config of its interface references.
     */
    public void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep)
    {
        Map data = ep.getContext().getContextData();
        Object service = ep.getServiceInstance().getImplementationObject();
        Map infos = new HashMap();
        // beginInvoke looks this info up by the null key. The endpoint path becomes the namespace
        // of the service and port names.
        infos.put(null, new JavaServiceInfo(ep.getPath(), service.getClass()));
        data.put("wasp.service.info.map", infos);
        data.put("wasp.JavaAdaptor.PortTypeMappingRegistryConfig", Serializer.MECHANISM_TYPE);
    }

    public boolean beginInvoke(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc,
                               ServiceEndpointImpl ep, Tokenizer bodyTokenizer)
        throws JavaAdaptorException
    {
        Map data = ep.getContext().getContextData();
        JavaServiceInfo info = (JavaServiceInfo) ((Map) data.get("wasp.service.info.map")).get(null);
        EncodingTokenizer in = null;
        Object[] args;
        Method method;
        try {
            in = RPCCall.encodings().getEncodingTokenizer(null, null);
            in.setTokenizer(bodyTokenizer);
            // Only the local part of the first body element selects the method. Its namespace is
            // kept solely for naming the response element.
            QName operation = in.readElementStart();
            if (operation == null) {
                throw new SerializationException("The request body holds no operation");
            }
            // Overloads are not told apart: this is the first method of that name JavaServiceInfo
            // kept, and its parameter types drive the reading.
            method = info.getMethod(operation.getLocalPart());
            if (method == null) {
                throw new SerializationException("No operation " + operation.getLocalPart() + " in the service " +
                                                 info.getServiceQName());
            }
            args = RPCCall.read(in, method.getParameterTypes(), RPCCall.serialization());
            // Stored only after the arguments were read, so endInvoke never finds an operation
            // without its method.
            mc.setProperty(OPERATION, operation);
            mc.setProperty(METHOD, method);
        } catch (Exception e) {
            throw new JavaAdaptorException(e);
        } finally {
            if (in != null) {
                // Detached before release, so the released encoding tokenizer keeps no hold on
                // this request's body. A failure to release is only logged, so it cannot replace
                // the exception already on its way.
                in.setTokenizer(null);
                try {
                    RPCCall.encodings().releaseEncodingTokenizer(null, null, in);
                } catch (Exception e) {
                    cat.warn("Cannot release an encoding tokenizer: " + e);
                }
            }
        }
        // The target comes from the registry. init described the class of the endpoint's
        // implementation object, so the method must be invokable on this one.
        Object service = ((WSRegistry) data.get("core.ws_registry")).getService(null);
        try {
            // A void method stores null here, and endInvoke then writes no result part.
            mc.setProperty(RESULT, method.invoke(service, args));
        } catch (InvocationTargetException e) {
            // Unwrapped, so startFault reports the service's own message rather than the
            // reflection wrapper's.
            throw new JavaAdaptorException(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new JavaAdaptorException(e);
        }
        // Always false, in line with every call being request-response.
        return false;
    }

    /**
     * Writes the response into the reply that the XML adaptor's prepareReply put into mc.
     */
    public void endInvoke(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws JavaAdaptorException
    {
        QName operation = (QName) mc.getProperty(OPERATION);
        Method method = (Method) mc.getProperty(METHOD);
        // Void.TYPE is what getReturnType reports for a void method.
        boolean isVoid = method.getReturnType() == Void.TYPE;
        try {
            // The reply element takes the request operation's namespace and appends "Response":
            // getQuote in urn:q gives {urn:q}getQuoteResponse.
            RPCCall.write(mc.getMessage(), new QName(operation.getNamespaceURI(), operation.getLocalPart() + "Response"),
                          isVoid ? new String[0] : new String[] {"result"},
                          isVoid ? new Class[0] : new Class[] {method.getReturnType()},
                          isVoid ? new Object[0] : new Object[] {mc.getProperty(RESULT)});
        } catch (Exception e) {
            throw new JavaAdaptorException(e);
        }
    }

    /**
     * Writes a fault (Server, or Receiver in SOAP 1.2) whose faultstring is the message of cause
     * into the reply that the XML adaptor's prepareReply put into mc.
     */
    public boolean startFault(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc,
                              ServiceEndpointImpl ep, Throwable cause)
    {
        try {
            SOAPBody body = mc.getMessage().getSOAPBody();
            // The fault code follows the envelope of the reply body. Anything that is not SOAP 1.2
            // gets the 1.1 Server code.
            QName code = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(body.getNamespaceURI())
                ? SOAPConstants.SOAP_RECEIVER_FAULT : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server");
            // A cause without a message is reported by its toString, which includes the class
            // name.
            body.addFault(code, cause.getMessage() == null ? cause.toString() : cause.getMessage());
            return true;
        } catch (Exception e) {
            cat.error("Cannot write the fault of " + cause, e);
            // false tells the caller that no fault was written.
            return false;
        }
    }

    public void destroy()
    {
    }
}
