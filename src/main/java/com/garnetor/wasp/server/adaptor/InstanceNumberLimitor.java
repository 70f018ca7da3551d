package com.garnetor.wasp.server.adaptor;

import org.garnetor.webservice.server.LifeCycleService;

/**
 * The server's side of a limit on the number of instances of a service: set up, chained into
 * the service's life cycle, and asked before a new instance is made.
 */
public interface InstanceNumberLimitor
{
    /**
     * This takes the greatest number of instances to allow.
     */
    public void init(int maxInstances);

    public void registerAsLifecycleController(LifeCycleService lcs);

    /**
     * It is asked before each new instance; false means none is made.
     */
    public boolean canCreateInstance();
}
