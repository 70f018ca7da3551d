package org.ixretia.wasp.async;

/**
 * Told when a response of an asynchronous conversation arrives, or when the conversation times
 * out (at most once).
 */
public interface AsyncCallback
{
    /**
     * The conversation itself is passed, so one callback can serve many conversations and tell
     * them apart by getID.
     */
    public void onResponse(AsyncConversation conversation);

    public void onTimeout(AsyncConversation conversation);
}
