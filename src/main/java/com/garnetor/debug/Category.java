package com.garnetor.debug;

/**
 * Logging facade. "garnetor.debug.logger" set to "log4j" hands the messages to log4j through
 * CategoryLog4J; anything else ('waspLogger', the default) writes them to stderr through
 * CategoryFake. "garnetor.debug.level" gives the level (1 errors, 2 warnings, 3 infos, 4 debug).
 */
public class Category
{
    private ICategory impl;

    /**
     * Every getCategory call builds a new wrapper over the implementation it gets.
     */
    private Category(ICategory impl)
    {
        this.impl = impl;
    }

    public static Category getCategory(String name)
    {
        // CategoryLog4J is loaded only here, since its static initialiser configures log4j.
        if ("log4j".equalsIgnoreCase(System.getProperty("garnetor.debug.logger")))
            return new Category(CategoryLog4J.getCategory(name));
        // Any other value, or none, uses the stderr logger.
        return new Category(CategoryFake.getCategory(name));
    }

    /**
     * The level "garnetor.debug.level" gives, or null when it is unset or not a number.
     */
    public static Integer getDebugLevel()
    {
        String level = System.getProperty("garnetor.debug.level");
        if (level == null)
            return null;
        try {
            // Surrounding spaces are allowed, so " 3 " gives 3. The number is not range-checked.
            return Integer.valueOf(level.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only these calls are forwarded; the other ICategory methods are not reachable through
     * Category.
     */
    public void debug(String message) { impl.debug(message); }
    public void error(Object message) { impl.error(message); }
    public void error(String message) { impl.error(message); }
    public void error(String message, Throwable t) { impl.error(message, t); }
    public void info(String message) { impl.info(message); }
    public void warn(Object message) { impl.warn(message); }
    public void warn(String message) { impl.warn(message); }
    public void warn(String message, Throwable t) { impl.warn(message, t); }
}
