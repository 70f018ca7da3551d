package org.ixretia.wasp.webservice;

/**
 * A service told when it is published (init) and unpublished (destroy).
 */
public interface Initializable
{
    /**
     * Called on publish with the instance that holds the published object.
     */
    public void init(ServiceInstance instance);

    public void destroy();
}
