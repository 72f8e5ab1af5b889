package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's context of one running script line. */
public final class ExecutionContext {
    /** The running player; null for the console. */
    public final Object player;

    public ExecutionContext(Object player) {
        this.player = player;
    }
}
