package ac.grim.grimac.api.event;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import ac.grim.grimac.api.event.events.FlagEvent;
import ac.grim.grimac.api.plugin.GrimPlugin;

/** Stand-in for Grim's event bus: a channel for each event class, its handlers kept by plugin. */
public final class EventBus {
    private final Map<Class<?>, Channel> channels = new HashMap<>();

    public Channel get(Class<?> event) {
        return channels.computeIfAbsent(event, each -> new Channel());
    }

    public void unregisterAllListeners(GrimPlugin plugin) {
        channels.values().forEach(channel -> channel.handlers.values().removeIf(plugin::equals));
    }

    /** One event's channel. */
    public static final class Channel {
        private final Map<Object, GrimPlugin> handlers = new LinkedHashMap<>();

        public void onFlagSupplier(GrimPlugin plugin, FlagEvent.SupplierHandler handler) {
            handlers.put(handler, plugin);
        }

        public void onCommandExecuteSupplier(GrimPlugin plugin, CommandExecuteEvent.SupplierHandler handler) {
            handlers.put(handler, plugin);
        }

        /** The handlers, in the order they were added. */
        public List<Object> handlers() {
            return List.copyOf(handlers.keySet());
        }
    }
}
