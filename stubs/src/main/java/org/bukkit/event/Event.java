package org.bukkit.event;

/** Stand-in for Bukkit's server event. */
public abstract class Event {
}
