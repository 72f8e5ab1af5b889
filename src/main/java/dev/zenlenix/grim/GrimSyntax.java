package dev.zenlenix.grim;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

/**
 * The ZenleNix-facing half of {@code HyperGrim}: it teaches the
 * {@linkplain ZenleNixAPI ZenleNix API} the syntax Grim answers to and registers the
 * events Grim raises. Grim itself is reached only through the {@link Grim} callback, which the
 * plugin supplies.
 */
final class GrimSyntax {
    /** The addon's registration name. */
    static final String ADDON = "HyperGrim";

    /**
     * Everything a script can ask of Grim or do through it: one call per question and per act.
     * An unanswerable question says nothing — {@code null}, or an empty list for a list.
     */
    interface Grim {
        /**
         * The value of a question. {@code who} is the audience's name — {@code null} for the
         * running player.
         */
        Object ask(ExecutionContext ctx, String what, String who, String check);

        /**
         * Acts on a player. {@code who} is the audience's name — {@code null} for the running player.
         */
        default void tell(ExecutionContext ctx, String what, String who, Object how) {
        }
    }

    private GrimSyntax() {}

    /** The audience's name, or {@code null} when there is none. */
    private static String name(Object who) {
        return who == null ? null : String.valueOf(who);
    }

    /** Registers Grim's events, statements and expressions with ZenleNix. */
    static void register(Grim grim) {
        // These four names are the events scripts can handle, and they must match the names passed
        // to fire in the plugin: "alert level", "alert", "grim flag" and "grim punish".
        ZenleNixAPI.registerEvent(ADDON, new String[]{"alert level", "alert", "grim flag", "grim punish"});

        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader line) {
                // matches must accept exactly the lines parse can read. The exempt form looks at
                // the word after the last "from" because the audience between "exempt" and "from"
                // may be several words.
                return line.peekWord("exempt") && "grim".equals(line.wordAfterLast("from"))
                        || line.peekWord("reset") && line.peekWordAt(1, "grim") && line.peekWordAt(2, "violations")
                        || line.peekWord("turn") && line.peekWordAt(1, "grim") && line.peekWordAt(2, "alerts");
            }

            @Override
            public Node.Statement parse(Reader line) {
                if (line.matchWord("exempt")) {
                    Node.Expression who = line.audience();
                    line.expectWord("from");
                    line.expectWord("grim");
                    // Without "for", the exemption lasts 5.0 seconds. Any given time is turned
                    // into a number when the statement runs, not when it is parsed.
                    Node.Expression time = line.matchWord("for") ? line.value() : null;
                    return ctx -> grim.tell(ctx, "exempt", name(who.eval(ctx)),
                            time == null ? 5.0 : Values.toNumber(time.eval(ctx)));
                }
                if (line.matchWord("reset")) {
                    line.expectWord("grim");
                    line.expectWord("violations");
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    Node.Expression check = line.matchWord("for") ? line.value() : null;
                    // The check name is evaluated and stringified on each run. A null check tells
                    // the plugin to zero every check.
                    return ctx -> grim.tell(ctx, "reset", name(who.eval(ctx)),
                            check == null ? null : String.valueOf(check.eval(ctx)));
                }
                line.expectWord("turn");
                line.expectWord("grim");
                line.expectWord("alerts");
                line.expectWord("of");
                Node.Expression who = line.audience();
                // After the audience the word must be "on" or "off". The Boolean passed on is what
                // the plugin compares against Grim's current alert state.
                boolean on = line.matchWord("on");
                if (!on) {
                    line.expectWord("off");
                }
                return ctx -> grim.tell(ctx, "alerts", name(who.eval(ctx)), on);
            }
        });

        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader line) {
                // Only the client forms require "of" at offset 2. The grim forms are accepted on
                // their second word alone, and parse then insists on "of" itself.
                return line.peekWord("grim") && (line.peekWordAt(1, "violations") || line.peekWordAt(1, "checks")
                        || line.peekWordAt(1, "ping") || line.peekWordAt(1, "version"))
                        || line.peekWord("client")
                        && (line.peekWordAt(1, "brand") || line.peekWordAt(1, "version"))
                        && line.peekWordAt(2, "of");
            }

            @Override
            public Node.Expression parse(Reader line) {
                if (line.matchWord("client")) {
                    // "client version" is passed on as "client", the key the plugin maps to the
                    // client's version name. "brand" stays "brand".
                    String what = line.matchWord("brand") ? "brand" : "client";
                    if (what.equals("client")) {
                        line.expectWord("version");
                    }
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    return ctx -> grim.ask(ctx, what, name(who.eval(ctx)), null);
                }
                line.expectWord("grim");
                // The version question takes no audience and no "of".
                if (line.matchWord("version")) {
                    return ctx -> grim.ask(ctx, "version", null, null);
                }
                // When neither "violations" nor "checks" matched, the fallback is "ping", and the
                // next line consumes that word.
                String what = line.matchWord("violations") ? "violations"
                        : line.matchWord("checks") ? "checks" : "ping";
                if (what.equals("ping")) {
                    line.expectWord("ping");
                }
                line.expectWord("of");
                Node.Expression who = line.audience();
                // Only the violations form takes a "for" check. "checks of" always lists every
                // flagged check.
                if (what.equals("violations") && line.matchWord("for")) {
                    Node.Expression check = line.value();
                    return ctx -> grim.ask(ctx, what, name(who.eval(ctx)), String.valueOf(check.eval(ctx)));
                }
                return ctx -> grim.ask(ctx, what, name(who.eval(ctx)), null);
            }
        });
    }
}
