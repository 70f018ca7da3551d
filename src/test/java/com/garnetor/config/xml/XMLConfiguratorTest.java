/*
 * Tests XMLConfigurator against config files written to a fresh temporary directory. The directory
 * holds a defaults file at conf/clientconf.xml, pointed to by wasp.location, and an include file
 * listed in wasp.config.include. Each test builds its configurator through configurator(), and
 * tearDown clears both system properties so one test's location does not leak into the next.
 */
package com.garnetor.config.xml;

import static org.junit.Assert.*;

import com.garnetor.wasp.server.config.ConnectorConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.junit.After;
import org.junit.Test;

public class XMLConfiguratorTest
{
    private static void write(File file, String body) throws Exception
    {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        // Each body is wrapped in a config root element.
        w.write("<config>" + body + "</config>");
        w.close();
    }

    private XMLConfigurator configurator(String defaults, String include) throws Exception
    {
        // The temporary file only reserves a unique name; it is deleted so the path can become a
        // directory when write creates the parents.
        File dir = File.createTempFile("wasp", "loc");
        dir.delete();
        write(new File(dir, "conf/clientconf.xml"), defaults);
        write(new File(dir, "extra/server.xml"), include);
        System.setProperty("wasp.location", dir.getAbsolutePath());
        // The include list has spaces and a trailing comma, so the include must still be read
        // despite them.
        System.setProperty("wasp.config.include", " extra/server.xml, ");
        return new XMLConfigurator();
    }

    @After
    public void tearDown()
    {
        System.clearProperty("wasp.location");
        System.clearProperty("wasp.config.include");
    }

    @Test
    public void defaultLocationAndIncludesGiveTheEntriesInOrder() throws Exception
    {
        // The first module gives its port as an attribute, the included one as a child element;
        // both forms must be read.
        XMLConfigurator c = configurator("<module name='a' port='1'/><transport name='t'/>",
                                         "<module name='b'><port>2</port></module>");
        // Entries from the defaults file come before those from the include.
        Configurable[] modules = c.getEntries("module");
        assertEquals(2, modules.length);
        assertEquals("a", modules[0].getName());
        assertEquals(2, ((ConnectorConfig)modules[1].narrow(ConnectorConfig.class)).getPort());
        // The reference location tells which file an entry came from.
        assertTrue(modules[1].getReferenceLocation().endsWith("extra/server.xml"));
        // An entry name that appears nowhere gives an empty array, not null.
        assertEquals(0, c.getEntries("encoding").length);
        try {
            ((ConnectorConfig)c.getEntries("transport")[0].narrow(ConnectorConfig.class)).getPort();
            fail("a missing int must not read as a value");
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void vetoedChangeKeepsTheOldValue() throws Exception
    {
        Configurable module = configurator("<module name='a'><port>1</port></module>", "").getEntries("module")[0];
        final List changes = new ArrayList();
        module.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                changes.add(e.getNewValue());
            }
        });
        module.addVetoableChangeListener(new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
                if (((Integer)e.getNewValue()).intValue() > 100) {
                    throw new PropertyVetoException("too high", e);
                }
            }
        });
        ConnectorConfig config = (ConnectorConfig)module.narrow(ConnectorConfig.class);
        // A port of 7 passes the veto (at most 100) and fires one change event.
        config.setPort(7);
        try {
            // A port of 700 is vetoed, and the veto reaches the caller wrapped in
            // RuntimeWrappedException.
            config.setPort(700);
            fail("the veto must reach the caller");
        } catch (RuntimeWrappedException e) {
            assertTrue(e.getRootException() instanceof PropertyVetoException);
        }
        // The vetoed value was neither stored nor reported to the change listener.
        assertEquals(7, config.getPort());
        assertEquals(1, changes.size());
        assertEquals(Integer.valueOf(7), changes.get(0));
    }

    @Test
    public void defaultsFillOnlyUnsetValues() throws Exception
    {
        XMLConfigurator c = configurator("<transport name='a' scheme='http' port='1'/>"
                                         + "<transport name='b' scheme='http' port='2' timeout='30'><proxy host='p'/></transport>", "");
        Configurable[] transports = c.getEntries("transport");
        // setDefaults fills its first argument from the second and returns that first argument.
        assertSame(transports[0], c.setDefaults(transports[0], transports[1]));
        XMLConfigurator.ConfigNode filled = (XMLConfigurator.ConfigNode)transports[0];
        assertEquals("a", filled.getName());
        // Port is set on a, so it keeps "1"; timeout and the proxy child are missing on a and are
        // copied from b.
        assertEquals("1", filled.value("port"));
        assertEquals("30", filled.value("timeout"));
        assertNotNull(XMLConfigurator.child(filled.element, "proxy"));
    }
}
