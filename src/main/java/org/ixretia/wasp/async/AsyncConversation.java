package org.ixretia.wasp.async;

import java.util.Map;

import org.ixretia.wasp.webservice.CallContext;

/**
 * One asynchronous invocation: started by XMLInvocationHelper.beginCall, ended by endCall or a
 * callback; it may time out, be interrupted and resumed, and be kept across restarts when
 * persistent.
 */
public abstract class AsyncConversation
{
    /**
     * The timeout is in milliseconds. Once it has elapsed, isResponseReady throws TimeoutException
     * instead of returning.
     */
    public abstract void setTimeout(long millis);

    public abstract long getTimeout();

    public abstract void setCallback(AsyncCallback callback);

    /**
     * Throws TimeoutException once the time has elapsed.
     */
    public abstract boolean isResponseReady();

    public abstract CallContext getCallContext();

    public abstract Map getInvocationProperties();

    public abstract void finish();

    public abstract boolean isFinished();

    public abstract void setID(String id);

    /**
     * The id given by setID, or the correlation id.
     */
    public abstract String getID();

    /**
     * This only turns persistence on; nothing here turns it off again.
     */
    public abstract void setPersistent();

    public abstract boolean isPersistent();

    /**
     * An interrupted conversation stays so until resume is called, and isInterrupted reports which
     * state holds.
     */
    public abstract void interrupt();

    public abstract boolean isInterrupted();

    public abstract void resume();
}
