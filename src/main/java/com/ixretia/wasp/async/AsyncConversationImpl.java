package com.ixretia.wasp.async;

import com.garnetor.debug.Category;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.async.AsyncCallback;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Implementation of asynchronous conversations
 * 
 */

public class AsyncConversationImpl extends AsyncConversation {
  public static final String SOAPMSG_CTX_KEY = "runtime.invocation.async.asyncresult";
  /**
   * Property name fired on every state change; AsyncCallbackService listens for it.
   */
  public static String PROPERTY_STATE = "asyncconversation.state.prop";
  private static Category log = Category.getCategory("com.ixretia.wasp.async.AsyncConversationImpl");
  /**
   * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes. NO_TIMEOUT (0) disables timeout checks entirely.
   */
  private static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;
  private static final int NO_TIMEOUT = 0;
  private boolean responseReady;
  private AsyncCallback callback;
  private CallContext callCtx;
  private ServiceClient client;
  private Map invocProperties = Collections.synchronizedMap(new HashMap());

  // list to collect messages received from server side
  private List messagePool = new ArrayList(10);
  private SOAPMessageContext soapMessageContext;

  private long timeout = DEFAULT_TIMEOUT;
  /**
   * Until invocationStarted runs, the remaining time counts from -1, so any positive timeout
   * already reads as elapsed.
   */
  private long invocationStartTime  = -1;
  private boolean persistent = false;
  private String correlationID;
  private String reversePath;
  private String asyncID;
  private String asyncTransport;
  private volatile ConversationState state = ConversationState.UNSPECIFIED;

  private PropertyChangeSupport listeners;

  private static MessageSourceFactory messageSourceFactory = MessageSourceFactory.newInstance();

    
  public AsyncConversationImpl() {
    this(null);
  }

  public AsyncConversationImpl(ServiceClient client) {
    this.client = client;
    if (client != null) timeout = client.getAsyncTimeout();
    listeners = new PropertyChangeSupport(this);
  }

    
     
  public ServiceClient getServiceClient() {
    return client;
  }

  public void setServiceClient(ServiceClient client) {
    this.client = client;
  }

  /** Also applies the timeout to the transport connection of the call context, if any. */
  public void setTimeout(long milis) {
    // Stored even without a call context. The connection receives an int, so values above
    // Integer.MAX_VALUE (about 24.8 days in ms) wrap.
    timeout = milis;

    if (getCallContext() == null)
    {
        return;
    }
    Connection conn = (Connection) getCallContext().getContextData().get("wasp.transport.connection");
    try
	{
        if (conn != null)
        {
            ((ClientConnection)conn).setTimeout((int)milis);
        }
    } catch (IOException e) {
        log.warn("Unable to set connection timeout", e);
    }
}

    
     
  public long getTimeout() {
    return timeout;
  }

    
     
  public void setCallback(AsyncCallback callback) {
    this.callback = callback;
    // A response that arrived before the callback was set is reported at once, on the caller's
    // thread.
    if (responseReady && (this.callback != null)) {
      this.callback.onResponse(this);
    }
  }

    
     
  public boolean isResponseReady() {
    // Once the time has elapsed this throws, even if a response is already queued.
    if (isTimeouted(System.currentTimeMillis())) {
      throw new TimeoutException();
    }
    return responseReady;
  }

    
     
  private synchronized void setResponseReady(boolean responseReady) {
    this.responseReady = responseReady;
  }

    
     
  /**
   * Reached from onMessage with both this monitor and messagePool held, so callbacks run under
   * both locks.
   */
  private synchronized void notifyCallback(boolean timeout) {
    if (callback != null) {
      if (!timeout) {
        callback.onResponse(this);
      } else {
        callback.onTimeout(this);
      }
    }
  }

    
     
  public CallContext getCallContext() {
    return callCtx;
  }

   
     
  public synchronized void setCallContext(CallContext callCtx) {
    this.callCtx = callCtx;
  }

    
     
  public Map getInvocationProperties() {
    return invocProperties;
  }

    
  public synchronized void onMessage(SOAPMessage message) {
    // Only ACTIVE conversations take messages; anything else is released and dropped here.
    if (!isActive()) {
      // Do not pass dead messages for handling
      ((WaspSOAPMessage) message).release();
      return;
    }
    synchronized (messagePool) {
      // add to message pool
      messagePool.add(message);
      setResponseReady(true);
      messagePool.notifyAll(); // notify waiting threads
      notifyCallback(false);
    }
  }

    
     
  public synchronized void onMessage(InputMessage message) {
    if (!isActive()) {
      try
  {
          message.close();
      } catch (IOException e) {
          log.error(e);
      }
      return;
    }
    // handle ACK messages when FW uses
    // InputMessage for transport and SOAPMessage for processing
    // Drop oneway response messages(ACK) and store real response messages
    if (!isAckMessage(message)) {
      synchronized (messagePool) {
        messagePool.add(message);
        setResponseReady(true);
        messagePool.notifyAll(); // notify waiting threads
        notifyCallback(false);
      }
    }
    else
    {
        try
        {
            message.close();
        }
        catch (IOException e)
        {
            log.error(e);
        }
    }
  }

   
   
  public SOAPMessage endInvoke() {
      SOAPMessage resMessage = null;
    // Blocks without limit until a message arrives or onTimeout, finish or interrupt notifies; it
    // waits once, so a wakeup with an empty pool returns null. The state is read without this
    // monitor: onMessage takes it before messagePool, so taking it here would deadlock.
    synchronized (messagePool) {
      if (getState() != ConversationState.ACTIVE) {
        return null;
      }
      if (messagePool.size() == 0) {
        try {
          messagePool.wait();
        } catch (InterruptedException e) {
          throw new RuntimeWrappedException(e);
        }
      }

      if (messagePool.size() > 0) {
        Object message = messagePool.remove(0);

        if (message instanceof SOAPMessage)
        {
            resMessage = (SOAPMessage) message;
        }
        else
        {
            // process raw message
            handleRawMessage((InputMessage)message);
            // keep resMessage as null
            return null;
        }
      }
      responseReady = messagePool.size() > 0;
    }
    return resMessage;
  }

    
     
  public SOAPMessageContext getSoapMessageContext() {
    return soapMessageContext;
  }

    
  public void setSoapMessageContext(SOAPMessageContext soapMessageContext) {
    this.soapMessageContext = soapMessageContext;
  }

  /**
   * Method is called immediately after client sends a request to server.
   */
  public void invocationStarted() {
    // Start time is recorded before the state turns ACTIVE, the only state in which messages are
    // accepted.
    setInvocationStartTime(System.currentTimeMillis());
    setState(ConversationState.ACTIVE);
  }

    
     
  public boolean isTimeouted(long currentTime) {
    // Checked first, so a timeout of 0 never times out even after TIMEOUTED was set. Example:
    // start 1000, timeout 600000, at 601000 the remaining time is 0, which counts as timed out.
    if (timeout == NO_TIMEOUT) {
      // wait forever
      return false;
    } else if (getState() == ConversationState.TIMEOUTED) {
      return true;
    }
    long remainingTime = getTimeToTimeout(currentTime);
    if (remainingTime > 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Modifies invocation start time
   *
   * @param startTime long - time of invocation start in milliseconds - JDK
   */

    
     
  public void setInvocationStartTime(long startTime) {
    invocationStartTime = startTime;
  }

  /**
   * Returns invocation start time in milliseconds
   *
   * @return long
   */
   
     
  public long getInvocationStartTime() {
    return invocationStartTime;
  }

  /**
   * calculates remaining time to timeout
   *
   * @param currentTime long - some actual time supplied by AsyncRuntimeManager
   * (should be used for avoiding massive call of System.currentTimeMillis()
   * @return long
   */
     
  private long getTimeToTimeout(long currentTime) {
    return (invocationStartTime + timeout - currentTime);
  }
  /**
   * Closes the asynchronous conversation on timeout and notifies the callback
   */
    
  public synchronized void onTimeout() {
    // do timeout
    ConversationState state = getState();
    // A second timeout or a timeout after finish is ignored, so the timeout callback fires at most
    // once. An INTERRUPTED conversation can still time out.
    if ((state == ConversationState.TIMEOUTED) || (state == ConversationState.FINISHED)) return;
    clearPool();
    setState(ConversationState.TIMEOUTED);
    synchronized (messagePool) {
      messagePool.notifyAll(); // wake-up waiting threads
    }
    // process callback timeout
    notifyCallback(true);
  }

  /**
   * Says, that no more messages are waited for given conversation. Conversation
   * is finished
   */
    
     
  public synchronized void finish() {
    ConversationState state = getState();
    // Same guard as onTimeout. Firing FINISHED makes AsyncCallbackService drop its correlation
    // mapping.
    if ((state == ConversationState.TIMEOUTED) || (state == ConversationState.FINISHED)) return;
      clearPool();
    setState(ConversationState.FINISHED);
    // notify finished
    synchronized (messagePool) {
      messagePool.notifyAll();
    }
  }

    
     
  public synchronized boolean isFinished() {
    return (getState() == ConversationState.FINISHED);
  }


  // ------------------------------------------------------

  /**
   * set new conversational id.
   * In current domain, asynchronous conversation could be identified
   * by asyncID.
   * This method allows to modify this asyncID and secondly allows to use
   * delayed processing based on one invocation
   */

  public void setID(String ID) {
    asyncID = ID;
    // Registers with the runtime manager on every call, not only the first.
    AsyncRuntimeManager.getInstance().registerAsyncConversation(this);
  }

  /**
   * get ID for asyncConversation
   * If SetID was not used before, correlation ID is returned instead.
   * @return String
   */
    
  public String getID() {
        if (asyncID == null)
          return correlationID;
        else
          return asyncID;
  }

  // ------------------------------------------------------
    
     
  public void setPersistent() {
        // Persistence requires a correlation id, which AsyncCallbackService assigns on
        // registration.
        if (correlationID == null)
      throw new RuntimeWrappedException("Unable to persist such kind of asynchronous conversation." +
                                        "Coupled transport(e.g. WS-Routing) not used");
    persistent = true;
  }

   

     
  public boolean isPersistent() {
        return persistent;
    }

  // ------------------------------------------------------
   

   
  public static AsyncConversation[] loadConversations(String id, ServiceClient sc)
  {
      return AsyncRuntimeManager.getInstance().load(id, sc);
  }

   

    
  public void interrupt()
  {
        // Unlike finish and onTimeout this has no state guard and is not synchronized; firing
        // INTERRUPTED removes the correlation mapping.
        clearPool();
        setState(ConversationState.INTERRUPTED);
    // some thread could wait on this object
        synchronized (messagePool)
        {
            messagePool.notifyAll();
        }
  }

  // ------------------------------------------------------

    
     
  public String getCorrelationID() {
        return correlationID;
    }

    
     
  public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    
     
  public String getReversePath() {
        return reversePath;
    }

    
     
  public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    
     
  public String getAsyncTransport() {
      return asyncTransport;
  }

    
     
  public void setAsyncTransport(String asyncProtocol) {
      asyncTransport = asyncProtocol;
  }


  /* Conversation state stuff  */

    
     
    public boolean isInterrupted() {
        synchronized (this) {
            return (getState() == ConversationState.INTERRUPTED);
        }
    }

     
     
  public void resume() {
      setState(ConversationState.ACTIVE);
  }

  /**
   * Returns true if conversation is not terminated - Conversation conversation
   * is not finished nor timeouted
   */
    
  public boolean isActive() {
      synchronized (this) {
          return (getState() == ConversationState.ACTIVE);
      }
        
  }

  private void clearPool() {
        synchronized (messagePool) {
            for (Iterator i=messagePool.iterator(); i.hasNext();) {
                Object message = i.next();
                if (message instanceof SOAPMessage)
                ((WaspSOAPMessage)message).release();
                else {
                    if (message instanceof InputMessage) {
                        try {
                            ((InputMessage)message).close();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }
            }
            messagePool.clear();
            responseReady = false;
        }
    }
  
   
  private synchronized void setState(ConversationState state)
  {
        ConversationState oldState = this.state;
        this.state = state;
        // PropertyChangeSupport fires nothing when old and new state are equal, so setting the
        // same state twice notifies listeners once.
        listeners.firePropertyChange(PROPERTY_STATE, oldState, state);
  }

    
   
  private ConversationState getState()
  {
       return state;
  }

    
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
        listeners.addPropertyChangeListener(listener);
   }

  private void handleRawMessage (InputMessage im) {
      // deserialize raw message
      int statusCode = 0;
      try
      {
	      try
	      {
	          statusCode = im.getStatusCode();

	      }
	      catch (IOException e)
	      {
	          throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
	      }

	      // Only error statuses are read; the message source factory interprets the content, and
	      // any failure carries the status code.
	      if (statusCode >= 400)   // there won't be anything to return or interpret as an XML
	      {                        // process other than success returns
	          try
	          {
	              // get triggers message content's initialization, exception interpretation
	              messageSourceFactory.getMessageSource(im, soapMessageContext);
	          }
	          catch (Exception e)
	          {
	              throw new RuntimeWrappedException("Exception while processing incoming message. Server returned error code: " + statusCode, e);
	          }
	      }
      }
      finally
      {
	      try
	      {
	          // Always closes the message; a close failure throws from finally and replaces any
	          // exception raised above.
	          im.close();
	      }
	      catch (IOException e)
	      {
	          throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
	      }
      }
  }

  private boolean isAckMessage (InputMessage im)
  {
      int statusCode = 0;

      try
      {
        statusCode = im.getStatusCode();
      }
      catch (IOException e)
      {
          throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
      }

      // is non-oneway and statusCode == 202(ACCEPTED)
      if ((callCtx.getContextData().get("oneway.method") == null) && (statusCode == 202))
      {
          return true;
      }
      return false;
  }
}
