package dev.zenlenix.grim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import dev.zenlenix.api.ZenleNixAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HyperGrim's jobs, run through the server, ZenleNix and Grim stand-ins as the server joins them. */
class HyperGrimTest {
    private final List<ZenleNixAPI.Fired> fired = new ArrayList<>();
    private final List<LogRecord> logs = new ArrayList<>();
    private final Handler recorder = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private JavaPlugin hyperGrim;
    private Player steve;

    @BeforeEach
    void listen() {
        ZenleNixAPI.scripts = fired::add;
        Logger.getLogger("HyperGrim").addHandler(recorder);
    }

    @AfterEach
    void stop() {
        Bukkit.shutdown();
        Logger.getLogger("HyperGrim").removeHandler(recorder);
    }

    /** Loads HyperGrim from its plugin.yml and enables it, then Steve joins. */
    private void start() throws Exception {
        hyperGrim = Bukkit.getPluginManager().loadPlugin();
        Bukkit.getPluginManager().enablePlugin(hyperGrim);
        steve = Bukkit.join("Steve", "lunar", "1.20.4", 35);
    }

    private Object run(String line) {
        return ZenleNixAPI.run(line, steve);
    }

    @Test
    void withoutGrimItSaysSoAndDisablesItself() throws Exception {
        start();
        assertFalse(hyperGrim.isEnabled());
        assertEquals(Level.SEVERE, logs.get(0).getLevel());
        assertTrue(logs.get(0).getMessage().contains("needs Grim Anticheat"));
        assertThrows(ZenleNixAPI.ScriptError.class, () -> run("grim version"));
    }
}
