package valvirel.core.agent.config;

/**
 * The value an {@link AgentOptions} holds for one {@link AgentOption}, with the full property name
 * it was read under.
 */
public abstract class OptionValue<T> {

    private final String fullPropertyName;

    OptionValue(final String fullPropertyName) {
        this.fullPropertyName = fullPropertyName;
    }

    public abstract T getValue();

    /**
     * The name the user supplied the option under, e.g. "oceanic.log.file", or the
     * "oceanic."-prefixed name when the option was not supplied.
     */
    public String getFullPropertyName() {
        return fullPropertyName;
    }
}
