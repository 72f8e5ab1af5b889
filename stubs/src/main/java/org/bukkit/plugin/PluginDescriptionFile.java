package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Stand-in for a plugin's description: the name, main class and version of its plugin.yml. */
public final class PluginDescriptionFile {
    private final Properties entries = new Properties();

    /** Reads a plugin.yml's "key: value" lines. */
    public PluginDescriptionFile(InputStream yml) throws IOException {
        // A missing name, main or version gives null, where Bukkit throws.
        entries.load(yml);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        entries.setProperty("name", name);
        entries.setProperty("version", version);
        entries.setProperty("main", main);
    }

    public String getName() {
        return entries.getProperty("name");
    }

    public String getVersion() {
        return entries.getProperty("version");
    }

    public String getMain() {
        return entries.getProperty("main");
    }
}
