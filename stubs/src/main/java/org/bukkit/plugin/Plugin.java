package org.bukkit.plugin;

/** Stand-in for a Bukkit plugin, as other plugins see it. */
public interface Plugin {
    PluginDescriptionFile getDescription();
}
