package ac.grim.grimac.api.event.events;

import java.util.function.Supplier;

import ac.grim.grimac.api.Check;
import ac.grim.grimac.api.GrimUser;

/** Stand-in for Grim's flag event, whose channel takes supplier handlers. */
public final class FlagEvent {
    private FlagEvent() {}

    /** Hears a flag; answers whether the flag stays cancelled. */
    public interface SupplierHandler {
        boolean handle(GrimUser user, Check check, Supplier<String> verbose, boolean cancelled);
    }
}
