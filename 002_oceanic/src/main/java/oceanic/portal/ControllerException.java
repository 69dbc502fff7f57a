package oceanic.portal;

/** A failure talking to the controller or applying what it sent. */
public class ControllerException extends Exception {

    public ControllerException(final String message) {
        super(message);
    }

    public ControllerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
