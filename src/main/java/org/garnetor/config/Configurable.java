package org.garnetor.config;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

/**
 * A live node of the configuration. narrow gives typed access to it through a config
 * interface; its setters fire vetoable, then property change events.
 */
public interface Configurable
{
    /**
     * Configurator.getConfigurable expects the result to be a java.lang.reflect.Proxy whose
     * invocation handler is this node.
     */
    public Object narrow(Class configInterface);

    public String getName();

    /**
     * The URL of the config document this node came from.
     */
    public String getReferenceLocation();

    public void addVetoableChangeListener(VetoableChangeListener listener);

    public void removeVetoableChangeListener(VetoableChangeListener listener);

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);
}
