package org.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * A part of WASP booted from a <code>module</code> entry of the configuration: it is created,
 * registered under the entry's name, loaded with its config, then initialised; destroy is
 * called at shutdown, in reverse order.
 */
public interface Module
{
    public void load(Configurable c);

    public void init() throws WaspInternalException;

    /**
     * Destroyed in reverse order, so a module can still use those booted before it.
     */
    public void destroy();
}
