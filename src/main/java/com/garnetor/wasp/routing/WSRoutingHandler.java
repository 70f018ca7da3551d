/*
 * Processes the SOAP routing path header through a WSRoutingHeaderProcessor wrapped in HPAdaptor.
 * On input, both sides parse the header; on the server side, the path's action then replaces the
 * message's SOAP action. Output on both sides goes through processServerOutput, which writes a
 * header only when the call context holds a current message ID.
 */
package com.garnetor.wasp.routing;

import com.garnetor.wasp.HPAdaptor;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Handler processing the routing path header of SOAP messages.
 */
public class WSRoutingHandler extends HPAdaptor {
    /**
     * Field initializers run after super(...) returns, so getHPInstance is called after the
     * superclass has been given the processor created in the constructor.
     */
    private WSRoutingHeaderProcessor hp = (WSRoutingHeaderProcessor) getHPInstance();
    public WSRoutingHandler() {
        super(new WSRoutingHeaderProcessor(),
              "X-WASP-ROUTE-HEADER",
              "0",
              new QName[]{ new QName("http://schemas.xmlsoap.org/rp", "path") });
    }
    protected void processServerOutput(MessageContext context) throws HeaderProcessingException {
        Map contextData = getCallContextData(context);
        Path oldPath = WSRoutingHeaderProcessor.getCurrentPath(contextData);
        String id = WSRoutingHeaderProcessor.getCurrentMessageID(contextData);
        // Without a current message ID no routing header is written.
        if(id == null){
            return;
        }
        // When no path exists yet, the message ID and this message's SOAP action are passed; when
        // a path already exists, both are passed as null.
        if(oldPath == null){
            hp.processOutput(convertMessage(context, false), oldPath, id, contextData, getSOAPAction(context));
        }
        else{
            hp.processOutput(convertMessage(context, false), oldPath, null, contextData, null);
        }
    }

    private String getSOAPAction(MessageContext context) {
        return ((WaspSOAPMessage)((SOAPMessageContext)context).getMessage()).getSOAPAction();
    }

    /**
     * Client output shares the server output logic unchanged.
     */
    protected void processClientOutput(MessageContext context) throws HeaderProcessingException {
        processServerOutput(context);
    }
    protected void processServerInput(MessageContext context) throws HeaderProcessingException {
        hp.processInput(convertMessage(context, false));
        // Must follow processInput, since it reads the current path that processing the header
        // produces.
        setSOAPActionToMessage(context);
    }
    protected void processClientInput(MessageContext context) throws HeaderProcessingException {
        hp.processInput(convertMessage(context, false));
    }

    protected Message convertMessage(MessageContext context, boolean isInput) {
        return super.convertMessage(context, isInput);
    }

    private void setSOAPActionToMessage(MessageContext ctx){
        // Nothing changes when there is no path or the path has no action.
        Path path = WSRoutingHeaderProcessor.getCurrentPath();
        if(path == null || path.action == null)
            return;
        ((WaspSOAPMessage)((SOAPMessageContext)ctx).getMessage()).setSOAPAction(path.action);
    }
}
