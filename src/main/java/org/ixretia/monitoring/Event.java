package org.ixretia.monitoring;

/**
 * An event; EventManager delivers it to the listeners of its type.
 */
public interface Event {

    /**
     * Listeners are chosen by this string alone, so it must match the type they were added for.
     */
    public String getType();

}
