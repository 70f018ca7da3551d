/*
 * Runs the async web-service runtime as a lazily created singleton. Callback endpoints are
 * published per service client, and server transports are started once per URL scheme and counted
 * by the services that use them. submitMsg counts each outgoing message in activeJobs and hands it
 * to MessageQManager, which pops holders and passes them to the MsgSenders pool. A job's count is
 * lowered right after sending, or, for a conversation, when that conversation leaves ACTIVE. setup
 * and load attach the state listener and register each conversation with its callback frontend.
 * destroy stops accepting messages, unpublishes all endpoints and saves the conversation registry.
 */
package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.ThreadPool;
import com.ixretia.wasp.async.config.AsyncConfigHelper;
import com.ixretia.wasp.client.XMLInvocationHelperImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * This class manages the initialization of async runtime on both client and server sides:
 * it publishes the async callback endpoints, starts the needed transports and sends
 * the queued async messages.
 */
public class AsyncRuntimeManager {
    private static final Category log = Category.getCategory("com.ixretia.wasp.async.AsyncRuntimeManager");
    /**
     * Shared counter behind generateUniquePath; it only grows, and is read and bumped under the
     * reversePathToAsyncEndpoint lock.
     */
    private static int asyncCount = 0;
    private static final String ASYNC_PREFIX = "/AsyncCallback_";
    private static AsyncRuntimeManager instance;

    //A map of services which count is increased by one by each service using the transport
    private Map transportToServiceCount = new HashMap(5,.75f);
    /**
     * Started server transport per URL scheme, such as "http"; guarded by this instance's monitor
     * together with transportToServiceCount.
     */
    private Map schemeToTransport = new HashMap(3,.75f);
    private Map reversePathToAsyncEndpoint = new HashMap(5,.75f);//AsyncEndpoints by path
    private Map asyncServiceToAsyncEndpoint = new HashMap(5,.75f);  //retrieve Publish Async Endpoints

    /**
     * Set by init from stored data; static, so all callers share the one registry loaded through
     * getInstance.
     */
    private static AsyncConversationRegistry asyncRegistry;
    /**
     * Messages submitted and not yet finished; raised by submitMsg and lowered by
     * decreaseAsyncWaiters, both under the singleton's lock. The worker thread ends once this is
     * zero and its queue is empty.
     */
    private static int activeJobs = 0;
    private static Set submittedConversations = new HashSet(); //conversations counted in activeJobs
    /**
     * Current worker thread, or null when none runs; the thread clears it on exit, so the next
     * submitMsg starts a fresh one.
     */
    private static MessageQManager messageQmgr;
    private static AsyncConversationListener asyncListener = new AsyncConversationListener();
    /**
     * Set by destroy; afterwards submitMsg drops messages without queueing them.
     */
    private static boolean closing = false;

    /**
     * Single consumer thread that takes holders off its own queue and dispatches them to a
     * MsgSenders pool, living only while jobs are pending.
     */
    static class MessageQManager extends Thread {
        private MsgSenders messageSenders;
        private MessageQueue messageQueue;
        private boolean stopping;
        private final AsyncRuntimeManager manager;


        public MessageQManager(AsyncRuntimeManager manager) {
            this.manager = manager;
            messageQueue = new MessageQueue();
            messageSenders = new MsgSenders(manager);
        }

        /**
         * Queued messages are still dispatched after this, because run checks stopping only once
         * the queue is empty.
         */
        public void close() {
            synchronized (this) {
                stopping = true;
                notifyAll();
            }
        }

        /**
         * Wakes run if it is waiting on this monitor.
         */
        public void addMessage(MessageQueue.MessageHolder message) {
            synchronized (this) {
                messageQueue.push(message);
                notifyAll();
            }
        }

        public void run() {
            while (true) {
                synchronized (this) {
                    // Waits only when there is nothing to send but jobs are still in flight;
                    // notify from addMessage, close or decreaseAsyncWaiters ends the wait, and an
                    // interrupt is ignored because the loop re-checks every condition.
                    if (messageQueue.isEmpty() && activeJobs > 0 && !stopping) {
                        try {
                            wait();
                        } catch (InterruptedException ignore) {}
                    }
                }

                // Each popped holder is passed to the pool, whose handle method performs the send.
                if (!messageQueue.isEmpty()) {
                    final MessageQueue.MessageHolder holder = messageQueue.pop();
                    messageSenders.job(holder);
                } else {
                    // Checked under the manager's lock, the same one submitMsg holds while raising
                    // activeJobs. Example: one submitted message gives activeJobs 1; after it is
                    // dispatched the loop waits, decreaseAsyncWaiters brings the count to 0 and
                    // notifies, and this branch destroys the pool, clears messageQmgr and ends the
                    // thread.
                    synchronized (manager) {
                        if (activeJobs == 0 || stopping) {
                            messageSenders.destroy();
                            messageQmgr = null;
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Pool of sender threads; each job is one MessageHolder sent synchronously through
     * XMLInvocationHelperImpl.
     */
    static class MsgSenders extends ThreadPool {
        private final AsyncRuntimeManager manager;

        public MsgSenders(AsyncRuntimeManager manager) {
            super("MsgSenders", 0, 10,false);
            this.manager = manager;
        }

        /**
         * Outcome by case: a response goes to the conversation's onMessage, or is released when
         * there is no conversation. An XMLInvocationException caused by InterruptedIOException
         * reports a timeout. Any other XMLInvocationException passes the input message of the
         * connection kept in the saver's call context to onMessage. Any other exception finishes
         * the conversation.
         */
        protected void handle(Object messageHolder)
        {
            SOAPMessage response = null;
            MessageQueue.MessageHolder message = (MessageQueue.MessageHolder) messageHolder;
            //retrieve the calling Async Object
            AsyncConversationImpl async = (AsyncConversationImpl) message.msg.getProperty("runtime.invocation.async.asyncresult");

            try {
                response = XMLInvocationHelperImpl.sendReceiveMsg(message);
            } catch (XMLInvocationException e) {
                if (e.getException() instanceof InterruptedIOException) {
                    if (async != null) async.onTimeout();
                } else {
                    if (async != null) {
                        //distributed onMessage - receive the answer to each async message
                        final Connection con = (Connection)message.currentSaver.callContext.getContextData().get("wasp.transport.connection");
                        async.onMessage(con.getInputMessage());
                    }
                }
            } catch (Exception ex) {
                if (async != null) async.finish();
            }
            if (response != null) {
                if (async != null) {
                    async.onMessage(response);
                } else {
                    ((WaspSOAPMessage)response).release();//release the stream for fast-read
                }
            }
            // Messages without a conversation lower activeJobs here. For a conversation,
            // AsyncConversationListener lowers it when a conversation recorded by submitMsg leaves
            // ACTIVE, so lowering it here as well would take it down twice for one message.
            if (async == null) { //done manually only for non-onMessage
                AsyncRuntimeManager.decreaseAsyncWaiters();
            }
        }


    }


    /**
     * Attached by setup and load to the conversations they handle; ties state changes to
     * activeJobs and to restarting transports.
     */
    private static class AsyncConversationListener implements PropertyChangeListener {

        /**
         * The first state other than ACTIVE after submitMsg counted the conversation ends its
         * job; returning to ACTIVE restarts the conversation's transport through
         * resumeAsyncConversation.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName())) {
                Object newState = evt.getNewValue();
                if (newState != ConversationState.ACTIVE) {
                    boolean counted;
                    // remove succeeds only for the first non-ACTIVE change after a submit, so a
                    // conversation moving through several end states lowers activeJobs once; the
                    // instance lock matches the one submitMsg holds when adding.
                    synchronized (getInstance()) {
                        counted = submittedConversations.remove(evt.getSource());
                    }
                    if (counted) decreaseAsyncWaiters();
                } else {
                    getInstance().resumeAsyncConversation((AsyncConversationImpl)evt.getSource());
                }
            }
        }
    }

    private AsyncRuntimeManager() {
    }

    /**
     * Loads stored conversations; runs once, from getInstance, before the instance is handed out.
     */
    private void init() {
        asyncRegistry = new AsyncConversationRegistry();
        asyncRegistry.load();
    }

    /**
     * Lazy singleton guarded by the class monitor, so concurrent first calls create and load only
     * one instance.
     */
    public static synchronized AsyncRuntimeManager getInstance() {
        if (instance == null) {
            instance = new AsyncRuntimeManager();
            instance.init();
        }
        return instance;
    }

    /**
     * Returns the endpoint already known for the path, or else a new one that is not yet in either
     * map; publishAsyncService records it only after Registry.publish. A null path gets one from
     * generateUniquePath that is not in the map at that moment.
     */
    private ServiceEndpoint createAsyncEndpoint(String asyncPath, AsyncCallbackService asyncService) {
        //reuse an endpoint already registered for the path, if any
        final String path = asyncPath == null ? generateUniquePath() : asyncPath;
        ServiceEndpoint asyncEndpoint;
        synchronized (reversePathToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint) reversePathToAsyncEndpoint.get(path);
        }
        if (asyncEndpoint == null) {//no retrieve -> need to create
          asyncEndpoint = ServiceEndpoint.create(path ,asyncService);
            ((ServiceEndpointImpl)asyncEndpoint).setType(1);
        }
        return asyncEndpoint;
    }


    /**
     * Creates a ServiceEndpoint using the specified callback service instance. The callbackService
     * is a single instance of a service used for receiving responses from all the Asyncs
     * and pass them to them.
     *
     * @param asyncService This parameter is one instance of the EndpointService that acts as the
     *                     callback.
     * @param serviceClient the serviceClient used to Async-call a service
     * @param path the path of the service; a unique one is generated if null
     * @return Returns created endpoint.
     * @throws PublishException If the service endpoint creation fails.
     * @throws LookupException If no appropriate transport can be found.
     */
    public ServiceEndpoint publishAsyncService(AsyncCallbackService asyncService, ServiceClient serviceClient, String path)
            throws PublishException, LookupException {
          // Order matters: the endpoint takes the client's interceptors ID and its context entries
          // before it is published, and the maps are updated last, so a PublishException leaves
          // them unchanged.
          final ServiceEndpoint asyncEndpoint = createAsyncEndpoint(path, asyncService);
        serviceClient.getServiceURL();
        copyProcessingIDs(asyncEndpoint, serviceClient);
        asyncEndpoint.getContext().getContextData().putAll(serviceClient.getContext().getContextData());
        Registry.publish(asyncEndpoint);
        postPublish(asyncEndpoint, asyncService);

        return asyncEndpoint;
    }


    /**
     * Destroys this instance. No more messages are accepted and transports destroyed
     */
    public static void destroy() {
        if (instance == null) return;
        synchronized (instance) {
            // Set first, under the instance lock, so submitMsg stops queueing; messages already
            // queued are still sent by the closing worker.
            closing = true;
            if (messageQmgr != null) {
                messageQmgr.close();
            }
            try {
                instance.unpublishAllServices();
            } catch (PublishException e) {
                // A failed unpublish is only printed; the registry is still stored below.
                e.printStackTrace();
            }
        }
        asyncRegistry.store();
    }

     /**
      * This method prepares the async (i.e. serviceClient) for work
      */
     public static void setup(AsyncConversationImpl async) {
         async.addPropertyChangeListener(asyncListener);

         final ServiceClientImpl serviceClient = (ServiceClientImpl) async.getServiceClient();
         AsyncRuntimeManager instance = getInstance();
         // True only when the client already has an async transport scheme. In that case a
         // callback transport is started and the call context is set so replies are routed to the
         // callback URL with the conversation ID. The timeout is applied only when none is set
         // yet, because setConnectionTimeout keeps an existing value.
         boolean shouldStart = instance.shouldPublishAsyncEndpoint(serviceClient);
         if (shouldStart) {
             //start listenning for answers to Asyncs setting addressing
             String conversationID = instance.startAsyncConversation(async, true);
             instance.setWSAddressingToContext(conversationID, serviceClient);
             instance.setWSRoutingToContext(conversationID, serviceClient);
             instance.setConnectionTimeout(serviceClient,0);
         } else {
             //hasReceiverForAsync -> set timeout
             instance.setConnectionTimeout(serviceClient,async.getTimeout());
         }

     }

    /**
     * Silently ignored after destroy. activeJobs is raised and the conversation recorded before
     * the holder is queued, under the lock the worker uses for its exit check, so a running worker
     * does not take this message for idle time.
     */
    public static void submitMsg(MessageQueue.MessageHolder holder) {
        if (closing) return;
        final AsyncRuntimeManager instance = getInstance();
        synchronized (instance) {
            activeJobs++;
            Object async = holder.msg.getProperty(AsyncConversationImpl.SOAPMSG_CTX_KEY);
            if (async != null) submittedConversations.add(async);
        }
        MessageQManager waiter = instance.initCheckingThread();
        waiter.addMessage(holder);
    }

    /**
     *  Pushes received response message contexts to the eventQueue for the purpose the sending
     *  async was already unsubscribed (e.g. after reload).
     * @param relatesTo the messageContext relating to the originally sent message
     * @param se the service endpoint (service to receive responses)
     * @param is the InputMessage to be pushed to processing queues
     */
    static public void putResponseToQueue(String relatesTo, ServiceEndpoint se, InputMessage is) {
        // Hands a reply to the callback service registered for the endpoint's path, with relatesTo
        // naming the original message.
        final AsyncRuntimeManager instance = getInstance();
        AsyncCallbackService service = instance.getAsyncCallbackService(se.getPath());
        service.onMessage(relatesTo,is);
    }


    /**
     * Locks are taken in the order instance, then worker; notify wakes run so it re-checks
     * activeJobs and can end at zero.
     */
    private static void decreaseAsyncWaiters() {
        AsyncRuntimeManager instance = getInstance();
        synchronized (instance) {
            activeJobs--;
            if (messageQmgr != null) {
                synchronized (messageQmgr) {
                    messageQmgr.notify();
                }
            }
        }
    }

    /**
     * An existing timeout in the call context is kept, so a value set earlier wins over the one
     * passed here.
     */
    private void setConnectionTimeout(ServiceClient serviceClient,long timeout) {
        Map callCtxData = serviceClient.getCallContext().getContextData();
        //do not set timeout if already set
        Integer settimeout = (Integer)callCtxData.get("wasp.transport.connection.timeout");
        if (settimeout == null) {
            callCtxData.put("wasp.transport.connection.timeout", new Integer((int) timeout));
        }
    }

    private boolean shouldPublishAsyncEndpoint(ServiceClient sc) {
        if (sc.getAsyncTransport() != null) return true; //transport was already set up
    return false;
    }

    /**
     * The conversation ID from addReceiver becomes wsa.messageID, and both reply and fault
     * addresses point at the callback service URL, so answers arrive where the receiver was
     * registered.
     */
    private void setWSAddressingToContext(String convID, ServiceClient serviceClient) {
        Map callContextData = serviceClient.getCallContext().getContextData();
        callContextData.put("wsa.messageID", convID); //to correlate with response
        final String serviceURL = ((ServiceClientImpl)serviceClient).getAsyncService().getAsyncServiceURL();
        callContextData.put("wsa.replyTo", serviceURL);
        callContextData.put("wsa.faultTo", serviceURL);
    }

    /**
     * Writes the same ID and callback URL under the RoutingConstants keys as well.
     */
    private void setWSRoutingToContext(String convID, ServiceClient serviceClient) {
        CallContext callCtx = serviceClient.getCallContext();
        //correlate request and response
        callCtx.getContextData().put(RoutingConstants.MESSAGE_ID, convID);
        //setup replyTo and faultTo endpoints
        final String serviceURL = ((ServiceClientImpl)serviceClient).getAsyncService().getAsyncServiceURL();
        callCtx.getContextData().put(RoutingConstants.REPLY_TO_ENDPOINT, serviceURL);
        callCtx.getContextData().put(RoutingConstants.FAULT_TO_ENDPOINT, serviceURL);
    }

    /**
     * This method starts (or resumes) a Async conversation
     * @param startTransport if true, transports are started, otherwise not (Async is loaded)
     * @return the convID of the Async
     */
    private String startAsyncConversation(AsyncConversationImpl async, boolean startTransport) {
        try {
            final ServiceClientImpl sc = (ServiceClientImpl) async.getServiceClient();
            final AsyncCallbackService.Frontend frontend = sc.getAsyncService();
            final String corrid = frontend.addReceiver(async);
            if (startTransport) {
                final String reversePath = async.getReversePath();
                String transportScheme = getAsyncTransport(sc);
                AsyncCallbackService asyncService =  getAsyncCallbackService(reversePath);
                // A transport is started only when none is registered yet for the scheme; a
                // service just published (no URL set yet) on a registered one adds its count.
                Transport transport = getTransportForScheme(transportScheme);
                if (transport == null) {
                    startTransport(transportScheme);
                } else if (asyncService.getServiceURL() == null) {
                    synchronized (this) {
                        increaseTransportCounter(transport);
                    }
                }
                String serviceURL = getServiceURL(sc, reversePath);
                asyncService.setServiceURL(serviceURL);
                String scheme = getSchemeFromURL(serviceURL);
                async.setAsyncTransport(scheme);
                log.debug("AsyncService published:" + serviceURL);
            }
            return corrid;
        } catch (Exception e) {
            // Any failure, including a transport start error, surfaces as an unchecked
            // RuntimeWrappedException, so callers declare nothing.
            throw new RuntimeWrappedException("Unable to start transport to receive async responses.",e);
        }
    }

    /**
     * Starts the worker lazily under the instance lock; after it exits and clears messageQmgr, the
     * next call starts a new thread.
     */
    private MessageQManager initCheckingThread() {
        synchronized (this) {
            if (messageQmgr == null) {
                messageQmgr = new MessageQManager(this);
                messageQmgr.setName("MessageQManager");
                messageQmgr.start();
            }
        }
        return messageQmgr;
    }

    /**
     * Records the endpoint by path, for reuse and reply lookup, and by service, for unpublishing.
     */
    private void postPublish(ServiceEndpoint asyncEndpoint, AsyncCallbackService asyncService) {
        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.put(asyncEndpoint.getPath(), asyncEndpoint);
        }
        synchronized (asyncServiceToAsyncEndpoint) {
            asyncServiceToAsyncEndpoint.put(asyncService, asyncEndpoint);
        }
    }

    /**
     * Resumes the given conversation, starting its transport.
     */
    private void resumeAsyncConversation(AsyncConversationImpl async) {
        // Runs on each return to ACTIVE, including for conversations restored by load, which
        // registered only their receiver.
        startAsyncConversation(async, true);
    }

    private void copyProcessingIDs(ServiceEndpoint se, ServiceClient serviceClient) {
        String interceptorsID = ((ServiceClientImpl) serviceClient).getInterceptorsID();
        ((ServiceEndpointImpl) se).setInterceptorsID(interceptorsID);
    }

    /**
     * Responsibly unpublishes a service. Calling of Registry.unpublish() manually is therefore not needed.
     * @param serviceClient
     * @throws PublishException
     */
    public void unpublishService(AsyncCallbackService service, ServiceClient serviceClient) throws PublishException {
        // Removes the endpoint from both maps around Registry.unpublish, then lowers the count of
        // the transport for the service URL's scheme; a service that never got a URL leaves the
        // counts alone. Example: a count of 2 becomes 1 and the transport stays; a count of 1
        // would reach 0, so the transport is stopped and dropped from both maps.
        ServiceEndpoint asyncEndpoint;
        synchronized (asyncServiceToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint) asyncServiceToAsyncEndpoint.remove(service);
        }

        Registry.unpublish(asyncEndpoint);

        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.remove(asyncEndpoint.getPath());
        }

        synchronized (this) {
            final String serviceURL = service.getServiceURL();
            if (serviceURL == null) return;
            String scheme = getSchemeFromURL(serviceURL);
            final Transport transport = getTransportForScheme(scheme);
            if (transport != null) {
                Integer counter = (Integer) transportToServiceCount.get(transport);
                if (counter != null) {
                    int newValue = counter.intValue() - 1;
                    if (newValue > 0) {
                        transportToServiceCount.put(transport, new Integer(newValue));
                    } else {
                        unregisterTransport(scheme, transport);
                    }
                }
            }
        }
    }

    /**
     * Responsibly unpublishes all services.
     * @throws PublishException
     */
     public void unpublishAllServices() throws PublishException {
        // Works on a copy of the keys, so entries removed from the map while the loop runs do not
        // affect the iteration; the lock held here is reentrant for the same thread.
        synchronized (asyncServiceToAsyncEndpoint) {
            AsyncCallbackService[] services = (AsyncCallbackService[]) asyncServiceToAsyncEndpoint.keySet().toArray(new AsyncCallbackService[0]);
            for (int i = 0; i < services.length; i++) {
                AsyncCallbackService service = services[i];
                service.getFrontend().unpublishAsyncService();
            }
        }
    }

    /**
     * Only raises a count already present: registerTransportCounter puts 0, so the first increase
     * gives 1, while a transport absent from the map gets no entry.
     */
    private void increaseTransportCounter(Transport transport) {
        Integer counter = (Integer) transportToServiceCount.get(transport);
        int newValue = 1;
        if (counter != null) {
            newValue = counter.intValue() + newValue;
            transportToServiceCount.put(transport, new Integer(newValue));
        }
    }

    /**
     * Stops the transport and forgets it under both keys; reached when the count of its services
     * drops to zero.
     */
    private void unregisterTransport(String scheme, Transport transport) {
        synchronized (this) {
            transport.stop();
            transportToServiceCount.remove(transport);
            schemeToTransport.remove(scheme);
        }
    }

    private void registerTransport(String scheme, Transport transport) {
        synchronized (this) {
            schemeToTransport.put(scheme,transport);
            registerTransportCounter(transport);
        }
    }

    /**
     * Starts at 0; startTransport then raises it to 1 for the service that caused the start.
     */
    private void registerTransportCounter(Transport transport) {
        transportToServiceCount.put(transport,new Integer(0));
    }

    private String getAsyncTransport(ServiceClient serviceClient) throws LookupException {
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        }
        return transportScheme;
    }

    /**
     * The started server is recorded in schemeToTransport, and so found and reused by later calls,
     * only when Wasp returns no absolute path for "/" on that scheme.
     */
    private void startTransport(String transportScheme) throws TransportStartException, MalformedURLException, WaspInternalException {
        synchronized (this) {
            String serviceURL = Wasp.getAbsolutePath(transportScheme ,"/");
            Transport transport = null;
            if (serviceURL == null) {
                transport = Wasp.startServer(transportScheme);
                registerTransport(transportScheme, transport);
            } else {
                transport = Wasp.startServer(transportScheme);
            }
            increaseTransportCounter(transport);
        }
    }

    /**
     * Picks the scheme the same way as getAsyncTransport and asks Wasp for the absolute URL of the
     * path on it.
     */
    private String getServiceURL(ServiceClient serviceClient, String servicePath) throws LookupException, MalformedURLException {
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        }

        return Wasp.getAbsolutePath(transportScheme,servicePath);

    }

    /**
     * Null when no transport was registered for the scheme, which makes startAsyncConversation
     * start one.
     */
    private Transport getTransportForScheme(String scheme) {
        synchronized (this) {
            return (Transport) schemeToTransport.get(scheme);
        }
    }

    /**
     *  Returns the scheme string
     * @param url
     * @return scheme name
     */
    public static String getSchemeFromURL(String url) {
        return url.substring(0, url.indexOf(":"));
    }

    /**
     *  Returns a unique path
     * @return
     */
    private String generateUniquePath() {
        // Tries "/AsyncCallback_" plus the next counter value until a path not in the map comes
        // up. For example, with the counter at 3 and "/AsyncCallback_3" taken, it returns
        // "/AsyncCallback_4" and leaves the counter at 5.
        String path = null;
        synchronized (reversePathToAsyncEndpoint) {
            while (path == null || reversePathToAsyncEndpoint.containsKey(path)) {
                path = ASYNC_PREFIX +(asyncCount++);
            }
        }
        return path;
    }


    public AsyncConversation[] load(String serviceClientID, ServiceClient sc)
    {
        // Restores the stored conversations for the ID onto one new client built from sc, which
        // keeps sc's WSDL location. Each conversation is rebound to that client and its call
        // context and gets the state listener. Only its receiver is registered; the transport
        // starts later, when the conversation returns to ACTIVE. An unknown ID gives an empty
        // array, though the new client is still created. The client's async transport ends up as
        // that of the last conversation.
        AsyncConversation[] conversations = asyncRegistry.getAsyncConversations(serviceClientID);
        ServiceClient newServiceClient = ServiceClient.create(sc); //must be a new yet
        newServiceClient.setWSDLLocation(sc.getWSDLLocation());

        for (int i = 0; i < conversations.length; i++) {
            final AsyncConversationImpl tempAsync = (AsyncConversationImpl)conversations[i];
            tempAsync.setServiceClient(newServiceClient);
            tempAsync.setCallContext(newServiceClient.getCallContext());
            tempAsync.addPropertyChangeListener(asyncListener);
            newServiceClient.setAsyncTransport(tempAsync.getAsyncTransport());
            startAsyncConversation(tempAsync, false);
        }
        return conversations;
    }



    /**
     * The registry then listens to the conversation and saves itself when it finishes.
     */
    public void registerAsyncConversation(AsyncConversationImpl async) {
        asyncRegistry.addAsyncConversation(async);
    }

    /**
     * Null when no endpoint is recorded for the path; a failure reading the implementation object
     * becomes a RuntimeWrappedException.
     */
    public AsyncCallbackService getAsyncCallbackService(String reversePath) {
        AsyncCallbackService ret = null;
        ServiceEndpoint asyncEndpoint = getAsyncServiceEndpoint(reversePath);
        if (asyncEndpoint != null) {
            try {
                ret = (AsyncCallbackService)asyncEndpoint.getServiceInstance().getImplementationObject();
            } catch (Exception e) {
                throw new RuntimeWrappedException("Exception while retrieving instance of an async endpoint",e);
            }
        }
        return ret;
    }


    public ServiceEndpoint getAsyncServiceEndpoint(String reversePath) {
        synchronized (reversePathToAsyncEndpoint) {
            return (ServiceEndpoint) reversePathToAsyncEndpoint.get(reversePath);
        }
    }

    /**
     * This class keeps the async conversations keyed by their ID and stores them
     * whenever a conversation finishes.
     */
    private class AsyncConversationRegistry implements PropertyChangeListener {
        /**
         * Conversations grouped by ID, each value a HashSet; load replaces the whole map with the
         * deserialized one and addAsyncConversation casts values to HashSet, so stored data must
         * keep that type.
         */
        private Map asyncIDToAsyncConversations = new HashMap(5,.75f); //retrieve Async by serviceClientId

        public AsyncConversationRegistry() {
        }

        /**
         * Writes the entire map, not only the conversation that changed.
         */
        public void store() {
            AsyncConfigHelper.serialize(asyncIDToAsyncConversations);
        }

        public void load() {
            asyncIDToAsyncConversations = AsyncConfigHelper.deserialize();
        }


        /**
         * Returns an array copy of the set, or an empty array for an unknown ID, so callers can
         * loop without a null check.
         */
        public AsyncConversation[] getAsyncConversations(String id) {
            synchronized (asyncIDToAsyncConversations) {
                if (asyncIDToAsyncConversations.containsKey(id)) {
                    return (AsyncConversation[]) ((Set)asyncIDToAsyncConversations.get(id)).toArray(new AsyncConversation[0]);
                } else {
                    return new AsyncConversation[0];
                }
            }
        }

        public void addAsyncConversation(AsyncConversationImpl async) {
            synchronized (asyncIDToAsyncConversations) {
                //save to make keyed by id
                HashSet asyncs = (HashSet) asyncIDToAsyncConversations.get(async.getID());
                if (asyncs == null){
                    asyncs = new HashSet();
                    asyncIDToAsyncConversations.put(async.getID(), asyncs);
                }
                // Adding an equal conversation again leaves the set unchanged.
                asyncs.add(async);

            }
            async.addPropertyChangeListener(this);
        }


        public void propertyChange(PropertyChangeEvent evt) {
            //store the registry when a conversation finishes
            if (AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName())) {
                if (evt.getNewValue().equals(ConversationState.FINISHED)) {
                    store();
                }
            }
        }
    }

}
