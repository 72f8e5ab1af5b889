package ac.grim.grimac.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for Grim's view of one online player. */
public final class GrimUser {
    private final Player player;
    private final Map<String, Check> checks = new LinkedHashMap<>();
    private Set<String> permissions;

    GrimUser(Player player) {
        this.player = player;
        updatePermissions();
    }

    public String getName() {
        return player.getName();
    }

    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    public Collection<Check> getChecks() {
        return checks.values();
    }

    public String getBrand() {
        return player.brand;
    }

    public String getVersionName() {
        return player.version;
    }

    public int getTransactionPing() {
        return player.ping;
    }

    /** Reads the player's permissions again: exemptions follow what was read last. */
    public void updatePermissions() {
        permissions = player.getPermissions();
    }

    boolean isExempt(String check) {
        return permissions.contains("grim.exempt")
                || permissions.contains("grim.exempt." + check.toLowerCase(Locale.ROOT));
    }

    /** The check of that name, made on its first flag. */
    Check check(String name) {
        return checks.computeIfAbsent(name, Check::new);
    }
}
