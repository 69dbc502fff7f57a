package oceanic.portal;

/** What the agent does when the controller cannot be reached at startup. */
public enum ControllerUnavailableAction {
    /** Start the application and keep trying to reach the controller. */
    CONTINUE,
    /** Hold the application's start until the controller answers. */
    WAIT,
    /** Stop the JVM. */
    EXIT;

    /** The action named by the text, ignoring case; CONTINUE for null or an unknown name. */
    public static ControllerUnavailableAction fromTextOrDefault(final String text) {
        if (text != null)
            for (final ControllerUnavailableAction action : values())
                if (action.name().equalsIgnoreCase(text.trim()))
                    return action;
        return CONTINUE;
    }
}
