package com.ixretia.wasp.async;

/**
 * The states of an AsyncConversationImpl; only an ACTIVE conversation takes messages.
 */
public enum ConversationState
{
    /**
     * Conversations read back by AsyncConfigHelper.deserialize() stay UNSPECIFIED until resumed.
     */
    UNSPECIFIED, ACTIVE, TIMEOUTED, FINISHED, INTERRUPTED
}
