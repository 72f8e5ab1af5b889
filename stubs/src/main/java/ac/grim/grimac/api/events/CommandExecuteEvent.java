package ac.grim.grimac.api.events;

import ac.grim.grimac.api.Check;
import ac.grim.grimac.api.GrimUser;

/** Stand-in for an older Grim's server event of a punishment. */
public final class CommandExecuteEvent extends FlagEvent {
    private final String command;

    public CommandExecuteEvent(GrimUser user, Check check, String verbose, String command) {
        super(user, check, verbose);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
