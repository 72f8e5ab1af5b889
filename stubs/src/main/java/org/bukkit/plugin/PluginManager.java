package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the server's plugin manager: plugins by name, and the executors of server events. */
public final class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registered = new ArrayList<>();

    private record Registration(Class<? extends Event> event, Listener listener, EventExecutor executor,
                                Plugin plugin) {}

    /** Loads the plugin that the plugin.yml on the class path names, as the server does. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        try (InputStream yml = PluginManager.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(yml);
            return addPlugin((JavaPlugin) Class.forName(description.getMain()).getConstructor().newInstance(),
                    description);
        }
    }

    /** Holds a plugin under the name that its description gives. */
    public JavaPlugin addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(description);
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Disables a plugin and drops its event registrations. */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        // Unlike Bukkit, the plugin's scheduled tasks stay.
        registered.removeIf(each -> each.plugin == plugin);
    }

    /** Disables every plugin, the last loaded first, and forgets them. */
    public void clearPlugins() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        plugins.clear();
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Priority and ignoreCancelled are dropped, where Bukkit orders executors by priority and
        // can skip cancelled events.
        registered.add(new Registration(event, listener, executor, plugin));
    }

    /** Hands an event to every executor registered for its class. */
    public void callEvent(Event event) {
        for (Registration each : List.copyOf(registered)) {
            if (each.event == event.getClass()) {
                each.executor.execute(each.listener, event);
            }
        }
    }
}
