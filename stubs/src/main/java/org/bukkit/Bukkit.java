package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server's Bukkit API (no server runs here): one server in this
 * process, with its plugin manager, its scheduler and the players online.
 */
public final class Bukkit {
    private static final PluginManager plugins = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final Map<UUID, Player> online = new LinkedHashMap<>();

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return plugins;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Player getPlayer(UUID id) {
        return online.get(id);
    }

    public static Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A player joins, with what the client joined with. */
    public static Player join(String name, String brand, String version, int ping) {
        Player player = new Player(name, brand, version, ping);
        online.put(player.getUniqueId(), player);
        return player;
    }

    public static void quit(Player player) {
        online.remove(player.getUniqueId());
    }

    /** Stops the server: its plugins are disabled and dropped, players and pending tasks too. */
    public static void shutdown() {
        // Unlike Bukkit, whose shutdown ends the server, this only empties it, so it can start
        // again.
        plugins.clearPlugins();
        online.clear();
        scheduler.cancelTasks();
    }
}
