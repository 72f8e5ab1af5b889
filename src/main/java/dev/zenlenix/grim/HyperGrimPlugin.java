package dev.zenlenix.grim;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * HyperGrim — lets ZenleNix scripts react to Grim anticheat alerts and punishments, read
 * Grim's view of a player, exempt players, reset violations and switch alerts.
 *
 * <p>HyperGrim does not compile against Grim's API: every call into Grim goes by reflection, so
 * the build needs no Grim jar and a missing piece of Grim's API only silences the feature that
 * needs it. Detections arrive through Grim's own event channels where they exist, otherwise
 * through Grim's server events.
 */
public final class HyperGrimPlugin extends JavaPlugin implements GrimSyntax.Grim, Listener {
    /** Grim's API package, named as text so no Grim class is compiled against. */
    private static final String API = "ac.grim.grimac.api.";

    /** Whether this ZenleNix installed the addon's syntax and events. */
    private boolean registered;

    /**
     * The last violation level seen per player, per check, used to decide which
     * {@code alert level} thresholds were just crossed. Keyed by player UUID.
     */
    private final Map<UUID, Map<String, Integer>> levels = new HashMap<>();

    // Grim's API, reached without ever compiling against it.
    private Object api;
    private Object bus;   // Grim's event bus, while the channels work
    private Object self;   // Grim's view of this plugin, which handlers are registered under
    /** Whether the "cannot reset" warning was already logged. */
    private boolean saidNoReset;

    /**
     * Finds Grim and registers the {@code HyperGrim} addon. Without Grim, or with a ZenleNix
     * too old for the addon, it logs why and disables itself.
     */
    @Override
    public void onEnable() {
        try {
            // Any failure to reach GrimAPIProvider leaves api null rather than aborting, so the
            // server-event path can still be tried.
            api = Class.forName(API + "GrimAPIProvider").getMethod("get").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            api = null;
        }
        // Without Grim there is nothing to bind to.
        if (api == null && Bukkit.getPluginManager().getPlugin("GrimAC") == null) {
            getLogger().severe(
                    "HyperGrim needs Grim Anticheat, which is not running. Install GrimAC and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // This probes for fire(String, String, Map, UUID) before registering anything. An
            // older ZenleNix fails here, and nothing is left half-registered.
            ZenleNixAPI.class.getMethod("fire", String.class, String.class, Map.class, UUID.class);
            GrimSyntax.register(this);
            registered = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // ZenleNix lacks the API this addon needs.
            getLogger().severe("HyperGrim needs ZenleNix 1.7.4 or newer. Update ZenleNix and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // The channels first, the server's events as the fallback.
        String how = listenByChannel() ? "its event channels"
                : listenByServerEvents() ? "the server's events" : null;
        if (how == null) {
            getLogger().severe("HyperGrim could not listen to this version of Grim Anticheat: 'on alert' "
                    + "will not run. The values ('grim violations of player' and the rest) may still work.");
        } else {
            getLogger().info("Scripts can now use 'on alert', 'on grim punish' and 'grim violations "
                    + "of player' (listening to Grim through " + how + ").");
        }
    }

    @Override
    public void onDisable() {
        // bus and self are both set only after listenByChannel succeeded.
        if (bus != null && self != null) {
            try {
                call(bus, "unregisterAllListeners",
                        new Class<?>[]{Class.forName(API + "plugin.GrimPlugin")}, self);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Bukkit drops server-event handlers with the plugin anyway
            }
        }
        if (registered) {
            ZenleNixAPI.unregister(GrimSyntax.ADDON);
        }
    }

    // ---- reflection into Grim's API ----------------------------------------------------------

    /** Calls a no-argument method by reflection. */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return call(target, method, new Class<?>[0]);
    }

    /**
     * Calls a public method by reflection. {@code setAccessible(true)} lets the call reach
     * through non-public implementation classes of Grim's public interfaces.
     */
    private static Object call(Object target, String method, Class<?>[] types, Object... given)
            throws ReflectiveOperationException {
        // getMethod finds only public methods. setAccessible allows invoking one whose declaring
        // class is not public.
        Method found = target.getClass().getMethod(method, types);
        found.setAccessible(true);
        return found.invoke(target, given);
    }

    // ---- Grim's event channels ---------------------------------------------------------------

    /**
     * Subscribes to Grim's {@code FlagEvent} and, where present, {@code CommandExecuteEvent}
     * channels on its event bus. Returns whether flags are now heard this way.
     */
    private boolean listenByChannel() {
        if (api == null) {
            return false;
        }
        try {
            this.bus = call(api, "getEventBus");
            // Grim is asked for its wrapper of this plugin. Handlers are registered and later
            // removed under that wrapper.
            this.self = call(api, "getGrimPlugin", new Class<?>[]{Object.class}, this);
            Class<?> grimPlugin = Class.forName(API + "plugin.GrimPlugin");
            subscribe(grimPlugin, "FlagEvent", "onFlagSupplier");
            // The punishment channel is guarded apart so its absence leaves flag and alert
            // listening whole, with 'on grim punish' the only silenced piece.
            try {
                subscribe(grimPlugin, "CommandExecuteEvent", "onCommandExecuteSupplier");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                getLogger().warning("This version of Grim does not say when it punishes: "
                        + "'on grim punish' will not run.");
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Both are cleared so onDisable does not unregister under a half-set bus.
            this.bus = null; this.self = null;
            return false;
        }
    }

    /**
     * Registers one proxy handler on the bus channel of {@code event}, through the channel's
     * {@code method}.
     */
    private void subscribe(Class<?> grimPlugin, String event, String method)
            throws ReflectiveOperationException {
        Class<?> eventClass = Class.forName(API + "event.events." + event);
        Class<?> handlerClass = Class.forName(API + "event.events." + event + "$SupplierHandler");
        // Find the bus's get(Class) to fetch the channel for this event
        Object channel = null;
        // The first public single-argument get(Class) on the bus is taken as the channel lookup.
        for (Method candidate : bus.getClass().getMethods()) {
            if (candidate.getName().equals("get") && candidate.getParameterCount() == 1
                    && candidate.getParameterTypes()[0] == Class.class) {
                candidate.setAccessible(true);
                channel = candidate.invoke(bus, eventClass);
                break;
            }
        }
        if (channel == null) {
            throw new NoSuchMethodException("no channel for " + event);
        }
        final boolean punish = event.equals("CommandExecuteEvent");
        InvocationHandler heard = (proxy, called, args) -> {
            // Object methods on the proxy are answered here so that Grim's equals, hashCode or
            // toString calls never reach heard.
            if (called.getDeclaringClass() == Object.class) {
                return called.getName().equals("equals") ? args[0] == proxy
                        : called.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : "HyperGrim";
            }
            // The handler answers whether the event stays cancelled: hand back what Grim passed in.
            boolean cancelled = args != null && args.length > 0
                    && args[args.length - 1] instanceof Boolean
                    && (Boolean) args[args.length - 1];
            try {
                // The verbose text may arrive as a Supplier.
                Object verbose = args[2] instanceof Supplier
                        ? ((Supplier<?>) args[2]).get() : args[2];
                heard(args[0], args[1], verbose == null ? "" : String.valueOf(verbose),
                        punish ? String.valueOf(args[3]) : null);
            } catch (RuntimeException | LinkageError ignored) {
            }
            return cancelled;
        };
        Object listener = Proxy.newProxyInstance(handlerClass.getClassLoader(), new Class<?>[]{handlerClass}, heard);
        Method on = channel.getClass().getMethod(method, grimPlugin, handlerClass);
        on.setAccessible(true);
        on.invoke(channel, self, listener);
    }

    /**
     * Fallback: Grim's Bukkit events {@code FlagEvent} and {@code CommandExecuteEvent}, looked up
     * by name. Returns whether any of them could be listened to.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean listenByServerEvents() {
        boolean any = false;
        for (String name : new String[]{"FlagEvent", "CommandExecuteEvent"}) {
            try {
                Class<? extends Event> kind = (Class<? extends Event>) Class.forName(
                        "ac.grim.grimac.api.events." + name);
                if (!Event.class.isAssignableFrom(kind)) {
                    continue; // not a server event
                }
                final boolean punish = name.equals("CommandExecuteEvent");
                // MONITOR priority with ignoreCancelled false: flags are observed even when
                // another plugin cancelled them, and nothing is changed.
                Bukkit.getPluginManager().registerEvent(kind, this, EventPriority.MONITOR,
                        (listener, event) -> {
                            // The executor may be handed events that are not of this exact kind,
                            // so the check filters them out.
                            if (!kind.isInstance(event)) {
                                return;
                            }
                            try {
                                Object user = call(event, "getPlayer");
                                Object check = call(event, "getCheck");
                                Object verbose = call(event, "getVerbose");
                                heard(user, check,
                                        verbose == null ? "" : String.valueOf(verbose),
                                        punish ? String.valueOf(call(event, "getCommand")) : null);
                            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                            }
                        }, this, false);
                any = true;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // absent on this Grim
            }
        }
        return any;
    }

    /**
     * One detection, from either source. The check's details are read right away; the scripts
     * run in a task on the server thread.
     */
    private void heard(Object user, Object check, String verbose, String command) {
        // Detections after disable are dropped, because scheduling a task for a disabled plugin
        // throws. Events without a user or check carry nothing to fire.
        if (!isEnabled() || user == null || check == null) {
            return;
        }
        // All reflective reads happen here, on the calling thread, so the task works only with
        // plain values.
        String name = text(user, "getName");
        UUID id;
        try {
            Object given = call(user, "getUniqueId");
            id = given instanceof UUID ? (UUID) given : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            id = null;
        }
        final String checkName = text(check, "getCheckName");
        double violations;
        try {
            violations = ((Number) call(check, "getViolations")).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            violations = 0;
        }
        Map<String, Object> locals = new HashMap<>();
        locals.put("_check", checkName);
        locals.put("_violations", violations);
        locals.put("_verbose", verbose);
        locals.put("_description", text(check, "getDescription"));
        if (command != null) {
            locals.put("_command", command);
        }
        final UUID known = id;
        // Player lookup and firing run on the server thread.
        Bukkit.getScheduler().runTask(this, () -> {
            // By UUID when Grim gave one, by exact name otherwise.
            Player player = known != null ? Bukkit.getPlayer(known)
                    : name.isEmpty() ? null : Bukkit.getPlayerExact(name);
            if (player == null) {
                // The player is gone: forget their levels and fire nothing.
                if (known != null) {
                    levels.remove(known);
                }
                return;
            }
            // Check names are lowercased so that event keys and stored levels do not depend on
            // Grim's casing.
            String key = checkName.toLowerCase(Locale.ROOT);
            if (command != null) {
                ZenleNixAPI.fire("grim punish", key, locals, player.getUniqueId());
            } else {
                ZenleNixAPI.fire("alert", key, locals, player.getUniqueId());
                ZenleNixAPI.fire("grim flag", key, locals, player.getUniqueId());
                // Every level passed since the last count seen is a level reached (at most the
                // last 21). No memory yet, or a count below the one stored (Grim counts again
                // from zero once the player rejoins), means only this one fires.
                int now = (int) Math.floor(((Number) locals.get("_violations")).doubleValue());
                Map<String, Integer> seen = levels.computeIfAbsent(player.getUniqueId(), whose -> new HashMap<>());
                // put both stores the new count and returns the one it replaces.
                Integer before = seen.put(key, now);
                int from = before == null || before > now ? now - 1 : before;
                for (int level = Math.max(from + 1, now - 20); level <= now; level++) {
                    ZenleNixAPI.fire("alert level", String.valueOf(level), locals, player.getUniqueId());
                    // Each level fires twice: once for any check and once keyed as level followed
                    // by the quoted check name.
                    ZenleNixAPI.fire("alert level", level + " \"" + key + "\"", locals, player.getUniqueId());
                }
            }
        });
    }

    /** A string getter by reflection; empty when the call fails or answers {@code null}. */
    private static String text(Object target, String method) {
        try {
            Object given = call(target, method);
            return given == null ? "" : String.valueOf(given);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    // ---- actions a script can take ------------------------------------------------------------

    /**
     * Acts on a player: {@code exempt} grants Grim's exemption permissions for a time,
     * {@code reset} zeroes violation counts, anything else switches the player's alerts.
     */
    @Override
    public void tell(ExecutionContext ctx, String what, String who, Object how) {
        // A null name means the running player; a console context then has no player and nothing
        // happens.
        Player player = who == null
                ? (ctx.player instanceof Player ? (Player) ctx.player : null)
                : Bukkit.getPlayerExact(who);
        if (player == null) {
            return;
        }
        Object user = user(ctx, who);
        switch (what) {
            case "exempt" -> {
                // seconds to ticks, kept between 1 tick and 10 minutes
                long ticks = Math.max(1, Math.min(Math.round(((Number) how).doubleValue() * 20), 12_000));
                // Bukkit removes the attachment itself after the given ticks.
                PermissionAttachment given = player.addAttachment(this, (int) ticks);
                if (given == null) {
                    return;
                }
                given.setPermission("grim.exempt", true);
                given.setPermission("grim.nosetback", true);
                // One permission per check the player runs, by the checks Grim reports.
                if (user != null) {
                    try {
                        for (Object each : (Collection<?>) call(user, "getChecks")) {
                            String check = text(each, "getCheckName");
                            if (!check.isEmpty()) {
                                given.setPermission("grim.exempt." + check.toLowerCase(Locale.ROOT), true);
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                        // without the per-check permissions only the general ones remain
                    }
                }
                // Grim re-reads permissions now, so the exemption applies at once.
                refresh(user);
                // Let Grim re-read the permissions once the attachment has expired.
                Bukkit.getScheduler().runTaskLater(this, () -> refresh(user(ctx, player.getName())),
                        ticks + 2);
            }
            case "reset" -> {
                if (user == null) {
                    return;
                }
                // Zero every check, or only the one named.
                boolean any = false;
                // Only a check that was to be zeroed, or checks that could not be read, make
                // nothing zeroed a failure.
                boolean tried = false;
                try {
                    for (Object each : (Collection<?>) call(user, "getChecks")) {
                        // A null how zeroes every check. Otherwise only the check whose name
                        // matches ignoring case and surrounding spaces is zeroed.
                        if (how != null
                                && !text(each, "getCheckName").equalsIgnoreCase(String.valueOf(how).trim())) {
                            continue;
                        }
                        tried = true;
                        any |= forget(each);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // A failure partway through reports the whole reset as not done.
                    any = false;
                    tried = true;
                }
                // Stored levels are dropped so the next alert counts levels from a fresh start.
                levels.remove(player.getUniqueId());
                // This warning is logged at most once while the plugin is enabled.
                if (tried && !any && !saidNoReset) {
                    saidNoReset = true;
                    getLogger().warning("This version of Grim does not let violations be reset: "
                            + "'reset grim violations of' does nothing.");
                }
            }
            default -> {
                if (api == null) {
                    return;
                }
                try {
                    Object alerts = call(api, "getAlertManager");
                    boolean on = Boolean.TRUE.equals(
                            call(alerts, "hasAlertsEnabled", new Class<?>[]{Player.class}, player));
                    // Grim only offers a toggle: press it only when alerts are not already as asked.
                    if (on != Boolean.TRUE.equals(how)) {
                        call(alerts, "toggleAlerts", new Class<?>[]{Player.class}, player);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    getLogger().warning("This version of Grim does not let alerts be switched: "
                            + "'turn grim alerts of' does nothing.");
                }
            }
        }
    }

    /** Asks Grim to re-read a user's permissions, if it can. */
    private static void refresh(Object user) {
        if (user == null) {
            return;
        }
        try {
            call(user, "updatePermissions");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Zeroes one check's violation count: through {@code setViolations(double)} where it exists,
     * otherwise through the nearest {@code violations} field of type double or int. Returns
     * whether it was zeroed.
     */
    private static boolean forget(Object check) {
        try {
            Method set = check.getClass().getMethod("setViolations", double.class);
            set.setAccessible(true);
            set.invoke(check, 0.0);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Class<?> kind = check.getClass();
            while (kind != null && kind != Object.class) {
                try {
                    Field held = kind.getDeclaredField("violations");
                    held.setAccessible(true);
                    // The first class that declares "violations" decides. A field of another type
                    // returns false without searching further up.
                    if (held.getType() == double.class) {
                        held.setDouble(check, 0.0);
                        return true;
                    }
                    if (held.getType() == int.class) {
                        held.setInt(check, 0);
                        return true;
                    }
                    return false;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError notHere) {
                    kind = kind.getSuperclass();
                }
            }
            return false;
        }
    }

    // ---- values a script can read -------------------------------------------------------------

    /** Resolves the audience to Grim's user object, looked up by UUID or else by player. */
    private Object user(ExecutionContext ctx, String who) {
        Player player = who == null
                ? (ctx.player instanceof Player ? (Player) ctx.player : null)
                : Bukkit.getPlayerExact(who);
        if (player == null || api == null) {
            return null;
        }
        try {
            // Lookup by UUID is tried first, and lookup by Player instance follows only if that
            // fails.
            return call(api, "getGrimUser", new Class<?>[]{UUID.class}, player.getUniqueId());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Older Grim looks users up by the player itself.
            try {
                return call(api, "getGrimUser", new Class<?>[]{Player.class}, player);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    }

    /**
     * Answers one of the {@code grim ...} / {@code client ...} questions: Grim's version, a
     * player's client brand or version, transaction ping, total violations (optionally for one
     * check) or the checks that have flagged.
     */
    @Override
    public Object ask(ExecutionContext ctx, String what, String who, String check) {
        if (what.equals("version")) {
            if (api != null) {
                String version = text(api, "getGrimVersion");
                if (!version.isEmpty()) {
                    return version;
                }
            }
            Plugin grim = Bukkit.getPluginManager().getPlugin("GrimAC");
            return grim == null ? null : grim.getDescription().getVersion();
        }
        Object user = user(ctx, who);
        if (user == null) {
            // The checks question always answers a list, never null.
            return what.equals("checks") ? new ArrayList<>() : null;
        }
        try {
            return switch (what) {
                case "client" -> text(user, "getVersionName");
                case "brand" -> text(user, "getBrand");
                case "ping" -> ((Number) call(user, "getTransactionPing")).doubleValue();
                default -> {
                    double total = 0;
                    List<Object> flagged = new ArrayList<>();
                    for (Object each : (Collection<?>) call(user, "getChecks")) {
                        double violations = ((Number) call(each, "getViolations")).doubleValue();
                        String name = text(each, "getCheckName");
                        if (check != null) {
                            // Check names compare ignoring case, with the asked name trimmed.
                            if (!name.equalsIgnoreCase(check.trim())) {
                                continue;
                            }
                        }
                        total += violations;
                        // Only checks with a positive count are listed, each name once.
                        if (violations > 0 && !flagged.contains(name)) {
                            flagged.add(name);
                        }
                    }
                    // one walk serves both 'violations' and 'checks'
                    yield what.equals("checks") ? flagged : total;
                }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return what.equals("checks") ? new ArrayList<>() : null;
        }
    }
}
