/*
 * Process-wide singleton, created lazily by the synchronized getInstance. The listener map is
 * guarded by the bus's own monitor. fireEvent snapshots a list under that lock and then calls
 * listeners outside it, checking each one again just before its call. postEvent only schedules a
 * fireEvent on a main-looper Handler, so the listener lookup happens at delivery time.
 */
package com.ixtenix.talkingfriends.event;

import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide event bus. Listeners register per event id. {@link #fireEvent} delivers at once on the caller's
 * thread; {@link #postEvent} delivers later on the main thread. A listener removed before its turn (also
 * during a dispatch, or between a post and its delivery) hears nothing.
 */
public class EventBus {
    private static final String TAG = EventBus.class.getName();

    private static EventBus instance;

    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    private Handler mainHandler;

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventId, list);
        }
        // Registering the same listener twice for one id is ignored (contains uses equals), so it
        // hears each event once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            return;
        }
        list.remove(listener);
        // Empty lists are dropped, so fireEvent finds no list for that id and only logs.
        if (list.isEmpty()) {
            listeners.remove(eventId);
        }
    }

    private synchronized boolean isListening(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        return list != null && list.contains(listener);
    }

    public void fireEvent(int eventId) {
        fireEvent(eventId, null);
    }

    public void fireEvent(int eventId, Object data) {
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> list = listeners.get(eventId);
            if (list == null) {
                Logger.verbose(TAG, "No listeners for event %s", eventId);
                return;
            }
            // Listeners run outside the lock, so they can add or remove listeners without a
            // ConcurrentModificationException. A listener added during a dispatch misses the event
            // in progress.
            copy = new ArrayList<EventListener>(list);
        }
        for (EventListener listener : copy) {
            // A listener before this one may have removed it
            if (isListening(eventId, listener)) {
                listener.onEvent(eventId, data);
            }
        }
    }

    public void postEvent(int eventId) {
        postEvent(eventId, null);
    }

    public void postEvent(final int eventId, final Object data) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The data is captured when posted, but the listeners are looked up at run time,
                // so a listener added between the post and its delivery hears it.
                fireEvent(eventId, data);
            }
        });
    }

    private synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            // The handler is made on first use and is bound to the main looper whatever thread
            // posts.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
