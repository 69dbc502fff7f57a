package valvirel.core.agent.config;

/**
 * An option value fixed at startup that is never null: an unset or invalid user value gives the
 * option's default.
 */
public final class FixedOptionValue<T> extends OptionValue<T> {

    private final T value;

    FixedOptionValue(final String fullPropertyName, final T value) {
        super(fullPropertyName);
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }
}
