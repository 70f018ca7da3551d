/*
 * Runs one incoming server request through a fixed chain of a RAW adaptor, an optional XML adaptor
 * and an optional Java adaptor, and writes the reply or a SOAP fault. The first init builds the
 * adaptors from configuration and the second init prepares them per endpoint; destroy must come
 * after both. dispatch either calls doDispatch directly or hands it, wrapped as a DispatchRequest,
 * to the dispatcher's call mediators. doDispatch wraps the input message so a lazy reader's close
 * can be awaited, then picks the Java, XML or RAW path and turns each adaptor exception into a
 * fault. The normalize helpers escape fault text through one shared char buffer.
 */
package com.garnetor.wasp.server;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.server.adaptor.JavaAdaptor;
import com.garnetor.wasp.server.adaptor.JavaAdaptorException;
import com.garnetor.wasp.server.adaptor.RawAdaptor;
import com.garnetor.wasp.server.adaptor.RawAdaptorException;
import com.garnetor.wasp.server.adaptor.XMLAdaptor;
import com.garnetor.wasp.server.adaptor.XMLAdaptorException;
import com.garnetor.wasp.server.adaptor.XMLAdaptorStopException;
import com.garnetor.wasp.server.config.AdaptorTemplateConfig;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.messaging.ReqRespListener;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.soap.AutoCloseListener;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;

/**
 * AdaptorTemplate. Template for static composition of RAW, XML and Java
 * Adaptors.
 */

public class AdaptorTemplate {

    /**
     * Logger for faults that cannot be sent back, failed closes and errors from one-way
     * invocations.
     */
    private static final Category dbg = Category
        .getCategory ("com.garnetor.wasp.server.AdaptorTemplate");

    /**
     * Supplies the call mediators that dispatch may route a request through before doDispatch
     * runs.
     */
    private Dispatcher dispatcher = (Dispatcher)
        Context.getInstance (Dispatcher.class);
    /**
     * Always set by the configuration init, which throws when no RAW class name is configured.
     */
    private RawAdaptor rawAdaptor;
    /**
     * Null when no XML adaptor class is configured; doDispatch then takes the plain RAW path.
     */
    private XMLAdaptor xmlAdaptor;
    /**
     * Can only be non-null when xmlAdaptor is, because init returns before reading the Java class
     * when the XML class is missing.
     */
    private JavaAdaptor javaAdaptor;
    /**
     * Scratch buffer shared by normalize, copyChars and normalizeByteByByte; it only grows, and
     * normalize is synchronized so that two faults do not overwrite each other's text.
     */
    private char[] normalized_buffer = new char[100];
    private int normalized_buffer_used = 0;
    /**
     * Status value passed to rawAdaptor.startReply whenever a one-way reply is completed without a
     * body.
     */
    private Integer SC_ONE_WAY = new Integer (202);
    /**
     * Asked by hasCustomFaultSerializers whether a fault type has its own serializer.
     */
    private SerializationRepositoryImpl serializationRepository = (SerializationRepositoryImpl)
        Context.getInstance (SerializationRepository.class);

    /**
     * Creates the adaptors in a fixed order: RAW first, then XML, then Java. Each is loaded by
     * name from its own class space. A missing XML class name stops here and leaves both the XML
     * and the Java adaptor null.
     */
    public void init (AdaptorTemplateConfig config)
        throws ClassNotFoundException, InstantiationException,
        IllegalAccessException {

        String name = config.getRawAdaptorClass ();
        String space = config.getRawAdaptorClassSpace ();
        if (name == null)
            throw new RuntimeException ("Missing RAW Adaptor class name");
        ClassSpace cs = ClassSpaceHelper.getClassSpace (space);
        rawAdaptor = (RawAdaptor) cs.createInstance (RawAdaptor.class, name);

        name = config.getXmlAdaptorClass ();
        if (name == null)
            return;
        space = config.getXmlAdaptorClassSpace ();
        cs = ClassSpaceHelper.getClassSpace (space);
        xmlAdaptor = (XMLAdaptor) cs.createInstance (XMLAdaptor.class, name);

        name = config.getJavaAdaptorClass ();
        if (name == null)
            return; // JavaAdaptor is optional
        space = config.getJavaAdaptorClassSpace ();
        cs = ClassSpaceHelper.getClassSpace (space);
        javaAdaptor = (JavaAdaptor) cs.createInstance (JavaAdaptor.class, name);
    }

    /**
     * Calls init on each adaptor that exists, in the same RAW, XML, Java order as the other init.
     * It must run after the configuration init, since rawAdaptor is dereferenced without a null
     * check.
     */
    public void init (CurrentImpl.ThreadLocals tl,
                      ServiceEndpointImpl serviceEndpoint) {
        serviceEndpoint.getServiceBindingConfig ();

        rawAdaptor.init (tl, serviceEndpoint);
        if (xmlAdaptor == null)
            return;
        xmlAdaptor.init (tl, serviceEndpoint);
        if (javaAdaptor == null)
            return;
        javaAdaptor.init (tl, serviceEndpoint);
    }

    /**
     * With no mediators, doDispatch runs on the calling thread. Otherwise mediator 0 gets a
     * DispatchRequest that carries the doDispatch call, together with an iterator already moved
     * past mediator 0. Each later mediator is therefore reached only through that iterator.
     */
    public void dispatch (CurrentImpl.ThreadLocals tl,
                          Connection connection,
                          ServiceEndpointImpl serviceEndpoint,
                          VersionCollection olderVersions
                          ) {

        // A null or empty array both mean that no mediation takes place.
        CallMediator[] mediators = dispatcher.getCallMediators ();

        if (mediators == null || mediators.length == 0) {
            doDispatch (connection, tl, serviceEndpoint, olderVersions);
        } else {
            List meds = Arrays.asList (mediators);
            Iterator medsIt = meds.iterator ();

            // skip mediator 0, it is invoked directly
            medsIt.next ();

            // Captures the arguments so that doDispatch can be run later, through Runnable.run.
            DispatchRequest request = new DispatchRequest (connection,
                                                           tl,
                                                           serviceEndpoint,
                                                           olderVersions);

            mediators[0].invoke (request, medsIt);
        }
    }

    /**
     * Handles incoming invocations of RAW requests.
     *
     * @param connection Server connection instance
     * @param tl Thread local variables.
     * @param serviceEndpoint ServiceEndpoint
     */
    private void doDispatch (Connection connection,
                             CurrentImpl.ThreadLocals tl,
                             ServiceEndpointImpl serviceEndpoint,
                             VersionCollection olderVersions
                             ) {

        // Stays null on the RAW path and on failures before the XML request is set up;
        // sendStringFault and the final close step both branch on that.
        SOAPMessageContext context = null;
        MessageWrapper inputWrapper = null;
        try {
            try {
                // The wrapper records when the input is closed, so handleLazyInputProcessing can
                // block until a lazy reader has finished with the request body.
                inputWrapper = new MessageWrapper (connection.getInputMessage ());

                if (xmlAdaptor != null) {
                    // Standard XML Adaptor mapping
                    connection.setInputMessage (inputWrapper);
                    // A RawAdaptorException from here is outside the inner try, so it reaches the
                    // outer handler, where context is still null.
                    rawAdaptor.startRequest (tl, serviceEndpoint, connection);

                    try {
                        try {
                            // Initializes XML Request
                            context = SOAPMessageContextFactory.newInstance ();
                            // Exposes the thread locals and the connection to whatever reads this
                            // message context later.
                            context.setProperty ("core.current.threadlocals", tl);
                            context.setProperty ("xmlAdaptor.connection", connection);

                            xmlAdaptor.startRequest (tl,
                                                     context,
                                                     serviceEndpoint);

                            SOAPMessage msg = context.getMessage ();

                            // Java Mapped Service
                            if (javaAdaptor != null) {
                                Tokenizer bodyTokenizer = ((WaspInternalSOAPMessage) msg).getBodyTokenzier ();
                                // May select an older version of the service from olderVersions.
                                // When one is chosen, the endpoint and both context references in
                                // tl are switched to it before the Java invocation runs.
                                VersioningInstanceSelector.OperationInfo operationInfo = VersioningInstanceSelector.selectServiceImplementation (olderVersions, context, serviceEndpoint, bodyTokenizer);
                                if (operationInfo != null) {
                                    serviceEndpoint = operationInfo.serviceEndpoint;
                                    tl.serviceEndpointContext = serviceEndpoint.getContext ();
                                    tl.serviceInstanceContext = serviceEndpoint.getServiceInstance ().getContext ();
                                }
                                // A true result means the reply is already complete. The return
                                // still runs xmlAdaptor.endCall in the finally below, but it
                                // leaves doDispatch before rawAdaptor.endCall and the closing step
                                // at its end.
                                if (javaInvocation (tl, context, serviceEndpoint, connection, inputWrapper, bodyTokenizer))
                                    return;

                            } else {
                                // XML Endpoint
                                if (xmlInvocation (tl, context, serviceEndpoint, connection, inputWrapper))
                                    return;
                            }
                        } catch (XMLAdaptorStopException e) {
                            // processing stopped, the reply is started below
                        }

                        // The status may be null when the XML adaptor set none; it is passed to
                        // rawAdaptor.startReply as it is.
                        Integer statusCode = (Integer)context.getProperty ("xmlAdaptor.statusCode");
                        rawAdaptor.startReply (tl, serviceEndpoint, connection, statusCode);
                        xmlAdaptor.startReply (tl, context, serviceEndpoint);

                    } catch (JavaAdaptorException javaError) {
                        // Each adaptor failure goes to its own fault writer, which starts a fault
                        // response instead of the normal reply.
                        javaFault (tl, context, serviceEndpoint, connection, javaError);
                    } catch (XMLAdaptorException xmlError) {
                        xmlFault (tl, context, serviceEndpoint, connection, xmlError);
                    } catch (RawAdaptorException rawError) {
                        rawFault (tl, context, serviceEndpoint, connection, rawError);
                    } catch (WaitInterruptedException closedError) {
                        // ignored
                    } finally {
                        // endCall only runs when a context was created, which also rules out a
                        // failure inside SOAPMessageContextFactory.newInstance.
                        if (context != null) {
                            xmlAdaptor.endCall (tl, context, serviceEndpoint);
                        }
                    }
                } else {
                    // Raw XML Adaptor mapping
                    connection.setInputMessage (inputWrapper);
                    try {
                        rawAdaptor.startRequest (tl, serviceEndpoint, connection);
                        // On this path the RAW adaptor handles the whole request itself; no SOAP
                        // context exists.
                        rawAdaptor.dispatch (tl, serviceEndpoint, connection);
                    } catch (RawAdaptorException rawError) {
                        rawFault (tl, context, serviceEndpoint, connection, rawError);
                        if (connection.getOutputMessage () != null) {
                            // context is null on this path, so sendStringFault always writes the
                            // plain string fault here. The cause, not the wrapper exception,
                            // supplies the fault text.
                            sendStringFault (connection, context, rawError.getCause ());
                        } else {
                            AdaptorTemplate.dbg.error
                                ("Error: An exception occured but server is not able to send it back:",
                                 rawError);
                        }
                    }
                    // Runs whether or not the dispatch failed, so the thread does not finish
                    // before a lazy input reader closes the input.
                    handleLazyInputProcessing (tl, inputWrapper);
                }

            } catch (StopProcessingException e) {
                // A stop request still waits for lazy input, then returns before
                // rawAdaptor.endCall and the closing step.
                handleLazyInputProcessing (tl, inputWrapper);
                return;
            } catch (RawAdaptorException rawError) {
                // Unable to dispatch raw request; the fault is sent back as on the RAW path
                rawFault (tl, context, serviceEndpoint, connection, rawError);
                // context is null when this handler is reached from the XML path's startRequest,
                // so the string fault is written as well.
                sendStringFault (connection, context, rawError.getCause ());
            } catch (WaitInterruptedException closedError) {
                // ignored
            }
        } catch (Throwable t) {
            // Last resort for anything not handled above; a fault is only attempted when an output
            // message exists.
            AdaptorTemplate.dbg.error ("Error while sending fault.", t);
            if (connection.getOutputMessage () != null)
                sendStringFault (connection, context, t);
        }

        // Clean up
        rawAdaptor.endCall (tl, serviceEndpoint, connection);

        // close connection
        try {
            // The output is closed here only when no SOAP context was created, as on the RAW path.
            // On the XML path the reply is left to the adaptors.
            if (context == null && connection != null) {
                OutputMessage output = connection.getOutputMessage ();
                if (output != null) {
                    output.close ();
                }
            }
        } catch (IOException ioErr) {
            AdaptorTemplate.dbg.warn ("Unable to close connection:", ioErr);
        }
    }

    /**
     * A true result from beginInvoke is treated as a one-way call. The reply is started with the
     * one-way status and the output is closed before endInvoke runs; errors are only logged, and
     * true tells doDispatch to stop. Otherwise both adaptors prepare the reply, the invocation
     * ends and false is returned, so doDispatch then starts the normal reply.
     */
    private boolean javaInvocation (
        CurrentImpl.ThreadLocals tl, 
        SOAPMessageContext context, 
        ServiceEndpointImpl serviceEndpoint, 
        Connection connection,
        MessageWrapper inputWrapper,
        Tokenizer bodyTokenizer
        
        ) throws JavaAdaptorException, XMLAdaptorException, WaitInterruptedException 
    {
        
        if (javaAdaptor.beginInvoke (tl, context, serviceEndpoint, bodyTokenizer)) {
            try {
                SOAPMessage msg = context.getMessage ();
 
                // No output message means there is nothing to reply on, so only endInvoke and the
                // cleanup run.
                OutputMessage output = connection.getOutputMessage ();
                if (output != null) {
                    rawAdaptor.startReply (tl, 
                        serviceEndpoint, connection, SC_ONE_WAY);
                }

  
                if (output != null)
                    output.close ();

                javaAdaptor.endInvoke (tl, context, serviceEndpoint);

                ((WaspSOAPMessage) msg).release ();
                handleLazyInputProcessing (tl, inputWrapper);

            } catch (WaitInterruptedException closedError) {
                // ignored
            } catch (Throwable t) {
                // Oneway invocation
                AdaptorTemplate.dbg.warn ("Oneway invocation of JavaService ended with exception:", t);
            }
            
            // Drops the message from the context; any failure doing so is ignored, because the
            // call has already finished.
            try { context.setMessage (null); } catch (Throwable t) {}
            
            return true;

        } else {

            // Taken before endInvoke, so the same message can be released afterwards.
            SOAPMessage msg = context.getMessage ();

            // Passes a null third argument, as InputMessageCloser does.
            rawAdaptor.prepareReply (tl, connection, null);
            xmlAdaptor.prepareReply (tl, context, serviceEndpoint);
            
            javaAdaptor.endInvoke (tl, context, serviceEndpoint);

            ((WaspSOAPMessage) msg).release ();
            handleLazyInputProcessing (tl, inputWrapper);
          
            return false;
        }

    }

    /**
     * Looks up the service from the registry in the endpoint's context data. A request-response
     * listener gets its RAW reply prepared before dispatch. A true result from xmlAdaptor.dispatch
     * is handled as one-way: a bodyless reply with the one-way status is sent and closed, and true
     * is returned so doDispatch stops. On false, it only waits for lazy input and lets doDispatch
     * start the reply.
     */
    private boolean xmlInvocation (
        CurrentImpl.ThreadLocals tl,
        SOAPMessageContext context,
        ServiceEndpointImpl serviceEndpoint,
        Connection connection,
        MessageWrapper inputWrapper
        
        ) throws XMLAdaptorException, WaitInterruptedException 
    {

        Map serviceData = tl.serviceEndpointContext.getContextData ();

        // Expects a registry under "core.ws_registry"; there is no null check before getService is
        // called.
        WSRegistry ws_registry = (WSRegistry)
            serviceData.get ("core.ws_registry");

        Object service = ws_registry.getService (null);
        if (service instanceof ReqRespListener)
            rawAdaptor.prepareReply (tl, connection, null);
        
        if (xmlAdaptor.dispatch (tl, context, serviceEndpoint)) {
            try {
                OutputMessage output = connection.getOutputMessage ();
                if (output != null) {
                    rawAdaptor.startReply (tl, 
                        serviceEndpoint, connection, SC_ONE_WAY);
                }
  
                if (output != null) {
                    // These headers are set after startReply and before close. They mark the
                    // one-way response as bodyless and end the connection.
                    output.setStringHeader ("Connection", "close");
                    output.setStringHeader ("Content-length", "0");                    
                    output.close ();
                }

                // The XML reply is started only after the transport output has already been
                // closed.
                xmlAdaptor.startReply (tl, context, serviceEndpoint);
                handleLazyInputProcessing (tl, inputWrapper);
                
            } catch (WaitInterruptedException closedError) {
                // ignored
            } catch (Throwable t) {
                // Oneway invocation
                AdaptorTemplate.dbg.warn ("Invocation of OnewayListener ended with exception:", t);
            }            

            // As in javaInvocation, the message reference is dropped and any failure doing so is
            // ignored.
            try { context.setMessage (null); } catch (Throwable t) {}

            return true;
        }
        handleLazyInputProcessing (tl, inputWrapper);        
        
        return false;
    }

    /**
     * Blocks until the wrapped input is closed, but only when the call context maps
     * "lazy.input.processing" to Boolean.TRUE. The check compares references, so only that exact
     * Boolean instance triggers the wait. A null wrapper returns at once.
     */
    private void handleLazyInputProcessing (CurrentImpl.ThreadLocals tl,
                                            MessageWrapper inputWrapper
                                            ) throws WaitInterruptedException {
        if (inputWrapper == null)
            return;
        Map contextData = tl.callContext.getContextData ();
        if (contextData.get ("lazy.input.processing") ==
            Boolean.TRUE) {
            inputWrapper.waitForInputClose ();
        }
    }

    /**
     * Writes a hand-built SOAP fault with status 500, unless the XML adaptor already marked the
     * fault as generated in the context. A null context always writes. The text and stack trace of
     * the throwable are escaped by normalize. A missing output message, or any other write
     * failure, ends in the catch below and is only logged.
     */
    private void sendStringFault (Connection connection,
                                  SOAPMessageContext context,
                                  Throwable t) {

        try {
            if ((context == null) ||
                (context.getProperty ("xmlAdaptor.faultGenerated") == null)) {

                /*
                 * The fault has not been generated by XMLAdaptor,
                 * so it is written here as a plain string.
                 */

                OutputMessage output = connection.getOutputMessage ();
                // The protocol is read from the current call context, not from the context
                // argument, which can be null.
                Map contextData = Current.getCallContext ().getContextData ();

                String xmlProtocol = (String) contextData.get
                    ("wasp.xml.protocol");

                String body = null;
                String contentType = null;
                // Only the exact value "soap12" selects the SOAP 1.2 form; any other value,
                // including null, gives SOAP 1.1.
                boolean soap12fault = "soap12".equals (
                    xmlProtocol);

                if (!soap12fault) {
                    body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<ns0:Envelope xmlns:ns0=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<ns0:Body ns0:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<ns0:Fault>" +
                        "<faultcode>ns0:Server</faultcode>" +
                        "<faultstring>";

                    // A null message becomes the text "Null" through normalize.
                    body = body + normalize (t.getMessage ()) + "</faultstring>";
                    // The exception class name becomes part of an element name and is not passed
                    // through normalize.
                    body = body + "<detail xmlns:ijm=\"urn:garnetor-java-mapping\">"
                        + "<ijm:garnetor-java-mapping." + t.getClass ().getName () + ">"
                        + "<ijm:stack-trace>";
                    StringWriter swriter = new StringWriter ();
                    t.printStackTrace (new PrintWriter (swriter));
                    body = body + normalize (swriter.toString ());

                    body = body + "</ijm:stack-trace>"
                        + "</ijm:garnetor-java-mapping." + t.getClass ().getName () + ">"
                        + "</detail>"
                        + "</ns0:Fault>"
                        + "</ns0:Body>"
                        + "</ns0:Envelope>";
                    contentType = "text/xml; charset=utf-8";
                } else {
                    body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<ns0:Envelope xmlns:ns0=\"" + Namespaces.SOAP12_ENV_NS + "\">" +
                        "<ns0:Body>" +
                        "<ns0:Fault>" +
                        "<ns0:Code><ns0:Value>ns0:Receiver</ns0:Value></ns0:Code>" +
                        "<ns0:Reason>";
                        
                    // SOAP 1.2 puts the escaped message in Reason and uses the Receiver code,
                    // where SOAP 1.1 uses faultstring and Server.
                    body = body + normalize (t.getMessage ()) + "</ns0:Reason>";
                    body = body + "<ns0:Detail xmlns:ijm=\"urn:garnetor-java-mapping\">"
                        + "<ijm:garnetor-java-mapping." + t.getClass ().getName () + ">"
                        + "<ijm:stack-trace>";
                    StringWriter swriter = new StringWriter ();
                    t.printStackTrace (new PrintWriter (swriter));
                    body = body + normalize (swriter.toString ());

                    body = body + "</ijm:stack-trace>"
                        + "</ijm:garnetor-java-mapping." + t.getClass ().getName () + ">"
                        + "</ns0:Detail>"
                        + "</ns0:Fault>"
                        + "</ns0:Body>"
                        + "</ns0:Envelope>";
                    // Each protocol has its own content type: text/xml for SOAP 1.1,
                    // application/soap+xml here.
                    contentType = "application/soap+xml; charset=utf-8";
                }
                
                // Failures setting the status or content type are ignored, so the body is still
                // written.
                try {
                    output.setStatusCode (500);
                    output.setContentType (contentType);
                } catch (Exception e) {}
                // The body is encoded as UTF-8, matching the charset declared in the content type.
                output.write (body.getBytes(Constants.UTF_8));
            }
        } catch (Throwable throwable) {
            AdaptorTemplate.dbg.error ("Cannot write SOAP fault: ", throwable);
        }
    }

    /**
     * Starts the RAW fault first. When no custom serializer matches the cause, the XML reply is
     * prepared and the Java adaptor may serialize the fault itself; if it reports the fault as
     * handled, xmlAdaptor.startFault gets a null cause instead of the exception.
     */
    private void javaFault (CurrentImpl.ThreadLocals tl,
                            SOAPMessageContext context,
                            ServiceEndpointImpl serviceEndpoint,
                            Connection connection,
                            JavaAdaptorException javaError) {

        Integer statusCode = (Integer) context.getProperty ("xmlAdaptor.statusCode");
        rawAdaptor.startFault (tl, serviceEndpoint, connection, statusCode);

        if (!hasCustomFaultSerializers (serviceEndpoint, javaError.getCause ())) {
            try {
                xmlAdaptor.prepareReply (tl, context, serviceEndpoint);
                boolean faultHandled = javaAdaptor.startFault (tl, context, serviceEndpoint, javaError.getCause ());
                if (faultHandled)
                    javaError = null;
            } catch (Exception e1) {
                // A serialization failure is logged and the original error is kept, so the XML
                // adaptor still reports the cause.
                AdaptorTemplate.dbg.error ("Unable to serialize fault", e1);
            }
        }

        // Use cause for XMLAdaptor
        xmlAdaptor.startFault (tl, context, serviceEndpoint, (javaError == null) ? null : javaError.getCause ());
    }

    private boolean hasCustomFaultSerializers (ServiceEndpointImpl serviceEndpoint,
                                               Throwable t) {
        // Asks the repository about the throwable under the binding's fault serialization setting.
        String faultSerialization = serviceEndpoint.getServiceBindingConfig ().getFaultSerialization ();
        return serializationRepository.hasCustomFaultSerializers (faultSerialization, t);
    }

    /**
     * Only reached from the XML path, where context is never null, so the status code is read
     * without a check.
     */
    private void xmlFault (CurrentImpl.ThreadLocals tl,
                           SOAPMessageContext context,
                           ServiceEndpointImpl serviceEndpoint,
                           Connection connection,
                           XMLAdaptorException xmlError) {

        Integer statusCode = (Integer) context.getProperty ("xmlAdaptor.statusCode");
        rawAdaptor.startFault (tl, serviceEndpoint, connection, statusCode);
        xmlAdaptor.startFault (tl, context, serviceEndpoint, xmlError.getCause ());
    }

    /**
     * Also used on the RAW path, where context is null and the status passed on stays null.
     */
    private void rawFault (CurrentImpl.ThreadLocals tl,
                           SOAPMessageContext context,
                           ServiceEndpointImpl serviceEndpoint,
                           Connection connection,
                           RawAdaptorException rawError) {
        Integer statusCode = null;
        if (context != null)
            statusCode = (Integer) context.getProperty ("xmlAdaptor.statusCode");
        rawAdaptor.startFault (tl, serviceEndpoint, connection, statusCode);
    }

    /**
     * Destroys the adaptors in the same order that init created them, stopping at the first
     * missing optional one.
     */
    public void destroy () {
        rawAdaptor.destroy ();
        if (xmlAdaptor == null)
            return;
        xmlAdaptor.destroy ();
        if (javaAdaptor == null)
            return;
        javaAdaptor.destroy ();
    }

    /*
     * normalization methods
     */

    private synchronized String normalize(String s) {

        // A null message is written into fault text as the literal word "Null".
        if (s == null) {
            return "Null";
        }

        // Strings of five or more chars are copied into the buffer and scanned there. A match
        // re-escapes the whole string, while no match returns the copy unchanged; for example
        // "hello" comes back as it is. Shorter strings are scanned with needToNormalize instead.
        if (s.length() >= 5) {
            copyChars(s);
            for (int i=0;i<normalized_buffer_used;i++) {
                switch (normalized_buffer[i]) {
                case '<':
                case '>':
                    normalizeByteByByte(s);
                    return new String (normalized_buffer, 0, normalized_buffer_used);

                case '&':
                    normalizeByteByByte(s);
                    return new String (normalized_buffer, 0, normalized_buffer_used);

                case '"':
                    normalizeByteByByte(s);
                    return new String (normalized_buffer, 0, normalized_buffer_used);
                }
            }

        } else if (needToNormalize(s)) {

            // For example "a<b" fails the length test, needToNormalize finds '<', and the result
            // is "a&lt;b".
            normalizeByteByByte(s);
            return new String (normalized_buffer, 0, normalized_buffer_used);

        } else {
            copyChars (s);
        }

        return new String (normalized_buffer, 0, normalized_buffer_used);
    }

    /**
     * Every char it looks for lies below 0x41, so the range test skips letters and most other
     * chars cheaply. Only <, >, & and " count; any other char, including the apostrophe, returns
     * false.
     */
    private static boolean  needToNormalize(String s) {
        int l = s.length();
        for (int i=0;i<l;i++) {
            char c = s.charAt(i);
            // 0x41 is 'A', and '<' (0x3C), '>' (0x3E), '&' (0x26) and '"' (0x22) all lie below it.
            if (c < 0x0041) {
                if (c == '<' || c == '>' || c == '&') {
                    return true;
                } else if (c == '"') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Escapes the XML special chars and leaves the result in the shared buffer. Example: a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;, which is 24 chars.
     */
    private void normalizeByteByByte (String s) {

        // The escaped text is built in a separate buffer first, since the result can be longer
        // than the shared buffer.
        StringBuffer sb = new StringBuffer();

        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }

        // Moves the escaped result into the shared buffer, which normalize then reads back.
        copyChars (sb.toString ());
    }

    /**
     * Copies s into the shared buffer and records its length. The buffer is only replaced when too
     * small: a 150-char string on the initial 100-char buffer allocates exactly 150 chars. Shorter
     * strings reuse the larger array, and normalized_buffer_used marks how much of it is valid.
     */
    private void copyChars (String s) {

        normalized_buffer_used = s.length();

        if (normalized_buffer_used > normalized_buffer.length)
            normalized_buffer = new char[normalized_buffer_used];

        s.getChars(0, normalized_buffer_used, normalized_buffer, 0);

    }

    /**
     * Separate subtype so that an interrupted wait for input close can be caught and ignored apart
     * from other interrupts.
     */
    private static class WaitInterruptedException extends InterruptedException {
        public WaitInterruptedException () {
            super ();
        }
    }

    /**
     * Non-static inner class, so run calls doDispatch on the enclosing template with the captured
     * arguments.
     */
    class DispatchRequest implements Runnable {

        private Connection conn;
        private CurrentImpl.ThreadLocals tl;
        private ServiceEndpointImpl serviceEndpoint;
        private VersionCollection olderVersions;

        public DispatchRequest (Connection conn,
                                CurrentImpl.ThreadLocals tl, 
                                ServiceEndpointImpl serviceEndpoint,
                                VersionCollection olderVersions) {
            this.conn = conn;
            this.tl = tl;
            this.serviceEndpoint = serviceEndpoint;
            this.olderVersions = olderVersions;
        }

        public void run () {
            doDispatch (conn, tl, serviceEndpoint, olderVersions);
        }
    }


    /*
     * Wrap MessageContext close listeners
     */
    private class InputMessageCloser implements AutoCloseListener {
    
        /**
         * Closer that prepares the RAW reply on its first close only.
         */
        private CurrentImpl.ThreadLocals tl;
        private Connection connection;
        private boolean closed;
            
        public InputMessageCloser (CurrentImpl.ThreadLocals tl, Connection connection) {
            this.tl = tl;
            this.connection = connection;
        }
            
        public void close () {
            // The closed flag makes repeated close calls do nothing after the first.
            if (!closed) {
                closed = true;
                rawAdaptor.prepareReply (tl, connection, null);
            }
        }        
    }

    
    /*
     * Wrap MessageContext close listeners
     */
    private class OneWayInputMessageCloser implements AutoCloseListener {
    
        /**
         * Closer that completes a one-way reply on its first close.
         */
        private CurrentImpl.ThreadLocals tl;
        private ServiceEndpointImpl serviceEndpoint;
        private Connection connection;
        private boolean closed;
            
        public OneWayInputMessageCloser (CurrentImpl.ThreadLocals tl, ServiceEndpointImpl serviceEndpoint, Connection connection) {
            this.tl = tl;
            this.serviceEndpoint = serviceEndpoint;
            this.connection = connection;
        }
            
        public void close () {
            if (!closed) {
                closed = true;
                
                // Same one-way sequence as in javaInvocation: a reply with the one-way status,
                // then closing the output. Errors are only logged.
                OutputMessage output = connection.getOutputMessage ();
                try {
                    if (output != null) {
                        rawAdaptor.startReply (tl, 
                            serviceEndpoint, connection, SC_ONE_WAY);
                    }  

                    if (output != null)
                        output.close ();

                } catch (Throwable t) {
                    // Oneway invocation
                    AdaptorTemplate.dbg.error ("Exception while closing response for one-way invocation", t);
                }
            }
        }        
    }

    /*
     * Wrap input message closers
     */
    private static class MessageWrapper extends InputMessageWrapper {

        /**
         * Remembers that close happened, so a wait that starts after the close returns at once
         * instead of blocking.
         */
        private boolean closed = false;

        /**
         * Blocks until close() has been called on this wrapper. The closed flag covers the case
         * where the input was already closed before the wait began, so no notification is lost. An
         * interrupt while waiting is rethrown as WaitInterruptedException so callers can tell it
         * apart.
         */
        public synchronized void waitForInputClose ()
            throws WaitInterruptedException {

            if (closed)
                return;

            try {
                // Woken by the notify in close.
                this.wait ();
            } catch (InterruptedException e) {
                throw new WaitInterruptedException ();
            }
        }

        public MessageWrapper (InputMessage im) {
            super (im);
        }

        /**
         * Sets the flag and wakes a waiting thread under the monitor, then closes the wrapped
         * input outside the lock, so a slow close does not hold the monitor.
         */
        public void close ()
            throws IOException {

            synchronized (this) {
                closed = true;
                this.notify ();
            }

            super.close ();
        }

    }

}
