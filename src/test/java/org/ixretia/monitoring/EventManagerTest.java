/*
 * Checks that EventManager hands each fired event only to the listeners registered under that
 * event's type, that an event with a null type reaches none of them, that a listener's exception
 * does not come back out of fireEvent, and that removeListener stops further delivery.
 * Registrations live in static state shared by the whole JVM, so every type this test uses is
 * cleared again in the finally block.
 */
package org.ixretia.monitoring;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventManagerTest
{
    /**
     * Records every event it is handed, in arrival order, and throws after recording one of type
     * "fail", so a listener failure can be produced on demand.
     */
    static class Recorder implements EventListener
    {
        List events = new ArrayList();

        public void handle(Event e) throws Exception
        {
            events.add(e);
            if ("fail".equals(e.getType())) {
                throw new Exception("listener failure");
            }
        }
    }

    static Event event(final String type)
    {
        return new Event() {
            public String getType() {
                return type;
            }
        };
    }

    @Test
    public void eventsReachOnlyTheListenersOfTheirType()
    {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        Recorder failing = new Recorder();
        EventManager.addListener("test.a", a);
        EventManager.addListener("test.b", b);
        EventManager.addListener("fail", failing);
        // Listener a is registered under two types, so it must end up holding exactly the "test.a"
        // event and the "fail" event, which is the count of 2 checked below.
        EventManager.addListener("fail", a);
        try {
            Event first = event("test.a");
            EventManager.fireEvent(first);
            EventManager.fireEvent(event(null));
            EventManager.fireEvent(event("fail"));
            // Two events, not three, show that the null-typed event went nowhere and that the
            // failing listener did not keep a from being called.
            assertEquals(2, a.events.size());
            assertSame(first, a.events.get(0));
            assertEquals(0, b.events.size());

            EventManager.removeListener("test.a", a);
            EventManager.fireEvent(event("test.a"));
            assertEquals(2, a.events.size());
        } finally {
            EventManager.removeListeners("test.a");
            EventManager.removeListeners("test.b");
            EventManager.removeListeners("fail");
        }
    }
}
