package valvirel.core.recompiler;

/**
 * The result of an enter hook: {@link #NOP} lets the hooked method run, a {@link ReturnAction}
 * returns its value instead.
 */
public class Action {

    public static final Action NOP = new Action();

    Action() {
    }
}
