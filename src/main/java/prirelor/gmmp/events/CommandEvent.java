package prirelor.gmmp.events;

/**
 * A command code for the player service, posted on the event bus.
 */
public class CommandEvent
{
    private final int command;

    public CommandEvent(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }
}
