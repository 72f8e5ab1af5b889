package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ac.grim.grimac.api.GrimAC;
import dev.zenlenix.api.ZenleNixAPI;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server's console: it starts the server stand-in with the Grim
 * stand-in and the plugin that plugin.yml names, then reads one line at a time from standard input
 * (see the README) until {@code stop} or the end of input.
 */
public final class ServerConsole {
    private static final Pattern FLAG = Pattern.compile("(\\d+(?:\\.\\d+)?(?=\\s|$))?\\s*(.*)");

    private ServerConsole() {}

    /** Enables Grim, when given, then loads the plugin of plugin.yml and enables it. */
    public static JavaPlugin start(GrimAC grim) throws IOException, ReflectiveOperationException {
        PluginManager plugins = Bukkit.getPluginManager();
        if (grim != null) {
            plugins.enablePlugin(plugins.addPlugin(grim,
                    new PluginDescriptionFile("GrimAC", "2.3.70", GrimAC.class.getName())));
        }
        JavaPlugin plugin = plugins.loadPlugin();
        plugins.enablePlugin(plugin);
        return plugin;
    }

    /** {@code --old-grim} starts an older Grim, without its API; {@code --no-grim}, none. */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Logger root = Logger.getLogger("");
        for (Handler each : root.getHandlers()) {
            root.removeHandler(each);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ZenleNixAPI.scripts = fired -> System.out.println("on " + fired.event() + " [" + fired.key() + "] for "
                + Bukkit.getPlayer(fired.player()).getName() + " " + new TreeMap<>(fired.locals()));
        List<String> options = List.of(args);
        GrimAC grim = options.contains("--no-grim") ? null : new GrimAC(!options.contains("--old-grim"));
        start(grim);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                run(grim, line.trim());
            } catch (ZenleNixAPI.ScriptError e) {
                System.out.println("Script error: " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("Cannot read '" + line + "': " + e.getMessage());
            }
        }
        Bukkit.shutdown();
    }

    private static void run(GrimAC grim, String line) {
        int colon = line.indexOf(':');
        String[] word = line.split("\\s+", 4);
        // A first word ending in a colon runs the rest as a ZenleNix line as that player, or as
        // nobody for console; a real server console takes server commands instead, and this one
        // throws on any line it does not know.
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String who = line.substring(0, colon);
            Object value = ZenleNixAPI.run(line.substring(colon + 1).trim(), who.equals("console") ? null : online(who));
            if (value != null) {
                System.out.println("= " + value);
            }
        } else if (word[0].equals("wait")) {
            for (long ticks = Math.round(Double.parseDouble(word[1]) * 20); ticks > 0; ticks--) {
                Bukkit.getScheduler().tick();
            }
            return;
        } else if (word[0].equals("join")) {
            String[] client = line.split("\\s+");
            boolean given = client.length > 2;
            Bukkit.join(client[1], given ? client[2] : "vanilla", given ? client[3] : "1.21",
                    given ? Integer.parseInt(client[4]) : 0);
        } else if (word[0].equals("quit")) {
            Bukkit.quit(online(word[1]));
        } else if (word[0].equals("flag")) {
            Matcher rest = FLAG.matcher(word.length > 3 ? word[3] : "");
            rest.matches();
            grim.flag(online(word[1]), word[2], rest.group(1) == null ? 1 : Double.parseDouble(rest.group(1)),
                    rest.group(2));
        } else if (word[0].equals("punish")) {
            grim.punish(online(word[1]), word[2], word[3]);
        } else {
            throw new IllegalArgumentException("no such command");
        }
        // Every line but wait runs one tick afterwards, so scheduled work fires at once; a real
        // server ticks on its own, 20 times a second.
        Bukkit.getScheduler().tick();
    }

    private static Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
