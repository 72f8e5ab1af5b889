package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's call of a listener for one server event. */
public interface EventExecutor {
    /**
     * Declares no EventException, unlike Bukkit.
     */
    void execute(Listener listener, Event event);
}
