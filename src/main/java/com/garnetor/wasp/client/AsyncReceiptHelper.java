/*
 * Tracks one asynchronous call as an AsyncReceipt that callers reach through a dynamic proxy, with
 * this class as its invocation handler. The constructor attaches a callback to the conversation;
 * when the response arrives, the proxy's finishAsyncCall runs and then setFinished marks the
 * receipt done. setFinished wakes threads blocked on this instance and threads in select, which
 * waits on one static monitor shared by every receipt. The getters for result, params and
 * exception block until the receipt is finished unless finish(timeout) has already marked it
 * interrupted.
 */
package com.garnetor.wasp.client;

import com.garnetor.debug.Category;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.client.BCAwareClientProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.garnetor.wasp.types.AsyncReceipt;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.GenericAsyncCallback;

public class AsyncReceiptHelper implements InvocationHandler, AsyncReceipt {

    private static final Category log = Category.getCategory(
        "com.garnetor.wasp.client.AsyncReceiptHelper");

    private AsyncConversation async;

	boolean deserialized = false;


    private boolean finished = false;

    private BCAwareClientProxy bcProxy;

    private Method method;

    /**
     * Single monitor shared by all instances; setFinished notifies it, so one select call can
     * watch many receipts at once.
     */
    private static String lock = new String();
    /**
     * Once true, the getters stop waiting and return whatever the fields hold at that moment.
     */
    private boolean interrupted = false;

    private Throwable exception;
    private Object result;
    Object paramStruct;

	Object retval;

    public AsyncReceiptHelper() {}

    public AsyncReceiptHelper(AsyncConversation async, BCAwareClientProxy handler,
                              Method method) {
        this.async = async;
        this.bcProxy = handler;
        this.method = method;
        // The callback is attached only here, so a receipt built with the no-argument constructor
        // has no conversation that could complete it.
        async.setCallback(new Callback());
    }

    /**
     * Blocking selection algorithm.
     *
     * @return number of finished AsyncReceipt objects in the input array
     * @param receipts - array of AsyncReceipt objects
     * @param timeout - amount of time to wait; when positive, waits at most once
     * @throws InterruptedException
     */
    public static int select(AsyncReceipt[] receipts, long timeout) throws
        InterruptedException {
        // Each receipt must be a proxy whose handler is an AsyncReceiptHelper, or the cast fails.
        // With timeout 0 the loop waits until a setFinished wakes it, then recounts, repeating
        // until at least one is done. With a positive timeout it waits once if none is done and
        // returns without recounting, so a receipt finished during that wait is reported only by
        // the next call. Example: three receipts with one finished returns 1 without waiting.
        int count = 0;
       synchronized (lock) {
            while (count == 0) {
                for (int i = 0; i < receipts.length; i++) {
                    AsyncReceipt receipt = receipts[i];
                    AsyncReceiptHelper helper = (AsyncReceiptHelper)Proxy
                        .getInvocationHandler(receipt);
                    if (helper.isFinished()) {
                        count++;
                    }
                }
                if (count == 0) {
                    lock.wait(timeout);
                }
                if (timeout > 0) {
                    break;
                }

            }
        }

        return count;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Waits at most timeout milliseconds (0 means until finished), then marks the receipt
     * interrupted, which also finishes the conversation if it is still open, so later getters
     * never block; the return tells whether the response arrived in time.
     */
    public final boolean finish(long timeout) {
        waitForResponseReady(timeout);
        setInterrupted(true);
        return isFinished();
    }

    /**
     * The three getters go to the private blocking methods, other methods declared by Object or
     * AsyncReceipt run reflectively on this helper, and anything else throws
     * UnsupportedOperationException.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String methodName = method.getName();
        if ("getResult".equals(methodName)) {
            return getResult();
        }
        if ("getParams".equals(methodName)) {
            return getParams();
        }
        if ("getException".equals(methodName)) {
            return getException();
        }
        // Class objects are looked up once and cached in static fields.
        if (method.getDeclaringClass() == (objectClass == null ? (objectClass =                classForName("java.lang.Object")) : objectClass)
            || method.getDeclaringClass() ==
                 (asyncReceiptClass == null ? (asyncReceiptClass = classForName("org.garnetor.wasp.types.AsyncReceipt")) : asyncReceiptClass)) {
            return method.invoke(this, args);
        }
        throw new UnsupportedOperationException("Method not implemented: " +
                                                method.getName());
    }

    /**
     * Waits only once, with no time limit, and only if not interrupted; getParams and getException
     * follow the same pattern.
     */
    private Object getResult() {
        if (!isInterrupted()) {
            waitForResponseReady(0);
        }
        return result;
    }

    private Object getParams() {
        if (!isInterrupted()) {
            waitForResponseReady(0);
        }
        return paramStruct;
    }

    private Throwable getException() {
        if (!isInterrupted()) {
            waitForResponseReady(0);
        }
        return exception;
    }

    private void waitForResponseReady(long timeout) {
        // finished is checked under this monitor, which setFinished takes to notify, so a
        // completion between the check and wait cannot be missed.
        synchronized (this) {
            if (!isFinished()) {
                try {
                    this.wait(timeout);
                } catch (InterruptedException e) {
                    log.warn("Waiting on async response interrupted." +
                             e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void setException(Throwable throwable) {
        exception = throwable;
    }

    public void setResult(Object retval) {
        result = retval;
    }

    public void setFinished() {
        // Locks are taken in the order lock, then this; finished is set under lock so select's
        // count and its wait cannot miss the change.
        async.finish();
        synchronized (lock) {
            this.finished = true;
            synchronized (this) {
                this.notifyAll();
            }
            lock.notifyAll();
        }
    }

    public void setParams(Object params) {
        paramStruct = params;
    }

    private class Callback
        extends GenericAsyncCallback {

        public void onResponse(AsyncConversation asyncConversation) {
            finishReceive();
        }
    }

    private void finishReceive() {
        // Runs before setFinished, so waiters wake only after finishAsyncCall has returned.
        bcProxy.finishAsyncCall(async,this,method);
        setFinished();
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        // Requires the conversation to be an AsyncConversationImpl; finishing it here closes the
        // pending call even when no response came.
        if (!((AsyncConversationImpl)async).isFinished()) {
            async.finish();
        }
        this.interrupted = interrupted;
    }

	static Class classForName(String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class objectClass;
	static Class asyncReceiptClass;
}
