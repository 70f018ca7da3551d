/*
 * Command-line entry point that starts or stops a WASP server. main accepts exactly one argument,
 * start or stop in any letter case, and prints usage for anything else. start initialises the
 * runtime in this JVM. stop switches the Wasp implementation class to ConnectorBoot through a
 * system property, then obtains a client connector and asks it to shut down.
 */
package com.garnetor.wasp.server;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;

/**
 * <ul>
 *   <li> start - starts WASP by calling Wasp.init()
 *   <li> stop - stops WASP using connector client class
 *               {@link com.garnetor.wasp.client.Connector}
 * </ul>
 */
public class Main
{
    public static void start()
    {
        try
        {
            Wasp.init();
        }
        catch (WaspInternalException exc)
        {
            // Wraps the checked init failure, so start declares no checked exception.
            throw new RuntimeWrappedException(exc);
        }
    }

    public static void stop()
    {
        // Set before Context.getInstance below so the lookup runs with this implementation class;
        // the class is resolved once and cached in connectorBootClass.
        System.setProperty("wasp.impl.class", (connectorBootClass == null ? (connectorBootClass = classForName("com.garnetor.wasp.ConnectorBoot")) : connectorBootClass).getName());

        try
        {
            com.garnetor.wasp.client.Connector connector = (com.garnetor.wasp.client.Connector)Context.getInstance("com.garnetor.wasp.client.Connector");
            connector.shutdown();
        }
        catch (RuntimeWrappedException exc)
        {
            System.err.println("ERROR: " + exc.getRootException().getClass().getName() + " - " +
                               exc.getRootException().getMessage());
            exc.getRootException().printStackTrace();
        }
        catch (Exception exc)
        {
            System.err.println("ERROR: " + exc.getClass().getName() + " - " +
                               exc.getMessage());
            exc.printStackTrace();
        }
    }

    public static void help()
    {
        // The usage line names the class resolved once and cached in mainClass.
        System.out.println("Usage: java " + ((mainClass == null ? (mainClass = classForName("com.garnetor.wasp.server.Main")) : mainClass).getName()) + " (start | stop)");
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
        System.out.println("        (by default 'waspLogger' is used as logging system");
        System.out.println("         if you want to use 'log4j' set this property to 'log4j')");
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
        // Example: no arguments or two arguments print help; "STOP" runs stop.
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

    static Class connectorBootClass;
    
    static Class mainClass;

    /**
     * Resolves a class by name for the cached class fields, turning a missing class into
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }        
}
