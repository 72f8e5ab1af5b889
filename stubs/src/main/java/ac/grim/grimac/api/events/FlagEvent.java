package ac.grim.grimac.api.events;

import ac.grim.grimac.api.Check;
import ac.grim.grimac.api.GrimUser;
import org.bukkit.event.Event;

/** Stand-in for an older Grim's server event of a flag. */
public class FlagEvent extends Event {
    private final GrimUser user;
    private final Check check;
    private final String verbose;

    public FlagEvent(GrimUser user, Check check, String verbose) {
        this.user = user;
        this.check = check;
        this.verbose = verbose;
    }

    public GrimUser getPlayer() {
        return user;
    }

    public Check getCheck() {
        return check;
    }

    public String getVerbose() {
        return verbose;
    }
}
