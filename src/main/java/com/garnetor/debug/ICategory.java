/*
 * Declares the logging calls Category forwards to: debug, info, warn and error, each taking an
 * Object, a String, or a String with a Throwable. It also declares assertLog, the logger name,
 * checks for whether debug and info are enabled, and a numeric debug level that can be read and
 * set.
 */
package com.garnetor.debug;

/**
 * The logger contract behind {@link Category}, implemented by CategoryFake and CategoryLog4J.
 */
public interface ICategory
{
    public void assertLog(boolean assertion, String msg);
    public void debug(Object message);
    public void debug(String message);
    public void debug(String message, Throwable t);
    public void error(Object message);
    public void error(String message);
    public void error(String message, Throwable t);
    public void info(Object message);
    public void info(String message);
    public void info(String message, Throwable t);
    public void warn(Object message);
    public void warn(String message);
    public void warn(String message, Throwable t);
    public String getName();
    public boolean isDebugEnabled();
    public boolean isInfoEnabled();
    public int getDebugLevel();
    public void setDebugLevel(int level);
}
