package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xml.Tokenizer;

/**
 * Binds a plain Java object to the XML adaptor: RPC calls are read into method calls and the
 * results written back.
 */
public interface JavaAdaptor
{
    /**
     * The adaptor is set up with the endpoint it serves and the current thread's call state.
     */
    public void init(CurrentImpl.ThreadLocals threadCtx, ServiceEndpointImpl ep);

    /**
     * @return true for a one-way operation
     */
    public boolean beginInvoke(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc,
                               ServiceEndpointImpl ep, Tokenizer bodyTokenizer)
        throws JavaAdaptorException, XMLAdaptorException;

    /**
     * Unlike beginInvoke, this gets no body tokenizer, so reading the request belongs in
     * beginInvoke.
     */
    public void endInvoke(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc, ServiceEndpointImpl ep)
        throws JavaAdaptorException, XMLAdaptorException;

    /**
     * @return true when the fault was written into the message context
     */
    public boolean startFault(CurrentImpl.ThreadLocals threadCtx, SOAPMessageContext mc,
                              ServiceEndpointImpl ep, Throwable cause);

    public void destroy();
}
