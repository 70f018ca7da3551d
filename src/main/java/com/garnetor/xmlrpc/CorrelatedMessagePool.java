package com.garnetor.xmlrpc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.garnetor.transport.Connection;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.Message;

/**
 * Messages received for correlation ids (AsyncRespReceiverXMLService puts them), each with the
 * connection its receiver waits on. A taker takes a message, may change it (the message is the
 * receiver's reply), and calls reply, which lets the receiver answer on that connection.
 */
public class CorrelatedMessagePool
{
    /**
     * Guarded by its own monitor; arrival order is kept, so the first match found is the oldest.
     */
    private List entries = new LinkedList();

    /**
     * One received message.
     */
    public static class Entry
    {
        public final String correlationId;
        public final Message message;
        public final Connection connection;
        public final CallContext context;

        Entry(String correlationId, Message message, Connection connection, CallContext context)
        {
            this.correlationId = correlationId;
            this.message = message;
            this.connection = connection;
            this.context = context;
        }
    }

    public void putMessage(String correlationId, Message message, Connection connection, CallContext context)
    {
        synchronized (entries) {
            entries.add(new Entry(correlationId, message, connection, context));
            // All takers are woken, since each waits for its own id and a single notify could wake
            // a taker of another id.
            entries.notifyAll();
        }
    }

    /**
     * Takes the oldest message of that correlation id (of any id when null), waiting at most
     * timeout ms (0: without limit); null when none came.
     */
    public Entry takeMessage(String correlationId, long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        synchronized (entries) {
            for (;;) {
                for (Iterator i = entries.iterator(); i.hasNext();) {
                    Entry e = (Entry)i.next();
                    if (correlationId == null || correlationId.equals(e.correlationId)) {
                        i.remove();
                        return e;
                    }
                }
                // The time left is recomputed after every wake-up, so wake-ups for other ids do
                // not stretch the total wait beyond timeout.
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return null;
                }
                // wait releases the lock so putMessage can add; a timeout of 0 waits without
                // limit.
                entries.wait((timeout == 0) ? 0 : left);
            }
        }
    }

    /**
     * The taker is done with the entry: its receiver goes on and answers on the connection with
     * the message.
     */
    public void reply(Entry entry)
    {
        // The receiver waits on the connection's monitor, and notifyAll must be called holding
        // that same monitor.
        synchronized (entry.connection) {
            entry.connection.notifyAll();
        }
    }
}
