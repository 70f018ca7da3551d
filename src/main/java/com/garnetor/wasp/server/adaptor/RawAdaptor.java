package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.StopProcessingException;

/**
 * This SPI interface serves for binding low level stream based services to the transport 
 * and server core. It provides access to received and response transport stream.  
 * The implementation of the interface must be thread-safe. 
 */
public interface RawAdaptor {

    /**
     * Method invoked during service initialization.
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     */
    public void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep);
    
    /**
     * Method invoked immediatelly after receiving a message by the transport.
     * Input port on which the message arrived will be active before the call of this method.
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     * @param connection accessor of the connection associated with the  current request
     * @throws StopProcessingException in cases when the processing should be finished
     * @throws RawAdaptorException if an error occurs during the processing
     */
    public void startRequest(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                              , Connection connection)
                throws StopProcessingException, RawAdaptorException;

    /**
     * Method invoked after the processing of the request and before the dispatching of the invocation to the 
     * target service. The output port is active during the call. However the call channel allocated 
     * by the server can be closed during processing and replaced by separate one. 
     * @param threadCtx thread context accessor
     * @param connection accessor of the connection associated with the  current request
     * @param inMulti multipart input message or null if there is no such part
     */
    public void prepareReply(CurrentImpl.ThreadLocals threadCtx, Connection connection
                                , String inMulti);

    /**
     * Method invoked before the send of the reply.
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     * @param connection accessor of the connection associated with the  current request
     * @param statusCode status code returned from service or null
     * @throws RawAdaptorException if an error occurs during the processing
     */
    public void startReply(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection, Integer statusCode) 
                throws RawAdaptorException;

    /**
     * Method invoked before the send of the fault.
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     * @param connection accessor of the connection associated with the  current request
     * @param statusCode status code
     */
    public void startFault(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection, Integer statusCode);

    /**
     * Method invoked to process the request by performing raw based operations. 
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     * @param connection accessor of the connection associated with the  current request
     * @throws RawAdaptorException if an error occurs during the processing
     */    
    public void dispatch(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep
                                , Connection connection)
                throws RawAdaptorException;

    /**
     * Method called after sending reply or fault.
     * @param threadCtx thread context accessor
     * @param ep endpoint object
     * @param connection accessor of the connection associated with the  current request
     */
    public void endCall(CurrentImpl.ThreadLocals threadCtx,  ServiceEndpointImpl ep
                                , Connection connection);

    /**
     * Method invoked to destroy adaptor state and free allocated resources  
     */
    public void destroy();
}
