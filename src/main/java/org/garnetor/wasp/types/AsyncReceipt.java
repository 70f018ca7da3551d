package org.garnetor.wasp.types;

/**
 * The receipt of a proxy method called asynchronously; a method whose return type extends it
 * returns at once. Extending interfaces declare getResult(), getParams() and getException(),
 * which wait for the response.
 */
public interface AsyncReceipt
{
    /**
     * Whether the conversation has ended; finish(long) waits for the same end.
     */
    public boolean isFinished();

    /**
     * Waits at most timeout ms for the response, then ends the conversation.
     */
    public boolean finish(long timeout);
}
