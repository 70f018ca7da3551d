package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * Receives one-way callback messages for asynchronous conversations and queues them.
 * ReceivingThread delivers them to the matching conversation and checks for timeouts.
 * CleaningThread unpublishes the service once it has been idle and no conversation is registered.
 */
public class AsyncCallbackService implements OnewayListener, Initializable {
  private static final Category cat = Category.getCategory("com.ixretia.wasp.async.AsyncCallbackService");

  /**
   * Maps correlation id to AsyncConversationImpl; every access locks the map itself. Entries leave
   * on FINISHED or INTERRUPTED (via asyncListener) or on timeout (via the receiving thread).
   */
  private Map corridToAsyncConversation = new HashMap(11, 0.75f);
  /**
   * Holds SaajMessageReceipt and TransportMessageReceipt objects. Its monitor guards the list and
   * is also the wait/notify signal for ReceivingThread.
   */
  private ArrayList messagePool = new ArrayList(11);
  private ReceivingThread receivingThread; // message pool Thread
  private CleaningThread cleaningThread;
  private Frontend frontend;
  private String serviceURL;
  private AsyncConversationListener asyncListener = new AsyncConversationListener();

  public static class Frontend {
    private ServiceClient serviceClient;
    private ServiceEndpoint asyncServiceEndpoint;
    private AsyncCallbackService asyncService;

    public Frontend(ServiceClient client) {
      this.serviceClient = client;
    }

    /**
     * Generates corellation id and stores <code>corrid to AsyncConversation<code>
     * mapping in table. If no async service is published yet, it is also published
     */
     
    public String addReceiver(AsyncConversationImpl asyncConversation) throws LookupException, PublishException {
      AsyncRuntimeManager asyncRuntime = AsyncRuntimeManager.getInstance();

      String corrid;
      // The Frontend lock makes publishing and registering atomic with respect to
      // unpublishAsyncService, which the cleaning thread also runs under this lock. So at most one
      // service is published per Frontend.
      synchronized (this) {
        if (asyncServiceEndpoint == null) {
          asyncService = new AsyncCallbackService(this);
          // The first conversation's reverse path is used to publish. Every registered
          // conversation then has its reverse path replaced by the published endpoint path.
          asyncServiceEndpoint = asyncRuntime.publishAsyncService(asyncService, serviceClient, asyncConversation.getReversePath());
        }
        // register the conversation with the async service
        corrid = asyncService.registerAsyncConversation(asyncConversation);
        asyncConversation.setReversePath(asyncServiceEndpoint.getPath());
      }
      return corrid;
    }

    /**
     * Valid only while a service is published; asyncService is null before the first addReceiver
     * and after unpublish.
     */
    public String getAsyncServiceURL() {
      synchronized (this) {
        return asyncService.getServiceURL();
      }
    }

    public void unpublishAsyncService() {
      synchronized (this) {
        if (asyncServiceEndpoint != null) {
          AsyncRuntimeManager asyncRuntime = AsyncRuntimeManager.getInstance();
          try {
            // Queued messages are released before unpublishing. The fields are nulled even when
            // unpublishing fails, so the next addReceiver publishes again.
            asyncService.clearQueue();
            asyncRuntime.unpublishService(asyncService, serviceClient);
          }
          catch (PublishException e) {
            cat.warn(e);
          }
          asyncServiceEndpoint = null;
          asyncService = null;
        }
      }
    }
  }

  /**
   * Removes every queued receipt, releasing SAAJ messages and closing transport messages. A close
   * failure is logged and the loop continues.
   */
  private void clearQueue() {
    synchronized (messagePool) {
      // TODO: harden- saaj releaser could fail
      for (Iterator i = messagePool.iterator(); i.hasNext();) {
        Object message = i.next();
        i.remove();
        if (message instanceof SaajMessageReceipt) {
          SaajMessageReceipt smr = (SaajMessageReceipt) message;
          ((WaspSOAPMessage) smr.message).release();
        }
        else {
          TransportMessageReceipt tmr = (TransportMessageReceipt) message;
          try {
            tmr.message.close();
          }
          catch (IOException e) {
            cat.error(e);
          }
        }
      }
    }
  }

  /**
   * transport listener onMessage method
   *
   * Add to message queue
   */
     
     
  public void onMessage(String corrid, InputMessage message) {
    AsyncConversationImpl asyncConversation = null;
    // push onto message pool
    synchronized (corridToAsyncConversation) {
      asyncConversation = (AsyncConversationImpl) corridToAsyncConversation.get(corrid);
    }

    // Unknown or no longer ACTIVE conversations get nothing. The message is closed here because no
    // one else will.
    if (asyncConversation == null || !asyncConversation.isActive()) {
      // Conversation could be terminated or interrupted
      try {
        message.close();
      }
      catch (IOException e) {
        cat.error(e);
      }
      return;
    }

    // do lazy input
    Current.getCallContext().getContextData().put("lazy.input.processing", Boolean.TRUE);

    synchronized (messagePool) {
      messagePool.add(new TransportMessageReceipt(asyncConversation, message));
      messagePool.notifyAll();
    }
    // cleaningThread is null until init runs. Refreshing postpones the idle unpublish.
    if (cleaningThread != null) {
      cleaningThread.refresh();
    }
  }

  public void onMessage(SOAPMessage message) {
    // find asynchronous conversation that should receive message
    String corrid = getReceivedCorrid();

    AsyncConversationImpl asyncConversation = null;
    // push onto message pool
    synchronized (corridToAsyncConversation) {
      asyncConversation = (AsyncConversationImpl) corridToAsyncConversation.get(corrid);
    }

    if (asyncConversation == null || !asyncConversation.isActive()) {
      // Conversation could be terminated or interrupted
      return;
    }

    // do lazy input
    Current.getCallContext().getContextData().put("lazy.input.processing", Boolean.TRUE);

    synchronized (messagePool) {
      messagePool.add(new SaajMessageReceipt(asyncConversation, message));
      messagePool.notifyAll();
    }
    if (cleaningThread != null) {
      cleaningThread.refresh();
    }
  }

  public AsyncCallbackService(Frontend frontend) {
    this.frontend = frontend;
  }
  
  /**
   * Stores link between CorellationID(as String) and AsyncConversation object.
   * That link is used when response(callabck) corresponding to previously made
   * asynchronous request arrives.
   *
   * @param asyncConversation AsyncConversationImpl
   * @return String
   */
    
   
  private String registerAsyncConversation(AsyncConversationImpl asyncConversation) {
    // An id already set on the conversation is reused; registering the same id again replaces the
    // earlier mapping.
    String corrID = asyncConversation.getCorrelationID();
    if (corrID == null) {
      corrID = generateCorrelationID();
      asyncConversation.setCorrelationID(corrID);
    }
    synchronized (corridToAsyncConversation) {
      corridToAsyncConversation.put(corrID, asyncConversation);
    };
    // Lets the map entry be removed when the conversation finishes or is interrupted.
    asyncConversation.addPropertyChangeListener(asyncListener);
    return corrID;
  }

  /**
   * generates correlation ID of the form uuid:&lt;generated uuid&gt;
   */
     
  private String generateCorrelationID() {
    // Yields "uuid:" followed by the generated UUID text.
    return new StringBuffer().append("uuid:").append(UUID.uuidgen()).toString();
  }

  /**
   * Extracts and returns correlation id from WS-Addressing relatesTo, or from
   * the routing relatesTo message id if that is missing
   * @return String corrid
   */
    
  private String getReceivedCorrid() {
    Map callContextData = Current.getCallContext().getContextData();
    // WS-Addressing relatesTo takes precedence over the routing relates-to id; null if neither is
    // present.
    String relatesTo = (String) callContextData.get("wsa.relatesTo");
    if (relatesTo == null) {
      relatesTo = (String)Current.getCallContext().getContextData().get("async.routing.relatesto_message.id");
    }
    return relatesTo;
  }

  public Frontend getFrontend() {
    return frontend;
  }

  /**
   * Starts consuming received messages
   */
  public void init(ServiceInstance serviceInstance) {
    // destroy later stops both threads through the receiving thread's shouldStop flag, which
    // CleaningThread also polls.
    receivingThread = new ReceivingThread(this);
    receivingThread.setName("AsyncMessageReceiver"); // for logging
    receivingThread.start();
    cleaningThread = new CleaningThread(this);
    cleaningThread.setName("AsyncMessageCleaningThread"); // for logging
    cleaningThread.start();
  }


  public String getServiceURL() {
    return serviceURL;
  }

  public void setServiceURL(String serviceURL) {
    this.serviceURL = serviceURL;
  }

  private class SaajMessageReceipt {
    AsyncConversation asyncConversation;
    SOAPMessage message;

    public SaajMessageReceipt(AsyncConversation asyncConversation, SOAPMessage message) {
      this.asyncConversation = asyncConversation;
      this.message = message;
    }
  }

  private class TransportMessageReceipt {
    AsyncConversation asyncConversation;
    InputMessage message;

    public TransportMessageReceipt(AsyncConversation asyncConversation, InputMessage message) {
      this.asyncConversation = asyncConversation;
      this.message = message;
    }
  }

  public void destroy() {
    receivingThread.shouldStop = true;
    // some thread could wait on this object
    synchronized (messagePool) {
      // Wakes ReceivingThread from its wait so it sees shouldStop without waiting out WAITTIME.
      messagePool.notifyAll();
    }
  }

  /**
   * Handles garbage AsyncConversation objects. Listens for FINISHED/INTERRUPTED
   * state
   */
  private class AsyncConversationListener implements PropertyChangeListener {
      
       
     
    public void propertyChange(PropertyChangeEvent evt) {
      if (!AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName()))
        return;

      // TIMEOUTED is not handled here; the receiving thread removes timed-out entries itself
      // through its iterator.
      if ((evt.getNewValue() == ConversationState.FINISHED) || (evt.getNewValue() == ConversationState.INTERRUPTED)) {
        // remove AsyncConversation from corrid mapping table
        synchronized (corridToAsyncConversation) {
          AsyncConversationImpl async = (AsyncConversationImpl) evt.getSource();
          corridToAsyncConversation.remove(async.getCorrelationID());
        }
      }
    }
  }

  private void unpublishAsyncService() {
    // The empty check and the unpublish run under the Frontend lock, so addReceiver cannot
    // register a conversation in between.
    synchronized (frontend) {
      if (corridToAsyncConversation.size() == 0) {
        // if there is no registered asyncConversation, unpublish async service
        frontend.unpublishAsyncService();
      }
    }
  }

  private static class ReceivingThread extends Thread {

    boolean shouldStop;
    int WAITTIME;
    private final AsyncCallbackService service;

    private ReceivingThread(AsyncCallbackService service) {
      this.service = service;
      shouldStop = false;
      WAITTIME = 1000;
    }

     
     
    public void run() {
      for (;;) {
        synchronized (service.messagePool) {
          try {
            // The wait is bounded by WAITTIME (1000 ms), so timeout checks run about once per
            // second even when no messages arrive. Messages still queued when shouldStop is seen
            // are not delivered.
            if (service.messagePool.size() == 0  && !shouldStop) {
              service.messagePool.wait(WAITTIME);
            }
          } catch (InterruptedException e) {
            return;
          }
        }
        if (shouldStop)
          return;
        // test queue pool and do something
        checkAndManageMessagePool();
      }
    }
    /**
     * Checks message pool and forwards message to corresponding(identified by correlation id)
     * AsyncConversation. Also do timeout check of AsyncConversations
     */
    private void checkAndManageMessagePool() {
      ArrayList target = null;

      synchronized (service.messagePool) {
        // move messages to invoke to separate buffer and
        // clear message pool
        target = (ArrayList) service.messagePool.clone();
        service.messagePool.clear();
      }

      // do process messages found in message pool
      if (target != null) {
        // deliver messages
        for (Iterator i = target.iterator(); i.hasNext();) {
          Object obj = i.next();
          if (obj instanceof SaajMessageReceipt) {
            SaajMessageReceipt message = (SaajMessageReceipt) obj;
            ((AsyncConversationImpl) message.asyncConversation).onMessage(message.message);
          }
          else {
            TransportMessageReceipt message = (TransportMessageReceipt) obj;
            ((AsyncConversationImpl) message.asyncConversation).onMessage(message.message);
          }
        }
      }

      synchronized (service.corridToAsyncConversation) {
        for (Iterator i = service.corridToAsyncConversation.keySet().iterator();
             i.hasNext(); ) {
          String corrid = (String) i.next();                                                               // TODO: refacture to use of AsyncConversation listener
          AsyncConversationImpl asyncConversation = (AsyncConversationImpl) service.corridToAsyncConversation.get(corrid);
          // onTimeout runs while the map lock is held; the entry is removed here because the state
          // listener ignores TIMEOUTED.
          if (asyncConversation.isTimeouted(System.currentTimeMillis())) {
            i.remove();
            asyncConversation.onTimeout();
          }
        }
      }
    } // checkAndManageMessagePool()
  } // inner class ReceivingThread
  /**
   * Unpublishes the async service after a period without received messages
   * when no conversation is registered any more.
   */
  private static class CleaningThread extends Thread {
    private final AsyncCallbackService service;

    int WAITTIME;
    Object mutex;
    boolean received;

    private CleaningThread(AsyncCallbackService service) {
      this.service = service;
      WAITTIME = 5000;
      mutex = new Object();
      // Starting with received true guarantees at least one full wait before the first unpublish
      // attempt.
      received = true;
    }

    public void run() {
      for (;;) {
        if (service.receivingThread.shouldStop) return;
        try {
          synchronized (mutex) {
            // Keeps waiting in 5000 ms slices until one passes without refresh. With messages
            // every 3 s the service stays published; about 5 s after the last one an unpublish is
            // attempted.
            while (received) {
              received = false;
              mutex.wait(WAITTIME);
            }
            received = true;
          }
        } catch (InterruptedException e) {
          return;
        }
        // Does nothing while conversations remain registered; the loop then starts another idle
        // round.
        service.unpublishAsyncService();
      }
    }

    public void refresh() {
      synchronized (mutex) {
        received = true;
        mutex.notifyAll();
      }
    }
  }
}
