package com.ur.util.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

/**
 * Stand-in for the host program's event manager (not part of the bundle): one per injector, it
 * keeps the listeners registered for each listener type, so the host can fire its events on them.
 */
@Singleton
public class EventManager {
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public synchronized <T> void addStrongListener(Class<T> type, T listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    /**
     * @return the listeners registered for the type, in registration order
     */
    public synchronized <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object listener : listeners.getOrDefault(type, Collections.emptyList())) {
            result.add(type.cast(listener));
        }
        return result;
    }
}
