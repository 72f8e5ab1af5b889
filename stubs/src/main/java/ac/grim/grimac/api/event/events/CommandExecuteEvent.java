package ac.grim.grimac.api.event.events;

import java.util.function.Supplier;

import ac.grim.grimac.api.Check;
import ac.grim.grimac.api.GrimUser;

/** Stand-in for Grim's punishment event, whose channel takes supplier handlers. */
public final class CommandExecuteEvent {
    private CommandExecuteEvent() {}

    /** Hears a punishment; answers whether it stays cancelled. */
    public interface SupplierHandler {
        boolean handle(GrimUser user, Check check, Supplier<String> verbose, String command, boolean cancelled);
    }
}
