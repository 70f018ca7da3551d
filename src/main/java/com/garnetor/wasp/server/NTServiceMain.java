/*
 * Entry point for running WASP as a service, with start and stop commands. start reuses Main.start
 * and then registers a shutdown hook; stop destroys the runtime directly through Wasp rather than
 * through a connector. Argument handling matches Main: exactly one argument, compared ignoring
 * case, and usage is printed otherwise.
 */
package com.garnetor.wasp.server;

import org.ixretia.wasp.Wasp;

/**
 * <ul>
 *   <li> start - starts WASP by calling Wasp.init()
 *   <li> stop - stops WASP using destroy
 * </ul>
 */
public class NTServiceMain
{
    /**
     * Starts WASP, then registers a shutdown hook that ends the JVM with status 0 (halt, since
     * System.exit inside a shutdown hook blocks for ever).
     */
    public static void start()
    {
        // An init failure propagates from here as RuntimeWrappedException, and the hook is then
        // not registered.
        Main.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // halt ends the process at once with status 0, without waiting for other shutdown
                // hooks that are still running.
                Runtime.getRuntime().halt(0);
            }
        });
    }

    public static void stop()
    {
        // Unlike Main.stop, no connector or system property is involved.
        Wasp.destroy();
    }

    public static void help()
    {
        // The usage text differs from Main's in naming log4j as the default logger.
        System.out.println("Usage: java " + ((nTServiceMainClass == null ? (nTServiceMainClass = classForName("com.garnetor.wasp.server.NTServiceMain")) : nTServiceMainClass).getName()) + " (start | stop)");
        System.out.println("");
        System.out.println("  properties ...");
        System.out.println("    wasp.location - installed location");
        System.out.println("    wasp.config.location - path to configuration file");
        System.out.println("        (conf/clientconf.xml)");
        System.out.println("    wasp.config.include - list of additional configs to include,");
        System.out.println("        delimited by commas");
        System.out.println("    wasp.configurator.class - what org.garnetor.config.Configurator");
        System.out.println("        implementation is used (com.garnetor.config.xml.XMLConfigurator)");
        System.out.println("    garnetor.debug.level - determines the number of logging messages");
        System.out.println("        (3 - infos, 2 - warnings, 1 - errors)");
        System.out.println("    garnetor.debug.logger - specifies logging system, e.g. 'log4j'");
        System.out.println("        (by default 'log4j' is used as logging system");
        System.out.println("         if you do not want to use 'log4j' set this property to 'waspLogger')");
        System.out.println("    log4j.configuration - specifies configuration file for log4j (e.g. 'conf/log4j.config')");
        System.out.println("    wasp.impl.class - determines the implementation of");
        System.out.println("        org.ixretia.wasp.Wasp (com.ixretia.wasp.WaspImpl)");
        System.out.println("    wasp.impl.classpath - classpath of WASP implementation");
        System.out.println("    wasp.shutdownhook - if true WASP should be automatically destroyed");
        System.out.println("        just before JVM is destroyed,");
        System.out.println("        false - if client wants to manage shutdown process.");
    }

    public static void main(String[] args)
    {
        // Example: "start" or "Start" runs start; an empty argument list prints help.
        if (args.length != 1)
        {
            help();
        }
        else if (args[0].equalsIgnoreCase("start"))
        {
            start();
        }
        else if (args[0].equalsIgnoreCase("stop"))
        {
            stop();
        }
        else
        {
            help();
        }
    }
    
    static Class nTServiceMainClass;
    
    /**
     * Resolves the class named in the usage line and caches it in nTServiceMainClass; a missing
     * class becomes NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
