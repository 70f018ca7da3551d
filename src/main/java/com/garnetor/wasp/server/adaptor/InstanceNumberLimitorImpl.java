package com.garnetor.wasp.server.adaptor;

import org.garnetor.wasp.server.adaptor.InstanceCountLimitor;
import org.garnetor.webservice.server.LifeCycleController;
import org.garnetor.webservice.server.LifeCycleService;

/**
 * Allows to limit the number of service instances. Implements a service
 * lifecycle controller and it is automatically cascaded so that all lifecycle
 * controllers are notified about service registrations/deregistrations.
 */
public class InstanceNumberLimitorImpl implements InstanceNumberLimitor,
                InstanceCountLimitor, LifeCycleController {
    /**
     * Zero means no limit; setMaxInstances clamps negative values to zero, so the field is never
     * below zero.
     */
    private int maxInstances = 0;
    private LifeCycleController oldLCC = null;

    /* current number of instances */
    private int currentInstances = 0;

    public void init(int maxInstances) {
        setMaxInstances(maxInstances);
    }

    public void setMaxInstances(int max) {
        maxInstances = max;
        if (maxInstances < 0) {
            maxInstances = 0;
        }
    }

    public int getMaxInstances() {
        // The internal zero ("unlimited") is reported to callers as -1.
        if (maxInstances == 0) {
            return -1;
        } else {
            return maxInstances;
        }
    }

    public int getCurrentInstances() {
        return currentInstances;
    }

    public void registerAsLifecycleController(LifeCycleService lcs) {
        // Registration returns the controller that was previously in place; keeping it lets every
        // notification be passed along the chain.
        oldLCC = lcs.registerLifeCycleController(this);

        // any further operations on oldLCC will not change the originaly
        // intended service
        if (oldLCC != null && oldLCC.equals(this)) {
            // If registration hands back this same object, forwarding to it would call these
            // methods on itself again and never stop.
            oldLCC = null;
        }
    }

    public boolean canCreateInstance() {
        // With no limit set this is always true; otherwise, with a limit of 3, the answer is true
        // while the count is 0, 1 or 2.
        return (maxInstances == 0) || (currentInstances < maxInstances);
    }

    public void serviceRegistered(Object service) {
        // New instance is available, tell the next controller
        if (oldLCC != null) {
            oldLCC.serviceRegistered(service);
            // no feedback here
        }

        // The count is raised even if the next controller's call throws nothing back, since that
        // call gives no feedback.
        currentInstances += 1;
    }

    public long serviceToBeDeregistered(Object service) {
        long retval = 0;

        // ask the previous controller whether this is OK
        if (oldLCC != null) {
            retval = oldLCC.serviceToBeDeregistered(service);
        }

        if (retval <= 0) {
            // A positive value from the next controller stops the decrement, so the count only
            // falls when no controller is chained or it returns zero or less.
            currentInstances -= 1;
        }

        return (retval);
    }

}
