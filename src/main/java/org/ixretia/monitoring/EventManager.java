/*
 * Maps event-type strings to lists of listeners and delivers each fired event to the listeners of
 * its type. Readers raise eventListenerReaders under the map's monitor and then read without
 * holding it. The add and remove methods hold the monitor and wait until that count is zero before
 * changing a list. Dispatch loops over a copied array, so handlers may change registrations.
 */
package org.ixretia.monitoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event manager. It allows fire, add and delete event listeners by event type.
 */

public class EventManager {
    /**
     * Raw map from event type to a List of EventListener; its monitor guards the reader count and
     * all changes to the lists.
     */
    private static Map eventListeners = new HashMap();

    /**
     * Number of threads inside a getListeners call; writers wait while it is above zero.
     */
    private static int eventListenerReaders = 0;

    public static void fireEvent(Event event) {
        processEvent(event);
    }

    private static void processEvent(Event event) {
        try {
            callEventListeners(event);
        } catch (Exception ex) {
            // The class is looked up once and cached, and its name becomes the log message.
            LogLog.error((eventManagerClass == null ? (eventManagerClass = classForName("org.ixretia.monitoring.EventManager")) : eventManagerClass).getName(), ex);
        }
    }

    private static void callEventListeners(Event event) {

        if (event.getType() == null)
            return;
        
        EventListener[] listeners = getListeners(event.getType());
        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; i++) {            
            EventListener item = listeners[i];
            // A handler that throws is logged, and the remaining listeners still get the event.
            try {
                item.handle(event);
            } catch (Exception e) {
                LogLog.error("Exception in LogEvent handler " + item.getClass().getName() + " occured.", e);
            }
        }
    }

    public static void addListener(String eventType, EventListener listener) {

        synchronized (eventListeners) {
            // writers wait until no reader is accessing the listener lists
            while (eventListenerReaders > 0) {
                try {
                    // Waiting releases the monitor so readers can finish; an exception from the
                    // wait is ignored and the count is checked again.
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }

            List listeners = (List) eventListeners.get(eventType);
            if (listeners == null) {
                listeners = new ArrayList();
                eventListeners.put(eventType, listeners);
            }
            // Listeners are compared by equals, so one listener is kept only once per type.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
        return;
    }

    public static EventListener[] getListeners(String eventType) {

        synchronized (eventListeners) {
            eventListenerReaders++;
        }

        try {
            List listeners = (List) eventListeners.get(eventType);
            EventListener[] result = null;
            
            // Null for a type that was never registered, but an empty array for one cleared by
            // removeListeners.
            if (listeners != null)
                result = (EventListener[]) (listeners.toArray(new EventListener[0]));
            
            return result;

        } finally {
            // Done in finally so that a failed copy still lowers the count and wakes waiting
            // writers.
            synchronized (eventListeners) {
                eventListenerReaders--;
                eventListeners.notifyAll();
            }
        }
    }   
    
    public static EventListener[] getListeners() {
        
        synchronized (eventListeners) {
            eventListenerReaders++;
        }
        
        try {
            List tmp = new ArrayList();
            Collection eventListenerLists = eventListeners.values();
            
            // Merges all lists and keeps first occurrences: with A holding x, y and B holding y,
            // z, visiting A first gives x, y, z. The order across types follows HashMap iteration.
            for (Iterator litr = eventListenerLists.iterator(); litr.hasNext();) {                
                List currentList = (List) litr.next();
                addUniqueListeners(currentList, tmp);                
            }
            
            EventListener[] result = null;
            
            // Null, not an empty array, when no listener is registered under any type.
            if (tmp.size() > 0)
                result = (EventListener[]) tmp.toArray(new EventListener[0]);
            
            return result;
        
        } finally {
            synchronized (eventListeners) {
                eventListenerReaders--;
                eventListeners.notifyAll();
            }    
        }
    }
    
    private static void addUniqueListeners(List sourceList, List unique) {   
        for (int i = 0; i < sourceList.size(); i++) {
            EventListener l = (EventListener) sourceList.get(i);
            if (!unique.contains(l))
                unique.add(l);
        }        
    }

    public static void removeListener(String eventType, EventListener listener) {

        synchronized (eventListeners) {
            while (eventListenerReaders > 0) {
                try {
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }

            List listeners = (List) eventListeners.get(eventType);
            if (listeners == null) return;
            for (int i = 0; i < listeners.size(); i++) {
                EventListener l = (EventListener) listeners.get(i);
                // Only the first equal entry is removed, which matches addListener's one-entry
                // rule.
                if (listener.equals(l)) {
                    listeners.remove(listener);
                    return;
                }
            }
        }
        return;
    }

    public static void removeListeners(String eventType) {
        synchronized (eventListeners) {
            while (eventListenerReaders > 0) {
                try {
                    eventListeners.wait();
                } catch (Exception e) {
                }
            }
            List listeners = (List) eventListeners.get(eventType);
            if (listeners == null) return;
            // The emptied list stays in the map, so the type remains known.
            listeners.clear();
        }
    }
    
    static Class eventManagerClass;
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with the same message.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
