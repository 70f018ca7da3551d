/*
 * Writes leveled log messages straight to standard error, each prefixed with its severity and the
 * category name, as an ICategory that needs no logging library. Instances come only from the
 * static getCategory factories. The level is set at construction from an explicit value, else from
 * Category.getDebugLevel(), else 2, and setDebugLevel can change it later. A message prints only
 * when the level reaches its threshold: error at 1, warn at 2, info at 3 and debug at 4. Variants
 * that take a Throwable print the message first, then the exception's message and stack trace.
 */
package com.garnetor.debug;

import java.util.Map;

/**
 *  Debugging class. Writes messages to stderr
 */
class CategoryFake implements ICategory {
    private String name;
    /**
     * Level 0 silences everything, since the lowest threshold is 1; any value above 4 behaves like
     * 4.
     */
    private int    level;

    private CategoryFake(String name, Integer level) {
        this.name = name;
        // A null level falls back to 2, so errors and warnings print but info and debug do not.
        if (level != null)
            this.level = level.intValue();
        else this.level = 2;
    }
    private CategoryFake(String name) {
        this.name = name;
        // A null shared default also gives 2.
        if (Category.getDebugLevel() != null)
            this.level = Category.getDebugLevel().intValue();
        else this.level = 2;
    }

    /**
     * Accepts and ignores the properties, so this implementation needs no setup before
     * getCategory.
     */
    public static void initialize(Map props) {
    }

    public static ICategory getCategory(String name, Integer level) {
        return new CategoryFake(name, level);
    }
    public static ICategory getCategory(String name) {
        return new CategoryFake(name);
    }

    public void assertLog(boolean assertion, String msg) {
        if (!assertion) error(msg);
    }
    /**
     * The Object overloads call toString, so a null message throws NullPointerException even when
     * the level would suppress it.
     */
    public void debug(Object message) {
        debug(message.toString());
    }
    public void debug(String message) {
        if (level >= 4)
            System.err.println("DEBUG: "+name+" - "+message);
    }
    public void debug(String message, Throwable t) {
        if (level >= 4) {
            debug(message);
            printThrowable(t);
        }
    }
    public void error(Object message) {
        error(message.toString());
    }
    public void error(String message) {
        if (level >= 1)
            System.err.println("ERROR: "+name+" - "+message);
    }
    public void error(String message, Throwable t) {
        if (level >= 1) {
            error(message);
            printThrowable(t);
        }
    }
    public final String getName() {
        return name;
    }
    public void info(Object message) {
        info(message.toString());
    }
    public void info(String message) {
        if (level >= 3)
            System.err.println("INFO: "+name+" - "+message);
    }
    public void info(String message, Throwable t) {
        if (level >= 3) {
            info(message);
            printThrowable(t);
        }
    }
    public boolean isDebugEnabled() {
        return level >= 4;
    }
    public boolean isInfoEnabled() {
        return level >= 3;
    }
    public void warn(Object message) {
        warn(message.toString());
    }
    public void warn(String message) {
        if (level >= 2)
            System.err.println("WARNING: "+name+" - "+message);
    }
    public void warn(String message, Throwable t) {
        if (level >= 2) {
            warn(message);
            printThrowable(t);
        }
    }
    /**
     * The exception's message, or "no message" when it has none, goes after " EXCEPTION: ";
     * printStackTrace then writes the trace to standard error as well.
     */
    private void printThrowable(Throwable t) {
        System.err.print(" EXCEPTION: ");
        String m = t.getMessage();
        if (m == null)
            System.err.println("no message");
        else System.err.println(m);
        t.printStackTrace();
    }
    public int getDebugLevel() { return level; }
    public void setDebugLevel(int level) { this.level = level; }
}
