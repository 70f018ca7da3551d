/*
 * Saves unfinished persistent conversations to a properties file and rebuilds them from it.
 * serialize flattens the id-to-set map into numbered key groups such as "0.id", "0.timeout",
 * "1.id", and deserialize reads those groups back in index order, grouping them under their id
 * again. Both methods are synchronized on the class, so a write and a read never overlap.
 */
package com.ixretia.wasp.async.config;

import com.garnetor.debug.Category;
import com.ixretia.wasp.async.AsyncConversationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stores the persistent, unfinished asynchronous conversations to
 * "work/async-conversations.properties" under "wasp.location" and reads them back, keyed by
 * their id: per conversation its id, correlation id, reverse path, async transport, timeout and
 * invocation start time.
 */
public class AsyncConfigHelper
{
    /**
     * Read and write failures are logged here rather than thrown, so callers always get a return.
     */
    private static final Category log = Category.getCategory("com.ixretia.wasp.async.config.AsyncConfigHelper");

    public static File getFile()
    {
        // The location defaults to the current directory; with wasp.location=/opt/w the file is
        // /opt/w/work/async-conversations.properties.
        return new File(System.getProperty("wasp.location", "."), "work/async-conversations.properties");
    }

    /**
     * Writes the conversations of the map (id to a Set of AsyncConversationImpl); with none to
     * keep, the file is removed.
     */
    public static synchronized void serialize(Map conversationsById)
    {
        Properties p = new Properties();
        int n = 0;
        // Holding the map's lock keeps other code that synchronizes on it from changing the map
        // during iteration; each set is copied to an array before it is read.
        synchronized (conversationsById) {
            for (Iterator i = conversationsById.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Object[] conversations = ((Set)e.getValue()).toArray();
                for (int j = 0; j < conversations.length; j++) {
                    AsyncConversationImpl conversation = (AsyncConversationImpl)conversations[j];
                    if (!conversation.isPersistent() || conversation.isFinished()) {
                        continue;
                    }
                    // n counts across all ids, so the numbering has no gaps. For example, two
                    // conversations under id "a" and one under "b" take prefixes 0., 1. and 2.,
                    // and deserialize relies on this unbroken sequence.
                    String prefix = n++ + ".";
                    // The key is stored as its String form, so after deserialize every id key is a
                    // String, whatever type it had here.
                    p.setProperty(prefix + "id", String.valueOf(e.getKey()));
                    p.setProperty(prefix + "correlationID", conversation.getCorrelationID());
                    // put skips nulls because Properties, being a Hashtable, rejects null values.
                    put(p, prefix + "reversePath", conversation.getReversePath());
                    put(p, prefix + "asyncTransport", conversation.getAsyncTransport());
                    p.setProperty(prefix + "timeout", String.valueOf(conversation.getTimeout()));
                    p.setProperty(prefix + "invocationStartTime", String.valueOf(conversation.getInvocationStartTime()));
                }
            }
        }
        File file = getFile();
        // With nothing to keep the file is deleted, so the next deserialize returns an empty map;
        // the result of delete is ignored.
        if (n == 0) {
            file.delete();
            return;
        }
        // Creates the work directory on first use.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                p.store(out, "persistent asynchronous conversations");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            log.error("Cannot store asynchronous conversations to " + file, e);
        }
    }

    /**
     * The stored conversations as a new map of id to HashSet, empty when nothing is stored. They
     * are left UNSPECIFIED, so that resume() starts them.
     */
    public static synchronized Map deserialize()
    {
        Map result = new HashMap();
        File file = getFile();
        if (!file.exists()) {
            return result;
        }
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.error("Cannot read asynchronous conversations from " + file, e);
            return result;
        }
        // Reading stops at the first index without an id; if keys 0 and 2 exist but 1 does not,
        // only entry 0 is read.
        for (int n = 0; p.getProperty(n + ".id") != null; n++) {
            String prefix = n + ".";
            AsyncConversationImpl conversation = new AsyncConversationImpl();
            conversation.setCorrelationID(p.getProperty(prefix + "correlationID"));
            conversation.setReversePath(p.getProperty(prefix + "reversePath"));
            conversation.setAsyncTransport(p.getProperty(prefix + "asyncTransport"));
            // A missing or non-numeric timeout or start time makes parseLong throw a
            // NumberFormatException out of this method, since only IOException is caught.
            conversation.setTimeout(Long.parseLong(p.getProperty(prefix + "timeout")));
            conversation.setInvocationStartTime(Long.parseLong(p.getProperty(prefix + "invocationStartTime")));
            conversation.setPersistent();
            Set set = (Set)result.get(p.getProperty(prefix + "id"));
            if (set == null) {
                result.put(p.getProperty(prefix + "id"), set = new HashSet());
            }
            set.add(conversation);
        }
        return result;
    }

    private static void put(Properties p, String key, String value)
    {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
