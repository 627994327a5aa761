// Stand-in for the Paper server: hands each event to the handlers of its type, by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method) {
        int priority() { return method.getAnnotation(EventHandler.class).priority().ordinal(); }
    }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Ignores the plugin and skips non-public handlers; Paper checks the plugin is enabled and
     * also finds private ones.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(listener, method));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /**
     * Unlike Paper, ignoreCancelled is never honoured.
     */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
