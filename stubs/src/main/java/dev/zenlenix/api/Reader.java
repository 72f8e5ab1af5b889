package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.zenlenix.lang.Node;

/** Stand-in for ZenleNix's reader of one script line: its words, "quoted text" as one word. */
public final class Reader {
    private static final Pattern WORD = Pattern.compile("\"[^\"]*\"|\\S+");
    private final List<String> words = new ArrayList<>();
    private int at;

    public Reader(String line) {
        Matcher found = WORD.matcher(line);
        while (found.find()) {
            words.add(found.group());
        }
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    /** Whether the word stands {@code offset} words ahead. */
    public boolean peekWordAt(int offset, String word) {
        return at + offset < words.size() && words.get(at + offset).equals(word);
    }

    /** The word after the last one given, or null. */
    public String wordAfterLast(String word) {
        int last = words.lastIndexOf(word);
        return last < at || last + 1 >= words.size() ? null : words.get(last + 1);
    }

    public boolean matchWord(String word) {
        boolean found = peekWord(word);
        if (found) {
            at++;
        }
        return found;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw error("'" + word + "'");
        }
    }

    /** {@code player}, the running player (null), or a player's name, quoted or bare. */
    public Node.Expression audience() {
        if (matchWord("player")) {
            return ctx -> null;
        }
        String word = next("a player");
        String name = quoted(word);
        return ctx -> name == null ? word : name;
    }

    /** A number or "quoted text". */
    public Node.Expression value() {
        String word = next("a value");
        String text = quoted(word);
        if (text != null) {
            return ctx -> text;
        }
        try {
            double number = Double.parseDouble(word);
            return ctx -> number;
        } catch (NumberFormatException e) {
            at--;
            throw error("a number or quoted text");
        }
    }

    /** Fails unless every word was read. */
    void expectEnd() {
        if (at < words.size()) {
            throw error("the end of the line");
        }
    }

    private String next(String expected) {
        if (at >= words.size()) {
            throw error(expected);
        }
        return words.get(at++);
    }

    private static String quoted(String word) {
        return word.length() > 1 && word.startsWith("\"") && word.endsWith("\"")
                ? word.substring(1, word.length() - 1) : null;
    }

    private ZenleNixAPI.ScriptError error(String expected) {
        return new ZenleNixAPI.ScriptError("Expected " + expected + " but found "
                + (at < words.size() ? "'" + words.get(at) + "'" : "the end of the line"));
    }
}
