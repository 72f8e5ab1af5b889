package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Bukkit's set of permissions that a plugin gives a player. */
public final class PermissionAttachment {
    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    public Map<String, Boolean> getPermissions() {
        // The live map, where Bukkit returns a copy.
        return permissions;
    }
}
