package org.ixretia.wasp.async;

/**
 * An AsyncCallback that does nothing; subclasses override what they need.
 */
public class GenericAsyncCallback implements AsyncCallback
{
    /**
     * Does nothing, so a response is ignored unless a subclass overrides this.
     */
    public void onResponse(AsyncConversation conversation)
    {
    }

    public void onTimeout(AsyncConversation conversation)
    {
    }
}
