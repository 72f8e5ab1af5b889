package org.bukkit.event;

/** Stand-in for Bukkit's mark of an object that listens to server events. */
public interface Listener {
}
