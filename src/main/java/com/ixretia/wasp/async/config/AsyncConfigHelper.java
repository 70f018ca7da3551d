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
    private static final Category log = Category.getCategory("com.ixretia.wasp.async.config.AsyncConfigHelper");

    public static File getFile()
    {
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
        synchronized (conversationsById) {
            for (Iterator i = conversationsById.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Object[] set = ((Set)e.getValue()).toArray();
                for (int j = 0; j < set.length; j++) {
                    AsyncConversationImpl a = (AsyncConversationImpl)set[j];
                    if (!a.isPersistent() || a.isFinished()) {
                        continue;
                    }
                    String k = n++ + ".";
                    p.setProperty(k + "id", String.valueOf(e.getKey()));
                    p.setProperty(k + "correlationID", a.getCorrelationID());
                    put(p, k + "reversePath", a.getReversePath());
                    put(p, k + "asyncTransport", a.getAsyncTransport());
                    p.setProperty(k + "timeout", String.valueOf(a.getTimeout()));
                    p.setProperty(k + "invocationStartTime", String.valueOf(a.getInvocationStartTime()));
                }
            }
        }
        File file = getFile();
        if (n == 0) {
            file.delete();
            return;
        }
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
        for (int n = 0; p.getProperty(n + ".id") != null; n++) {
            String k = n + ".";
            AsyncConversationImpl a = new AsyncConversationImpl();
            a.setCorrelationID(p.getProperty(k + "correlationID"));
            a.setReversePath(p.getProperty(k + "reversePath"));
            a.setAsyncTransport(p.getProperty(k + "asyncTransport"));
            a.setTimeout(Long.parseLong(p.getProperty(k + "timeout")));
            a.setInvocationStartTime(Long.parseLong(p.getProperty(k + "invocationStartTime")));
            a.setPersistent();
            Set set = (Set)result.get(p.getProperty(k + "id"));
            if (set == null) {
                result.put(p.getProperty(k + "id"), set = new HashSet());
            }
            set.add(a);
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
