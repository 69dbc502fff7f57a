package oceanic.configuration;

/** A setting that makes the agent configuration invalid; startup halts with its message. */
public class ConfigurationException extends Exception {

    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
