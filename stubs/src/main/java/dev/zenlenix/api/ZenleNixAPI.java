package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;

/**
 * Stand-in for ZenleNix, the scripting plugin (not served here): it keeps what each addon
 * registers, runs one script line at a time and hands fired events to the scripts' side.
 */
public final class ZenleNixAPI {
    /** A statement form: {@code matches} looks at a line, {@code parse} reads it. */
    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    /** An expression form: {@code matches} looks at a line, {@code parse} reads it. */
    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    /** A script line that cannot be read or run. */
    public static final class ScriptError extends RuntimeException {
        public ScriptError(String message) {
            super(message);
        }
    }

    /** An event fired to the scripts, for the player with that UUID. */
    public record Fired(String event, String key, Map<String, Object> locals, UUID player) {}

    /** Where fired events go: the scripts' side, which a start prints and a test reads. */
    public static Consumer<Fired> scripts = fired -> {};

    private static final Map<String, List<String>> events = new LinkedHashMap<>();
    private static final Map<String, List<StatementRule>> statements = new LinkedHashMap<>();
    private static final Map<String, List<ExpressionRule>> expressions = new LinkedHashMap<>();

    private ZenleNixAPI() {}

    public static void registerEvent(String addon, String[] names) {
        events.computeIfAbsent(addon, each -> new ArrayList<>()).addAll(List.of(names));
    }

    public static void registerStatement(String addon, StatementRule rule) {
        statements.computeIfAbsent(addon, each -> new ArrayList<>()).add(rule);
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        expressions.computeIfAbsent(addon, each -> new ArrayList<>()).add(rule);
    }

    /** Drops every event, statement and expression that the addon registered. */
    public static void unregister(String addon) {
        events.remove(addon);
        statements.remove(addon);
        expressions.remove(addon);
    }

    /** Fires an event that an addon registered to the scripts. */
    public static void fire(String event, String key, Map<String, Object> locals, UUID player) {
        if (events.values().stream().noneMatch(names -> names.contains(event))) {
            throw new IllegalArgumentException("No addon registered the event '" + event + "'");
        }
        scripts.accept(new Fired(event, key, locals, player));
    }

    /**
     * Runs one script line as the player, or as the console when {@code player} is null: the
     * first statement that matches runs; else the first expression that matches gives the value.
     */
    public static Object run(String line, Object player) {
        ExecutionContext ctx = new ExecutionContext(player);
        for (StatementRule rule : statements.values().stream().flatMap(List::stream).toList()) {
            if (rule.matches(new Reader(line))) {
                Reader reader = new Reader(line);
                Node.Statement statement = rule.parse(reader);
                reader.expectEnd();
                statement.run(ctx);
                return null;
            }
        }
        for (ExpressionRule rule : expressions.values().stream().flatMap(List::stream).toList()) {
            if (rule.matches(new Reader(line))) {
                Reader reader = new Reader(line);
                Node.Expression expression = rule.parse(reader);
                reader.expectEnd();
                return expression.eval(ctx);
            }
        }
        throw new ScriptError("No statement or expression reads '" + line + "'");
    }
}
