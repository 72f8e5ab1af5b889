package dev.zenlenix.grim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ac.grim.grimac.api.GrimAC;
import ac.grim.grimac.api.event.events.FlagEvent;
import dev.zenlenix.api.ZenleNixAPI;
import org.bukkit.Bukkit;
import org.bukkit.ServerConsole;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HyperGrim's jobs, run through the server, ZenleNix and Grim stand-ins as the server joins them. */
class HyperGrimTest {
    /**
     * Every event HyperGrim fires to the scripts, in order; tests clear it to look only at what a
     * later flag fires.
     */
    private final List<ZenleNixAPI.Fired> fired = new ArrayList<>();
    /**
     * Records of the logger named HyperGrim, caught by recorder for the log assertions.
     */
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
    private GrimAC grim;
    private JavaPlugin hyperGrim;
    private Player steve;

    @BeforeEach
    void listen() {
        // ZenleNixAPI.scripts is static, so each test points it at its own list before the server
        // starts.
        ZenleNixAPI.scripts = fired::add;
        // Added before start, so records HyperGrim logs while enabling are caught too.
        Logger.getLogger("HyperGrim").addHandler(recorder);
    }

    @AfterEach
    void stop() {
        // Drops plugins, players and pending tasks, so the next test loads HyperGrim again and no
        // task of this test runs in it.
        Bukkit.shutdown();
        // Otherwise each test would leave one more handler on the shared logger.
        Logger.getLogger("HyperGrim").removeHandler(recorder);
    }

    /** Starts the server as its console does, with Grim when given; Steve joins. */
    private void start(GrimAC with) throws Exception {
        grim = with;
        // Grim, when given, is enabled before HyperGrim, which checks for it while enabling.
        hyperGrim = ServerConsole.start(with);
        steve = Bukkit.join("Steve", "lunar", "1.20.4", 35);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each call is one server tick; the exemption tests count 20 ticks to a second.
            Bukkit.getScheduler().tick();
        }
    }

    /** Grim flags Steve, and the server runs a tick. */
    private void flag(String check, double violations) {
        grim.flag(steve, check, violations, "too fast");
        // HyperGrim fires on the server thread, so nothing reaches fired until this tick runs.
        tick(1);
    }

    private List<String> events() {
        // An event and its key, as in "alert speed" for a Speed flag; the key is the check's name
        // in lower case.
        return fired.stream().map(each -> each.event() + " " + each.key()).toList();
    }

    private List<String> levels() {
        // Each level crossed fires twice, once bare and once keyed with the quoted check name.
        return events().stream().filter(each -> each.startsWith("alert level")).toList();
    }

    private boolean logged(String text) {
        return logs.stream().anyMatch(each -> each.getMessage().contains(text));
    }

    private Object run(String line) {
        // A line that no registered rule reads throws ScriptError.
        return ZenleNixAPI.run(line, steve);
    }

    // ---- jobs 1 and 2: start and stop ----

    @Test
    void startsAndListensThroughGrimsEventChannels() throws Exception {
        start(new GrimAC(true));
        assertTrue(logged("listening to Grim through its event channels"));
        flag("Speed", 1);
        assertTrue(events().contains("alert speed"));
    }

    @Test
    void startsOnAnOlderGrimThroughTheServersEvents() throws Exception {
        start(new GrimAC(false));
        assertTrue(logged("listening to Grim through the server's events"));
        flag("Speed", 1);
        // Without Grim's API, punishments are heard through the server's events, as flags are.
        grim.punish(steve, "Speed", "kick Steve");
        tick(1);
        assertTrue(events().containsAll(List.of("alert speed", "grim punish speed")));
    }

    @Test
    void withoutGrimItSaysSoAndDisablesItself() throws Exception {
        start(null);
        assertFalse(hyperGrim.isEnabled());
        assertEquals(Level.SEVERE, logs.get(0).getLevel());
        assertTrue(logs.get(0).getMessage().contains("needs Grim Anticheat"));
        // HyperGrim registered no forms, so no rule reads this line.
        assertThrows(ZenleNixAPI.ScriptError.class, () -> run("grim version"));
    }

    @Test
    void stoppingLeavesGrimsBusAndZenleNix() throws Exception {
        start(new GrimAC(true));
        // Disabling must take HyperGrim's handlers off Grim's bus and its forms off ZenleNix.
        Bukkit.getPluginManager().disablePlugin(hyperGrim);
        assertEquals(List.of(), grim.getEventBus().get(FlagEvent.class).handlers());
        flag("Speed", 1);
        assertEquals(List.of(), fired);
        assertThrows(ZenleNixAPI.ScriptError.class, () -> run("grim version"));
    }

    // ---- jobs 3 and 4: detections and punishments ----

    @Test
    void aFlagFiresAlertGrimFlagAndItsLevelOnTheServerThread() throws Exception {
        start(new GrimAC(true));
        // Called directly rather than through flag, to see that nothing fires before the tick.
        grim.flag(steve, "Speed", 1, "too fast");
        assertEquals(List.of(), fired);
        tick(1);
        assertEquals(List.of("alert speed", "grim flag speed", "alert level 1", "alert level 1 \"speed\""), events());
        assertEquals(Map.of("_check", "Speed", "_violations", 1.0, "_verbose", "too fast",
                "_description", "Checks for Speed"), fired.get(0).locals());
        assertEquals(steve.getUniqueId(), fired.get(0).player());
    }

    @Test
    void everyLevelCrossedFiresUpToTheLast21() throws Exception {
        start(new GrimAC(true));
        flag("Speed", 1);
        fired.clear();
        // Speed goes from 1 to 4, so levels 2, 3 and 4 fire, each twice.
        flag("Speed", 3);
        assertEquals(List.of("alert level 2", "alert level 2 \"speed\"", "alert level 3", "alert level 3 \"speed\"",
                "alert level 4", "alert level 4 \"speed\""), levels());
        fired.clear();
        // Speed goes from 4 to 34, crossing levels 5 to 34, but only the last 21 fire, 14 to 34:
        // 42 events.
        flag("Speed", 30);
        assertEquals(42, levels().size());
        assertEquals("alert level 14", levels().get(0));
        // Steve rejoins as a new player, whose levels start again at 1.
        Bukkit.quit(steve);
        steve = Bukkit.join("Steve", "lunar", "1.20.4", 35);
        fired.clear();
        flag("Speed", 1);
        assertEquals(List.of("alert level 1", "alert level 1 \"speed\""), levels());
    }

    @Test
    void aFlagOfAPlayerWhoLeftFiresNothing() throws Exception {
        start(new GrimAC(true));
        grim.flag(steve, "Speed", 1, "");
        Bukkit.quit(steve);
        // The flag was raised while Steve was online, but the tick runs after he quit, and nothing
        // fires for him.
        tick(1);
        assertEquals(List.of(), fired);
    }

    @Test
    void aPunishmentFiresGrimPunishWithItsCommand() throws Exception {
        start(new GrimAC(true));
        grim.punish(steve, "Speed", "kick Steve");
        tick(1);
        assertEquals(List.of("grim punish speed"), events());
        assertEquals("kick Steve", fired.get(0).locals().get("_command"));
    }

    // ---- jobs 5 to 7: statements ----

    @Test
    void anExemptionLastsItsTimeAndGrimRereadsThePermissions() throws Exception {
        start(new GrimAC(true));
        flag("Speed", 1);
        fired.clear();
        // grim.exempt.speed comes with the exemption, Speed being the check Steve was flagged for.
        run("exempt player from grim for 2");
        assertEquals(Set.of("grim.exempt", "grim.nosetback", "grim.exempt.speed"), steve.getPermissions());
        flag("Speed", 1);
        // Two seconds are 40 ticks, after which the permissions are taken back.
        tick(40);
        assertEquals(Set.of(), steve.getPermissions());
        // Grim goes by the permissions it read last, so this first flag after the exemption ends
        // is still dropped; the next one is heard.
        flag("Speed", 1);
        assertEquals(List.of(), fired);
        flag("Speed", 1);
        assertEquals("alert speed", events().get(0));
    }

    @Test
    void anExemptionLastsFiveSecondsUnlessGivenAndTenMinutesAtMost() throws Exception {
        start(new GrimAC(true));
        run("exempt player from grim");
        // With no time given the exemption lasts 5 seconds, 100 ticks, so it still holds after 99.
        tick(99);
        assertFalse(steve.getPermissions().isEmpty());
        tick(1);
        assertEquals(Set.of(), steve.getPermissions());
        // 9999 seconds are capped at ten minutes, 12000 ticks.
        run("exempt player from grim for 9999");
        tick(11_999);
        assertFalse(steve.getPermissions().isEmpty());
        tick(1);
        assertEquals(Set.of(), steve.getPermissions());
    }

    @Test
    void aResetZeroesEveryCheckOrTheOneNamedAndLevelsStartAfresh() throws Exception {
        start(new GrimAC(true));
        flag("Speed", 3);
        flag("Reach", 2);
        // The name is trimmed and matched regardless of case, so only Speed's 3 goes and Reach's 2
        // stays.
        run("reset grim violations of player for \" SPEED \"");
        assertEquals(2.0, run("grim violations of player"));
        run("reset grim violations of player");
        assertEquals(0.0, run("grim violations of player"));
        fired.clear();
        // After a reset the levels count from 1 again.
        flag("Reach", 1);
        assertEquals(List.of("alert level 1", "alert level 1 \"reach\""), levels());
        // Resetting a check never flagged, even twice, logs no warning.
        run("reset grim violations of player for \"Fly\"");
        run("reset grim violations of player for \"Fly\"");
        assertEquals(0, logs.stream().filter(each -> each.getLevel() == Level.WARNING).count());
    }

    @Test
    void alertsAreToggledOnlyWhenTheyDifferFromWhatIsAsked() throws Exception {
        start(new GrimAC(true));
        run("turn grim alerts of player on");
        // Asking for on twice leaves alerts on, where a plain toggle would turn them off again.
        run("turn grim alerts of player on");
        assertTrue(grim.hasAlertsEnabled(steve));
        run("turn grim alerts of player off");
        assertFalse(grim.hasAlertsEnabled(steve));
        assertThrows(ZenleNixAPI.ScriptError.class, () -> run("turn grim alerts of player maybe"));
    }

    @Test
    void anotherPlayerIsNamedQuotedOrBareAndTheConsoleIsNobody() throws Exception {
        start(new GrimAC(true));
        Player alex = Bukkit.join("Alex", "fabric", "1.21", 80);
        assertEquals("fabric", run("client brand of Alex"));
        run("turn grim alerts of \"Alex\" on");
        assertTrue(grim.hasAlertsEnabled(alex));
        assertFalse(grim.hasAlertsEnabled(steve));
        // Run as the console, player names nobody: nothing is exempted and the ping is null.
        ZenleNixAPI.run("exempt player from grim", null);
        assertEquals(Set.of(), steve.getPermissions());
        assertNull(ZenleNixAPI.run("grim ping of player", null));
    }

    // ---- jobs 8 to 11: expressions ----

    @Test
    void theVersionIsGrimsOrElseTheGrimACPlugins() throws Exception {
        start(new GrimAC(true));
        assertEquals("2.3.70", run("grim version"));
        // The server is emptied so the older Grim starts alone; its version then comes from the
        // GrimAC plugin's description.
        Bukkit.shutdown();
        start(new GrimAC(false));
        assertEquals("2.3.70", run("grim version"));
    }

    @Test
    void theClientAndPingAreWhatThePlayerJoinedWith() throws Exception {
        start(new GrimAC(true));
        assertEquals("lunar", run("client brand of player"));
        assertEquals("1.20.4", run("client version of player"));
        assertEquals(35.0, run("grim ping of player"));
    }

    @Test
    void violationsAreTotalledAndFlaggedChecksListedOnce() throws Exception {
        start(new GrimAC(true));
        flag("Speed", 2);
        flag("Reach", 1);
        flag("Speed", 1);
        // 2 + 1 + 1 over both checks gives 4.
        assertEquals(4.0, run("grim violations of player"));
        assertEquals(3.0, run("grim violations of player for \"speed\""));
        // Checks are listed in the order first flagged, Speed only once.
        assertEquals(List.of("Speed", "Reach"), run("grim checks of player"));
        // Alex is not online: violations give null and checks an empty list.
        assertNull(run("grim violations of Alex"));
        assertEquals(List.of(), run("grim checks of \"Alex\""));
    }
}
