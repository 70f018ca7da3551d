package org.garnetor.wasp.server.adaptor;

/**
 * The public view of a limit on the number of instances of a service.
 */
public interface InstanceCountLimitor
{
    /**
     * Sets the largest number of instances allowed; getMaxInstances returns it.
     */
    public void setMaxInstances(int max);

    /**
     * @return the limit, or -1 for unlimited
     */
    public int getMaxInstances();

    /**
     * The number of instances there are now, counted against the limit.
     */
    public int getCurrentInstances();
}
