/*
 * Describes one agent option and turns its raw setting text into a typed value. Static factories
 * fix the option's type, default and nullability, and the type parameter ties each option to the
 * value class AgentOptions.get returns. makeValue uses the default for unset text and otherwise
 * parses it. parse is also called alone to detect text that failed.
 */
package valvirel.core.agent.config;

import java.util.ArrayList;

/**
 * The key of an agent option: its name without prefix, its type, its default and the kind of
 * {@link OptionValue} {@link AgentOptions#get} returns for it.
 */
public final class AgentOption<V extends OptionValue<?>> {

    /**
     * LIST options parse to String[], and the others to String, Boolean or Integer.
     */
    enum Type { STRING, BOOLEAN, INTEGER, LIST }

    private final String key;
    private final Type type;
    private final Object defaultValue;
    /**
     * When true, makeValue builds a FixedNullableOptionValue that keeps the null from bad text
     * instead of the default.
     */
    private final boolean nullable;
    private final String description;

    private AgentOption(final String key, final Type type, final Object defaultValue, final boolean nullable, final String description) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.description = description;
    }

    static AgentOption<FixedOptionValue<String>> string(final String key, final String defaultValue, final String description) {
        return new AgentOption<>(key, Type.STRING, defaultValue, false, description);
    }

    static AgentOption<FixedOptionValue<Boolean>> bool(final String key, final boolean defaultValue, final String description) {
        return new AgentOption<>(key, Type.BOOLEAN, defaultValue, false, description);
    }

    static AgentOption<FixedOptionValue<Integer>> integer(final String key, final int defaultValue, final String description) {
        return new AgentOption<>(key, Type.INTEGER, defaultValue, false, description);
    }

    /** A comma-separated list; blank entries are dropped. */
    static AgentOption<FixedOptionValue<String[]>> list(final String key, final String description) {
        // The default is an empty array, so an unset list reads as having no entries.
        return new AgentOption<>(key, Type.LIST, new String[0], false, description);
    }

    static AgentOption<FixedNullableOptionValue<Integer>> nullableInteger(final String key, final int defaultValue, final String description) {
        return new AgentOption<>(key, Type.INTEGER, defaultValue, true, description);
    }

    static AgentOption<FixedNullableOptionValue<Boolean>> nullableBoolean(final String key, final boolean defaultValue, final String description) {
        return new AgentOption<>(key, Type.BOOLEAN, defaultValue, true, description);
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    /** Builds the value: the default when unset; for an unparseable value null, or the default when not nullable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    V makeValue(final String fullPropertyName, final String text) {
        // Null text takes the default directly. Text that fails to parse gives null here, for
        // example "abc" for an integer option.
        Object value = text == null ? defaultValue : parse(text);
        if (nullable)
            return (V) new FixedNullableOptionValue(fullPropertyName, value, defaultValue);
        // The non-nullable case falls back: "abc" for an integer option with default 60 gives 60.
        return (V) new FixedOptionValue(fullPropertyName, value != null ? value : defaultValue);
    }

    /** The parsed value, or null when the text is not a value of this option's type. */
    Object parse(final String text) {
        final String trimmed = text.trim();
        switch (type) {
        case BOOLEAN:
            // Only true or false are accepted, in any case and with surrounding blanks. "yes" or
            // "1" give null.
            return "true".equalsIgnoreCase(trimmed) ? Boolean.TRUE : "false".equalsIgnoreCase(trimmed) ? Boolean.FALSE : null;
        case INTEGER:
            try {
                return Integer.valueOf(trimmed);
            } catch (NumberFormatException invalid) {
                return null;
            }
        case LIST:
            final ArrayList<String> entries = new ArrayList<>();
            // Splits the untrimmed text, so " a, ,b " gives [a, b], and blank text gives an empty
            // array rather than null.
            for (String entry : text.split(","))
                if (entry.trim().length() > 0)
                    entries.add(entry.trim());
            return entries.toArray(new String[0]);
        default:
            // STRING text is kept as given, untrimmed, so it never fails to parse.
            return text;
        }
    }
}
