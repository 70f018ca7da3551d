package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

/**
 * Hooks between the server core and XML (SOAP) services; the constants below are keys for values
 * shared through the SOAPMessageContext between the adaptor and the handlers.
 */
public interface XMLAdaptor {

    //--- SOAPMessageContext values keys
    // connection between adaptor and handlers
    public static final String SOAP_MCONTEXT_CONNECTION
        = "xmlAdaptor.connection";

    // operation from request
    public static final String SOAP_MCONTEXT_OPERATION
        = "xmlAdaptor.operation";

    // inputs QName from request
    public static final String SOAP_MCONTEXT_INPUT_QNAME
        = "xmlAdaptor.inputQName";

    // faul generated in the service
    public static final String SOAP_MCONTEXT_FAULT_GENERATED
        = "xmlAdaptor.faultGenerated";

    // status code of the operation (OUT)
    public static final String SOAP_MCONTEXT_STATUS_CODE
        = "xmlAdaptor.statusCode";

    // used in the case of error - any error occured in the SOAP processing part
    // faultString = string representation of the SOAPException
    public static final String SOAP_MCONTEXT_FAULT_CODE
        = "xmlAdaptor.faultCode";

    /**
     * The key string is "faultString" while the constant name says REASON; both name the same
     * value, so lookups must use the constant.
     */
    public static final String SOAP_MCONTEXT_FAULT_REASON
        = "xmlAdaptor.faultString";

    /**
     * if service throw id object as fault params this object will be serialized.
     */
    public static final String SOAP_MCONTEXT_FAULT_SERIALIZATION_ID
        = "xmlAdaptor.faultSerializationID";

    /**
     * Method invoked during service initialization.
     * @param threadCtx
     * @param ep
     */
    void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep);

    /**
     * Method invoked to initiate processing of the request based
     * on the relevant service configuration.
     * @param threadCtx
     * @param mc
     * @param ep
     * @throws XMLAdaptorException
     * @throws XMLAdaptorStopException
     */
    void startRequest(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                              , ServiceEndpointImpl ep)
                throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * Method invoked to save connection.
     * @param threadCtx
     * @param mc
     * @param ep
     * @throws XMLAdaptorException
     */
    void prepareReply(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                              , ServiceEndpointImpl ep)
                throws XMLAdaptorException;

    /**
     * Method invoked to handle reply message.
     * @param threadCtx
     * @param mc
     * @param ep
     * @throws XMLAdaptorException
     */
    void startReply(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                            , ServiceEndpointImpl ep)
                throws XMLAdaptorException;

    /**
     * Method invoked before the send of the fault.
     * @param threadCtx
     * @param mc
     * @param ep
     * @param t the throwable causing the fault
     */
    void startFault(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                            , ServiceEndpointImpl ep, Throwable t);

    /**
     * Method invoked to initiate XML based processing of the request based
     * on the relevant service configuration.
     * @param threadCtx
     * @param mc
     * @param ep
     */
    boolean dispatch(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                            , ServiceEndpointImpl ep)
                throws XMLAdaptorException, XMLAdaptorStopException;

    /**
     * Method invoked to invoke endCall() on the service delegate
     * This method can make closing operations on the opened InputStream or OutputStream.
     * @param threadCtx
     * @param mc
     * @param ep
     */
    void endCall(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc
                         , ServiceEndpointImpl ep);

    /**
     * Method invoked to destroy adaptor state and free allocated resources
     */
    void destroy();
}
