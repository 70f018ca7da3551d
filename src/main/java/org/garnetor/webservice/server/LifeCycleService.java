package org.garnetor.webservice.server;

/**
 * The life cycle of a service's instances: calls its newest controller on each registration
 * and deregistration.
 */
public interface LifeCycleService
{
    /**
     * Makes c the newest controller.
     * @return the controller registered before, or null
     */
    public LifeCycleController registerLifeCycleController(LifeCycleController c);
}
