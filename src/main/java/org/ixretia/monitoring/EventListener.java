package org.ixretia.monitoring;

/**
 * Receives the events of the types it is added for in EventManager.
 */
public interface EventListener {

    /**
     * Any exception may be thrown; what happens to it is up to EventManager.
     */
    public void handle(Event e) throws Exception;

}
