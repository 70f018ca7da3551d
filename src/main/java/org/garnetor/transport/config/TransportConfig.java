package org.garnetor.transport.config;

/**
 * A top-level <code>transport</code> config entry. The repository listens to changes of each of
 * these properties.
 */
public interface TransportConfig
{
    /** <code>required</code> : Unique name of the transport */
    public String getName();
    /**
     * These setters change the live config node, whose change listeners include the repository.
     */
    public void setName(String name);

    /** <code>required</code> : URI scheme the transport serves, e.g. http */
    public String getScheme();
    /**
     * URI lower-cases the schemes it parses, and Endpoint looks transports up by that lower-cased
     * scheme.
     */
    public void setScheme(String scheme);

    /** <code>optional</code> : Load at registration and start with the runtime */
    public boolean getPreload();
    public void setPreload(boolean preload);

    /** <code>optional</code> : Gives the defaults of servers added later for the scheme */
    public boolean getDefaultServer();
    public void setDefaultServer(boolean defaultServer);

    /** <code>optional</code> : Class space (directory or jar) the class is loaded from */
    public String getClassSpaceName();
    public void setClassSpaceName(String classSpaceName);

    /** <code>required</code> : Class implementing org.garnetor.transport.Transport */
    public String getClassName();
    /**
     * The class is created by name, so it needs a constructor the repository can call without
     * arguments.
     */
    public void setClassName(String className);
}
