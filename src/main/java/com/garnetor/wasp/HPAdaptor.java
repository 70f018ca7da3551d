package com.garnetor.wasp;

import com.ixretia.wasp.webservice.CurrentImpl;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.Current;

/**
 * A basic TH handler class for interfacing with the SOAP Message Handlers.<br>
 * Extending this class will enable chainging used HProcessors
 * on the fly.<br><br>
 *
 * Function of "TH Hanlers" as opposed to "SOAP Message Handlers" in WASP Plus:<br>
 * In case of the SOAP Message Handlers that interface to it, it may serves only for a specific header
 * and its function lies in performing the operation(s) necessary to process this header and "leave the body
 * of SOAP message alone".<br>
 * On the other side, TH handlers may modify both the Header and the Body of the SOAP message. <br>
 * Like SOAP Message Handlers having multiple instances these do as well.
 */
public abstract class HPAdaptor extends GenericHandler
{
	/** The header which the header handler takes care of. */
	private QName [] understandHeaders;

	/** The instance of the tree handler processor. */
	protected HProcessor instanceHP;

	/** The name of the HTTP header dealing with this SOAP Header.*/
	private String httpHeaderName;

	/** Value sent as an HTTP header in case a header wasn't supposed to be sent but in the body only,
	 * which might mean a SOAP Fault was sent instead. */
	private String noHeaderValue;


	private int processingType;


	/**
	 * The constructor that needs to be called by an overriding class.
	 *
	 * @param understandHeaders The headers the Handler understands.
	 * @param hp Instance of a HProcessor to plug into this instance of adaptor-handler.
	 */
	public HPAdaptor(HProcessor hp, String httpHeaderName, String noHeaderValue, QName[] understandHeaders)
	{
		this.noHeaderValue=noHeaderValue;
		this.instanceHP=hp;
		this.httpHeaderName=httpHeaderName;
		this.understandHeaders=understandHeaders;
               // The value -1 means the processing type has not been read yet; it is fetched
               // lazily from Current on first use and then kept for this handler.
               this.processingType = -1;
	}

        private int getProcessingType() {
            if(processingType == -1)
                processingType = Current.getProcessingType();
            return processingType;
        }

	protected HProcessor getHPInstance()
	{
		return instanceHP;
	}

	public QName[] getHeaders()
	{
		return understandHeaders;
	}

	public boolean  handleRequest(MessageContext context)
	{
		try {

			// The value 1 means client side: the request is outgoing output on the client and
			// incoming input on the server.
			if (getProcessingType() == 1){   /* CLIENT */

                processClientOutput(context);

				if (!instanceHP.wasHeaderCreated())
					noHeader(context);

			} else {

                // The server processes an incoming request only when a header was flagged present
                // in the context.
                if (!isThereHeader(context))
                    return(true);
				processServerInput(context);
			}
			return (true);
		} catch (HeaderProcessingException hpe) {
			throw new JAXRPCException("Error while processing handleRequest", hpe);
		}
	}

	public boolean  handleResponse(MessageContext context)
	{
		try {

			if (getProcessingType() == 1){ /* CLIENT */

                if (!isThereHeader(context))
                    return(true);
				processClientInput(context);
			} else {

                processServerOutput(context);

				if (!instanceHP.wasHeaderCreated())
					noHeader(context);
			}

			return (true);
		} catch (HeaderProcessingException hpe) {
			throw new JAXRPCException("Error while processing handleRequest", hpe);
		}
	}

	public boolean  handleFault(MessageContext context)
	{
        // Faults are skipped entirely when no header was flagged, on both client and server.
        if (!isThereHeader(context))
            return(true);

		try {

			if (getProcessingType() == 1){ /* CLIENT */

                if (!isThereHeader(context))
                    return(true);

				Message message = convertMessage(context ,true);
				instanceHP.processInputFault(message);
			}
			else {
				Message message = convertMessage(context ,false);
				instanceHP.processOutputFault(message);
				if (!instanceHP.wasHeaderCreated())
					noHeader(context);
			}
			return (true);
		} catch (HeaderProcessingException hpe) {
			throw new JAXRPCException("Error while processing handleRequest", hpe);
		}
	}


	public void init(HandlerInfo config)
	{
		super.init(config);
	}


	private void noHeader(MessageContext messageContext)
	{
	}



	/**
	 * Checks the properties from the message context.
	 *
	 * This is because it is necessary to have some context which tells us if there actually was some header.
	 */
	private boolean isThereHeader(MessageContext messageContext)
	{
		// Header presence is signalled only by the property existing; its value is never read.
		if (messageContext.containsProperty("MessageSourceImpl.headerPresent"))
		{
			return(true);
		}

		return(false);
	}

	protected abstract void processServerInput(MessageContext context) throws HeaderProcessingException;

	protected abstract void processClientOutput(MessageContext context) throws HeaderProcessingException;

	protected abstract void processServerOutput(MessageContext context) throws HeaderProcessingException;

	protected abstract void processClientInput(MessageContext context) throws HeaderProcessingException;

	protected Message convertMessage(MessageContext context, boolean isInput)  {

		WaspSOAPMessage saajMess = (WaspSOAPMessage)((SOAPMessageContext)context).getMessage();
		return MessageConvertor.convertSOAPMessage(saajMess, isInput, false);
	}

	protected Map getCallContextData(MessageContext context) {
		// Expects the call's thread locals to have been stored under this property; otherwise this
		// throws a NullPointerException.
		CurrentImpl.ThreadLocals threadLocals = (CurrentImpl.ThreadLocals)context.getProperty("core.current.threadlocals");
		return threadLocals.callContext.getContextData();
	}
}
