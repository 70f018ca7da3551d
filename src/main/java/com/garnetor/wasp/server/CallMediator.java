package com.garnetor.wasp.server;

import java.util.Iterator;

/**
 * Stands between the Dispatcher and the adaptors of a call: it passes the request on with
 * <code>((CallMediator) remaining.next()).invoke(request, remaining)</code>, or, as the last
 * one, runs it with <code>request.run()</code> on the current thread.
 */
public interface CallMediator
{
    /**
     * Each mediator must either pass the request on or run it; otherwise the call is never served.
     */
    public void invoke(Runnable request, Iterator remaining);
}
