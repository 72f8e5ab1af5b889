package ac.grim.grimac.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import ac.grim.grimac.api.event.events.FlagEvent;
import ac.grim.grimac.api.plugin.GrimPlugin;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Grim, the anticheat (not served here): the GrimAC plugin, its API and its alert
 * manager in one. Its flags and punishments come from whoever drives it. Made without an API, it
 * is an older Grim, which only raises its server events.
 */
public final class GrimAC extends JavaPlugin {
    /** Whether GrimAPIProvider gives this Grim. */
    final boolean api;
    private final EventBus bus = new EventBus();
    private final Map<Player, GrimUser> users = new HashMap<>();
    private final Set<UUID> alerts = new HashSet<>();

    public GrimAC(boolean api) {
        this.api = api;
    }

    public EventBus getEventBus() {
        return bus;
    }

    public GrimPlugin getGrimPlugin(Object plugin) {
        return new GrimPlugin(plugin);
    }

    /** The user of an online player, made when first asked for. */
    public GrimUser getGrimUser(UUID id) {
        Player player = Bukkit.getPlayer(id);
        return player == null ? null : users.computeIfAbsent(player, GrimUser::new);
    }

    public GrimAC getAlertManager() {
        return this;
    }

    public String getGrimVersion() {
        return getDescription().getVersion();
    }

    public boolean hasAlertsEnabled(Player player) {
        return alerts.contains(player.getUniqueId());
    }

    public void toggleAlerts(Player player) {
        if (!alerts.remove(player.getUniqueId())) {
            alerts.add(player.getUniqueId());
        }
        getLogger().info("Alerts " + (hasAlertsEnabled(player) ? "on" : "off") + " for " + player.getName());
    }

    /** Flags the player: the check's violations go up, then Grim's listeners hear of it. */
    public void flag(Player player, String check, double violations, String verbose) {
        raise(player, check, violations, verbose, null);
    }

    /** Punishes the player for the check with the command. */
    public void punish(Player player, String check, String command) {
        raise(player, check, 0, "", command);
    }

    private void raise(Player player, String checkName, double violations, String verbose, String command) {
        GrimUser user = getGrimUser(player.getUniqueId());
        if (user == null) {
            return;
        }
        if (user.isExempt(checkName)) {
            getLogger().info("Dropped " + checkName + " for " + player.getName() + ", who is exempt");
            return;
        }
        Check check = user.check(checkName);
        check.setViolations(check.getViolations() + violations);
        boolean cancelled = false;
        for (Object handler : bus.get(command == null ? FlagEvent.class : CommandExecuteEvent.class).handlers()) {
            cancelled = command == null
                    ? ((FlagEvent.SupplierHandler) handler).handle(user, check, () -> verbose, cancelled)
                    : ((CommandExecuteEvent.SupplierHandler) handler).handle(user, check, () -> verbose, command,
                    cancelled);
        }
        Bukkit.getPluginManager().callEvent(command == null
                ? new ac.grim.grimac.api.events.FlagEvent(user, check, verbose)
                : new ac.grim.grimac.api.events.CommandExecuteEvent(user, check, verbose, command));
    }
}
