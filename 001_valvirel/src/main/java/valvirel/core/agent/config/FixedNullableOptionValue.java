package valvirel.core.agent.config;

/**
 * An option value fixed at startup that may be null. An unset option gives its default; null is
 * left only for a user value that does not parse, so a validator reports it as invalid.
 */
public final class FixedNullableOptionValue<T> extends OptionValue<T> {

    private final T value;
    private final T defaultValue;

    FixedNullableOptionValue(final String fullPropertyName, final T value, final T defaultValue) {
        super(fullPropertyName);
        this.value = value;
        this.defaultValue = defaultValue;
    }

    @Override
    public T getValue() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
