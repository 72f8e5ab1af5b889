package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** Stand-in for a player online on the Bukkit server. */
public final class Player {
    private final String name;
    private final UUID id;
    /** What the player's client joined with. */
    public final String brand, version;
    public final int ping;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    public Player(String name, String brand, String version, int ping) {
        this.name = name;
        // as an offline-mode server derives it
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.brand = brand;
        this.version = version;
        this.ping = ping;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    /** Permissions that a plugin gives, removed once the ticks have passed. */
    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        // No check that the plugin is enabled here, unlike Bukkit, which throws for a disabled
        // one.
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        Bukkit.getScheduler().runTaskLater(plugin, () -> attachments.remove(attachment), ticks);
        return attachment;
    }

    /** The permissions that the player holds now. */
    public Set<String> getPermissions() {
        Set<String> held = new HashSet<>();
        attachments.forEach(each -> each.getPermissions().forEach((permission, value) -> {
            if (value) {
                held.add(permission);
            }
        }));
        return held;
    }
}
