/*
 * FIFO buffer of outgoing async messages: push appends at the tail and pop takes the head, both
 * under the list's monitor. pop on an empty queue makes LinkedList.removeFirst throw
 * NoSuchElementException, so callers test isEmpty first.
 */
package com.ixretia.wasp.async;

import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.util.LinkedList;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.webservice.ServiceClient;

/**
 * This class allows to save messages into queue for later processing.
 *
 */
public class MessageQueue {
    private LinkedList messageQueue = new LinkedList();
    /**
     * Bundles one message with its client and saver; MsgSenders reads the connection from the
     * saver's call context.
     */
    public static class MessageHolder {
        /**
         * The messageContext to be sent as an async invocation message
         */
        public SOAPMessageContext msg;
        public ServiceClient client;
        public ServiceClientImpl.CurrentSaver currentSaver;



        public MessageHolder(SOAPMessageContext messageContext, ServiceClient client, ServiceClientImpl.CurrentSaver currentSaver)
        {
            this.msg = messageContext;
            this.client = client;
            this.currentSaver = currentSaver;
        }
    }

	public MessageQueue() {
	}

	public void push(MessageHolder holder) {
		synchronized(messageQueue) {
			messageQueue.add(holder);
			messageQueue.notifyAll();
		}
	}

	public MessageHolder pop() {
		synchronized(messageQueue) {
            return (MessageHolder) messageQueue.removeFirst();
		}
	}


    public boolean isEmpty() {
        synchronized(messageQueue)
        {
            return messageQueue.isEmpty();
        }
    }
}
