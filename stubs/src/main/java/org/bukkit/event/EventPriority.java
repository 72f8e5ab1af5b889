package org.bukkit.event;

/** Stand-in for Bukkit's event priorities: only the one that plugins here use. */
public enum EventPriority {
    MONITOR
}
