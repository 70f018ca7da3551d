/*
 * Tests that Category sends error, warning, info and debug messages to a logger chosen by system
 * properties, and that it filters them by a level. Each test sets the properties and then calls
 * log. log sends one message at each of the four levels through a named category while System.err
 * is redirected into a byte buffer, and returns the captured text for the assertions. tearDown
 * clears all three properties after every test, so one test's logger choice or level does not
 * carry into the next test.
 */
package com.garnetor.debug;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class CategoryTest
{
    /**
     * The real stderr, saved so log can put it back after redirecting into buffer.
     */
    private PrintStream err = System.err;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private String log(String name)
    {
        // Autoflush is on so that each message reaches buffer as soon as it is printed. The
        // finally block restores the saved stream even if a logging call throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            Category cat = Category.getCategory(name);
            cat.error("an error");
            cat.warn("a warning");
            cat.info("an info");
            cat.debug("a debug");
        } finally {
            System.setErr(err);
        }
        return buffer.toString();
    }

    @After
    public void tearDown()
    {
        System.clearProperty("garnetor.debug.level");
        System.clearProperty("garnetor.debug.logger");
        System.clearProperty("log4j.configuration");
    }

    @Test
    public void defaultLoggerWritesToStderrAtTheConfiguredLevel()
    {
        // Level 3 lets error, warning and info through and drops debug, as the four assertions
        // below check.
        System.setProperty("garnetor.debug.level", "3");
        String text = log("test.fake");
        assertTrue(text.contains("ERROR: test.fake - an error"));
        assertTrue(text.contains("WARNING: test.fake - a warning"));
        assertTrue(text.contains("INFO: test.fake - an info"));
        assertFalse(text.contains("a debug"));
    }

    @Test
    public void unsetOrUnparsableLevelGivesWarnings()
    {
        // "high" does not parse as a level, so getDebugLevel returns null and the category falls
        // back to showing warnings but not info.
        System.setProperty("garnetor.debug.level", "high");
        assertNull(Category.getDebugLevel());
        String text = log("test.default");
        assertTrue(text.contains("a warning"));
        assertFalse(text.contains("an info"));
    }

    @Test
    public void log4jLoggerFollowsItsConfigFile() throws Exception
    {
        // The root category is set to INFO with a console appender on System.err, using the
        // pattern "L4J %p %c %m%n" that the assertions below match.
        File config = File.createTempFile("log4j", ".config");
        FileWriter w = new FileWriter(config);
        w.write("log4j.rootCategory=INFO, err\n"
                + "log4j.appender.err=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.err.Target=System.err\n"
                + "log4j.appender.err.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.err.layout.ConversionPattern=L4J %p %c %m%n\n");
        w.close();
        System.setProperty("garnetor.debug.logger", "log4j");
        System.setProperty("log4j.configuration", config.getAbsolutePath());
        // the console appender takes System.err when log4j is configured, on the first category
        String text = log("test.log4j");
        assertTrue(text.contains("L4J WARN test.log4j a warning"));
        assertTrue(text.contains("L4J INFO test.log4j an info"));
        assertFalse(text.contains("a debug"));
        // the level in force on the 0 to 4 scale, inherited from the root and then set
        ICategory cat = CategoryLog4J.getCategory("test.log4j");
        assertEquals(3, cat.getDebugLevel());
        cat.setDebugLevel(4);
        assertEquals(4, cat.getDebugLevel());
    }
}
