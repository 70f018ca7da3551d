package org.garnetor.webservice.server;

/**
 * Told when service instances are registered and deregistered. Controllers are chained: each
 * one forwards to the controller it replaced.
 */
public interface LifeCycleController
{
    /**
     * Called for each newly registered instance; forward it to the replaced controller.
     */
    public void serviceRegistered(Object service);

    /**
     * @return a positive value to keep the instance for now; 0 or less agrees
     */
    public long serviceToBeDeregistered(Object service);
}
