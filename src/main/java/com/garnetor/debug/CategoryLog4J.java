/*
 * Wraps a log4j Category behind ICategory and configures log4j from the system properties when the
 * class loads. initialize reads the config file name, base directory and numeric level from a
 * property map and passes them to init. init uses the file if it exists, as an absolute path or
 * under the base directory; when there is no usable base directory it tries classpath resources
 * instead; failing all of these it installs a single console appender on stderr. level2priority
 * maps the numeric levels 0 to 4 onto FATAL through DEBUG, both during setup and in getDebugLevel
 * and setDebugLevel. Instance methods forward directly to the wrapped category.
 */
package com.garnetor.debug;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

/**
 *  Class for debugging
 */
public class CategoryLog4J implements ICategory {

    /** default config file, relative to wasp.location */
    public static final String DEFAULT_CONFIG_LOCATION = "conf/log4j.config";

    static {
        // Runs once, at class load, so log4j is configured before any getCategory call; a later
        // explicit initialize configures it again.
        initialize(System.getProperties());
    }

    /**
     * Every logging call on this wrapper is forwarded to this category.
     */
    private org.apache.log4j.Category impl;


   /** fail safe default log layout */
    private final static String defaultLayout = "%p: %c{2} - %m\n";

    /**
     * Reads log4j.configuration, wasp.location and garnetor.debug.level; a missing config name
     * becomes conf/log4j.config.
     */
    public static void initialize(Map initParams) {
        String configFile = (String)initParams.get("log4j.configuration");
        if (configFile == null) configFile = DEFAULT_CONFIG_LOCATION;
        String location = (String)initParams.get("wasp.location");
        String txtLevel = (String)initParams.get("garnetor.debug.level");
        // level stays null when the property is absent or is not a decimal integer, so the
        // priority from the config file is left as it is.
        Integer level = null;
        if (txtLevel != null) {
            try {
                level = new Integer(txtLevel);
            } catch (NumberFormatException ex) {
                // unparsable level is ignored
            }
        }
        init(location, configFile, level);
    }

    /** Initialize the log4j logging environment if possible
      * 
      * @param configLocation the base directory against which a relative configFilePath is resolved
      * @param configFilePath the path where to find the log4j
      *  configuration file
      * @param level debug level to use, if not null overrides props values
      */
    public static void init(String configLocation, String configFilePath, Integer level) {
        // Any Throwable raised during lookup or configuration, including one from loadClass, is
        // printed and swallowed, which leaves log4j as it was before the call.
        try {
            File configFile = null;
            URL  configUrl = null;
            // A null path skips every lookup, so both targets stay null and the console fallback
            // runs.
            if (configFilePath != null) {
                File config = new File(configFilePath);
                // An absolute path is used as given; if that file is missing, configUrl stays
                // null, so the console fallback runs and the classpath is not searched.
                if (config.isAbsolute())
                    configFile = config;
                else { // we use the wasp.location property
                    File confBase = null;
                    // A null or empty location counts as having no base directory.
                    if (configLocation != null && configLocation.length()>0)
                        confBase = new File(configLocation);
                    // With an existing base such as "/opt/app", the path "conf/log4j.config"
                    // resolves to /opt/app/conf/log4j.config; if that file is missing, the console
                    // fallback runs rather than the classpath search.
                    if (confBase != null && confBase.exists()) {
                        configFile = new File(confBase, configFilePath);
                    } else {
                        // fall back to current classloader, using configFilePath as resource id
                        configUrl =
                              ((categoryLog4JClass == null)?
                                         (categoryLog4JClass = loadClass("com.garnetor.debug.CategoryLog4J"))
                                                           :categoryLog4JClass)
                                                      .getClassLoader().getResource(configFilePath);
                        // When the named resource is not on the classpath, the fixed resource name
                        // "log4j.config" is tried; the class reference used to reach the class
                        // loader is cached in categoryLog4JClass after the first lookup.
                        if (configUrl==null)
                            configUrl =
                                  ((categoryLog4JClass == null)?
                                             (categoryLog4JClass = loadClass("com.garnetor.debug.CategoryLog4J"))
                                                               :categoryLog4JClass)
                                                          .getClassLoader().getResource("log4j.config");

                    }
                }
            }
            // An existing file takes precedence over a classpath URL and is passed to log4j by its
            // canonical path.
            if (configFile!=null && configFile.exists()) {
                org.apache.log4j.PropertyConfigurator.configure(configFile.getCanonicalPath());
                // The level is applied after configuration, so a level given in the properties
                // overrides the root priority from the config file.
                if (level != null) {
                    org.apache.log4j.Category.getRoot().setPriority(level2priority(level));
                }
            } else if (configUrl!=null) {
                org.apache.log4j.PropertyConfigurator.configure(configUrl);
                if (level != null) {
                    org.apache.log4j.Category.getRoot().setPriority(level2priority(level));
                }
            } else {
                // unable to locate logging properties, use a console appender
                org.apache.log4j.Layout layout =
                                 new org.apache.log4j.PatternLayout(defaultLayout);
                // Used only when neither a file nor a resource was found.
                org.apache.log4j.Appender appender =
                                 new org.apache.log4j.ConsoleAppender(layout, "System.err");
                // resetConfiguration removes the appenders configured earlier, so the root ends up
                // with this single stderr appender using the pattern "%p: %c{2} - %m\n".
                org.apache.log4j.BasicConfigurator.resetConfiguration();
                org.apache.log4j.BasicConfigurator.configure(appender);
                // Here a null level still reaches level2priority and becomes FATAL, so with no
                // config found and no level given, only fatal messages appear.
                org.apache.log4j.Category.getRoot().setPriority(level2priority(level));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * null and 0 both give FATAL; 1 to 4 give ERROR, WARN, INFO and DEBUG; any other value,
     * negative or above 4, gives DEBUG.
     */
    private static org.apache.log4j.Priority level2priority(Integer level) {
        int l = 0;
        if (level != null) l = level.intValue();
        switch (l) {
            case 0:
                return org.apache.log4j.Priority.FATAL;
            case 1:
                return org.apache.log4j.Priority.ERROR;
            case 2:
                return org.apache.log4j.Priority.WARN;
            case 3:
                return org.apache.log4j.Priority.INFO;
            case 4:
                return org.apache.log4j.Priority.DEBUG;
            default:
                return org.apache.log4j.Priority.DEBUG;
        }
    }
    /**
     * Private, so wrappers are created only through getCategory.
     */
    private CategoryLog4J(org.apache.log4j.Category impl) {
        this.impl = impl;
    }
    /**
     * log4j returns the same category for the same name, so separate wrappers for one name share
     * their priority and appenders.
     */
    public static ICategory getCategory(String name) {
        org.apache.log4j.Category c = org.apache.log4j.Category.getInstance(name);
        if (c != null)
            return new CategoryLog4J(c);
        else return null;
    }
    // delegation to the log4j category
    public synchronized void addAppender(org.apache.log4j.Appender newAppender) {
        // These synchronized methods lock the wrapper, not the wrapped log4j category.
        impl.addAppender(newAppender);
    }
    public void assertLog(boolean assertion, String msg) {
        // A failed assertion is logged at error level; a passing one logs nothing.
        if (!assertion) impl.error(msg);
    }
    public void callAppenders(org.apache.log4j.spi.LoggingEvent event) {
        impl.callAppenders(event);
    }
    public void debug(Object message) {
        impl.debug(message);
    }
    public void debug(String message) {
        impl.debug(message);
    }
    public void debug(String message, Throwable t) {
        impl.debug(message, t);
    }
    public void error(Object message) {
        impl.error(message);
    }
    public void error(String message) {
        impl.error(message);
    }
    public void error(String message, Throwable t) {
        impl.error(message, t);
    }
    public Enumeration getAllAppenders() {
        return impl.getAllAppenders();
    }
    public org.apache.log4j.Appender getAppender(String name) {
        return impl.getAppender(name);
    }
    public org.apache.log4j.Priority getChainedPriority() {
        return impl.getChainedPriority();
    }
    /**
     * Static, so it lists log4j's categories rather than anything tied to this wrapper.
     */
    public static Enumeration getCurrentCategories() {
        return org.apache.log4j.Category.getCurrentCategories();
    }
    public final String getName() {
        return impl.getName();
    }
    public final org.apache.log4j.Priority getPriority() {
        return impl.getPriority();
    }
    public void info(Object message) {
        impl.info(message);
    }
    public void info(String message) {
        impl.info(message);
    }
    public void info(String message, Throwable t) {
        impl.info(message, t);
    }
    public boolean isDebugEnabled() {
        return impl.isDebugEnabled();
    }
    public boolean isEnabledFor(org.apache.log4j.Priority priority) {
        return impl.isEnabledFor(priority);
    }
    public boolean isInfoEnabled() {
        return impl.isInfoEnabled();
    }
    public void l7dlog(org.apache.log4j.Priority priority, String key, Throwable t) {
        impl.l7dlog(priority, key, t);
    }
    public void l7dlog(org.apache.log4j.Priority priority, String key, Object[] params, Throwable t) {
        impl.l7dlog(priority, key, params, t);
    }
    public void log(org.apache.log4j.Priority priority, String message, Throwable t) {
        impl.log(priority, message, t);
    }
    public void log(org.apache.log4j.Priority priority, String message) {
        impl.log(priority, message);
    }
    public void log(String callerFQCN, org.apache.log4j.Priority priority, String message, Throwable t) {
        impl.log(callerFQCN, priority, message, t);
    }
    public synchronized void removeAppender(org.apache.log4j.Appender appender) {
        impl.removeAppender(appender);
    }
    public synchronized void removeAppender(String name) {
        impl.removeAppender(name);
    }
    public synchronized void removeAllAppenders() {
        impl.removeAllAppenders();
    }
    public void setAdditivity(boolean additive) {
        impl.setAdditivity(additive);
    }
    public void setPriority(org.apache.log4j.Priority priority) {
        impl.setPriority(priority);
    }
    public void setResourceBundle(ResourceBundle bundle) {
        impl.setResourceBundle(bundle);
    }
    public void warn(Object message) {
        impl.warn(message);
    }
    public void warn(String message) {
        impl.warn(message);
    }
    public void warn(String message, Throwable t) {
        impl.warn(message, t);
    }

    public int getDebugLevel() {
        // The priority in force, inherited when the category has none of its own, on the 0 to 4
        // scale that setDebugLevel accepts.
        int priority = getChainedPriority().toInt();
        // The loop tries levels 0 to 3 and returns the first whose priority the effective one
        // reaches; an effective WARN fails against FATAL and ERROR and matches at 2, and anything
        // below INFO falls through to 4.
        for (int level = 0; level < 4; level++)
            if (priority >= level2priority(new Integer(level)).toInt()) return level;
        return 4;
    }
    public void setDebugLevel(int level) {
        // Out-of-range values map to DEBUG, so after setDebugLevel(9) getDebugLevel returns 4.
        setPriority(level2priority(new Integer(level)));
    }

    // cached class reference
    static Class categoryLog4JClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, which the catch of Throwable
     * in init prints.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
