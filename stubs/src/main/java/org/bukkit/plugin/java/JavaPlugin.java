package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's base class of a plugin: its description, logger and enabled state. */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private boolean enabled;

    /** Gives the plugin its description, as the server does when it loads it. */
    public final void init(PluginDescriptionFile description) {
        this.description = description;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Logger getLogger() {
        // A plain Logger, where Bukkit's prefixes each message with the plugin's name.
        return Logger.getLogger(description.getName());
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable when that changes its state. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
