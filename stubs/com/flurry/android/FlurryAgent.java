/*
 * A stand-in for the analytics vendor's agent, which no registry serves. It sends nothing: it
 * keeps, in memory, the events and sessions the app reports, and tests read them back.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {
    private static final List<String> events = new ArrayList<>();
    private static final Map<String, Map<String, String>> parameters = new HashMap<>();
    private static final Set<String> timedEvents = new LinkedHashSet<>();
    private static int sessions;

    private FlurryAgent() {
    }

    public static void logEvent(String name, boolean timed) {
        logEvent(name, null, timed);
    }

    /**
     * Records the event and a copy of its parameters; a timed event stays open until
     * endTimedEvent.
     */
    public static synchronized void logEvent(String name, Map<String, String> params, boolean timed) {
        events.add(name);
        parameters.put(name, params == null ? null : new HashMap<>(params));
        if (timed)
            timedEvents.add(name);
    }

    public static synchronized void endTimedEvent(String name) {
        timedEvents.remove(name);
    }

    public static synchronized void onStartSession(Context context) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0)
            sessions--;
    }

    /** Names of the logged events, oldest first. */
    public static synchronized List<String> loggedEvents() {
        return new ArrayList<>(events);
    }

    /** Parameters the last event of this name was logged with; null when it had none. */
    public static synchronized Map<String, String> lastParameters(String name) {
        return parameters.get(name);
    }

    /** Timed events logged and not yet ended. */
    public static synchronized List<String> openTimedEvents() {
        return new ArrayList<>(timedEvents);
    }

    public static synchronized int openSessions() {
        return sessions;
    }
}
