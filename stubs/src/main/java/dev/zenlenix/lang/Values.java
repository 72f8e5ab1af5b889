package dev.zenlenix.lang;

import dev.zenlenix.api.ZenleNixAPI;

/** Stand-in for ZenleNix's conversions of script values. */
public final class Values {
    private Values() {}

    /** A number, or text that reads as one. */
    public static double toNumber(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ZenleNixAPI.ScriptError("Not a number: " + value);
        }
    }
}
