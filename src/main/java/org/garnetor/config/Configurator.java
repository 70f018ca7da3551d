package org.garnetor.config;

import java.lang.reflect.Proxy;

import org.garnetor.wasp.Context;

/**
 * Gives the configuration of WASP. The static methods hand on to the implementation registered
 * as "org.garnetor.config.Configurator" ("wasp.configurator.class").
 */
public abstract class Configurator
{
    public static Configurable[] getTopEntries(String name)
    {
        return getConfigurator().getEntries(name);
    }

    /**
     * The node behind a config object that narrow gave.
     */
    public static Configurable getConfigurable(Object narrowedConfig)
    {
        // Proxy.getInvocationHandler throws IllegalArgumentException for an object that is not a
        // proxy, and the cast throws ClassCastException when its handler is no Configurable.
        return (Configurable)Proxy.getInvocationHandler(narrowedConfig);
    }

    /**
     * Fills the values c leaves unset from defaults, and returns c.
     */
    public static Configurable setDefaultsOnConfigurable(Configurable c, Configurable defaults)
    {
        return getConfigurator().setDefaults(c, defaults);
    }

    /**
     * The top-level entries of the given element name, in the order of the config files; never
     * null.
     */
    protected abstract Configurable[] getEntries(String name);

    protected abstract Configurable setDefaults(Configurable c, Configurable defaults);

    private static Configurator getConfigurator()
    {
        // Each call looks the implementation up again, and the first lookup may boot WASP; with
        // nothing registered under the name this returns null.
        return (Configurator)Context.getInstance("org.garnetor.config.Configurator");
    }
}
