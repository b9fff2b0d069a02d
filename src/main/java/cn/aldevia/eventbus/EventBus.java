/*
 * Maps event type strings to ordered lists of listeners and hands each dispatched event to the
 * listeners registered under its type, in the order they were registered. Adding and removing
 * listeners change those lists in place, and dispatch reads the same lists directly.
 */
package cn.aldevia.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {
    protected final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public void addEventListener(String type, EventListener listener) {
        List<EventListener> list = null;
        if (listeners.containsKey(type)) {
            list = listeners.get(type);
        } else {
            list = new ArrayList<EventListener>();
            listeners.put(type, list);
        }
        // Because duplicates are skipped, a listener added twice under one type is still called
        // only once per dispatch.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
    	for(String type : listeners.keySet()) {
    		removeEventListener(type, listener);
    	}
    }

    public void removeEventListener(String type, EventListener listener) {
        if (listeners.containsKey(type)) {
            listeners.get(type).remove(listener);
        }
    }
    
    public void removeEventListeners() {
    	for(String type : listeners.keySet()) {
    		listeners.get(type).clear();
    		listeners.remove(type);
    	}
    }

    public void dispatchEvent(Event event) {
        String type = event.getType();
        // An event whose type has no registered list reaches no listener and is dropped.
        if (listeners.containsKey(type)) {
            List<EventListener> list = listeners.get(type);
            if (list != null && !list.isEmpty()) {
                for (EventListener listener : list) {
                    listener.performed(event);
                }
            }
        }
    }

}
