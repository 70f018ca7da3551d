/*
 * Starts and stops the runtime, with initImpl building and destroyImpl undoing the state held in
 * the modules list and the initial-reference registry. Creation, loading and initialisation are
 * three separate passes, so every module is registered by name before any module loads. A failure
 * in initImpl runs destroyImpl before rethrowing, and destroyImpl keeps going past a module that
 * fails to destroy. The three Class fields cache lookups made on first use through classForName.
 */
package com.ixretia.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.ClassHolderConfig;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;

/**
 * Boots WASP from its configuration: the configurator ("wasp.configurator.class") is registered
 * as "org.garnetor.config.Configurator", then every <code>module</code> entry (name, className)
 * is created and registered under its name, all are loaded with their entries in order, then
 * initialised. Destroy runs in reverse.
 */
public class WaspImpl extends Wasp
{
    private static final Category log = Category.getCategory("com.ixretia.wasp.WaspImpl");

    /**
     * Modules in entry order; configs in initImpl holds each module's entry at the same index,
     * which the load pass relies on.
     */
    private List modules = new ArrayList();

    protected void initImpl() throws WaspInternalException
    {
        try {
            // The class name comes from the wasp.configurator.class system property, or the XML
            // configurator when unset, and it is created as a Configurator through the WASP class
            // space.
            Object configurator = ClassSpaceHelper.getWaspClassSpace().createInstance(
                (configuratorClass == null ? (configuratorClass = classForName("org.garnetor.config.Configurator")) : configuratorClass),
                System.getProperty("wasp.configurator.class", "com.garnetor.config.xml.XMLConfigurator"));
            InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", configurator);

            Configurable[] entries = Configurator.getTopEntries("module");
            List configs = new ArrayList();
            for (int i = 0; i < entries.length; i++) {
                String name = entries[i].getName();
                // A skipped entry adds neither a module nor a config, so the two lists stay
                // aligned by index.
                if (!isBooted(name)) {
                    continue;
                }
                ClassHolderConfig config = (ClassHolderConfig)entries[i].narrow(classHolderConfigClass == null ? (classHolderConfigClass = classForName("com.garnetor.wasp.config.ClassHolderConfig")) : classHolderConfigClass);
                Module module = (Module)ClassSpaceHelper.getWaspClassSpace().createInstance(
                    (moduleClass == null ? (moduleClass = classForName("org.garnetor.wasp.Module")) : moduleClass),
                    config.getClassName());
                // A null instance becomes a WaspInternalException naming the class, which the
                // catch rethrows unwrapped after teardown.
                if (module == null) {
                    throw new WaspInternalException("Could not access module class " + config.getClassName());
                }
                InitialReferencesRegistrar.addInitialReference(name, module);
                modules.add(module);
                configs.add(entries[i]);
            }
            // The first load runs only after every module has been created and registered.
            for (int i = 0; i < modules.size(); i++) {
                ((Module)modules.get(i)).load((Configurable)configs.get(i));
            }
            for (int i = 0; i < modules.size(); i++) {
                ((Module)modules.get(i)).init();
            }
        } catch (Exception e) {
            // whatever was loaded so far is torn down again
            destroyImpl();
            if (e instanceof WaspInternalException) {
                throw (WaspInternalException)e;
            }
            // Any other exception is wrapped in a new WaspInternalException.
            throw new WaspInternalException(e);
        }
    }

    protected void destroyImpl()
    {
        for (int i = modules.size() - 1; i >= 0; i--) {
            try {
                ((Module)modules.get(i)).destroy();
            } catch (Exception e) {
                // A failing destroy is logged and the remaining modules are still destroyed.
                log.error("Error destroying module " + modules.get(i).getClass().getName(), e);
            }
        }
        modules.clear();
        InitialReferencesRegistrar.clear();
    }

    /**
     * Whether the module entry of this name is booted; all are.
     */
    protected boolean isBooted(String moduleName)
    {
        return true;
    }

    /**
     * Caches for the three classes that initImpl looks up by name; each stays null until first
     * use.
     */
    static Class configuratorClass;
    static Class classHolderConfigClass;
    static Class moduleClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // A missing class is reported as a NoClassDefFoundError carrying the lookup's message,
            // which is an unchecked Error rather than a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
