package valvirel.core.agent.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oceanic.properties.AgentPropertiesImpl;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.logging.ConsoleLogger;

/**
 * The core's options, read from the settings the container exports: each key is looked up under
 * the container's prefixes, the last first, as the container lets the last one win.
 */
public final class AgentOptions {

    /** The option holders, in the order the boot log shows them. */
    private static final Class<?>[] CONFIGS = {UserOptionsAgentConfig.class, OceanicJarAgentConfig.class, TaintingAgentConfig.class, RecompilerAgentConfig.class, DebugOptionsAgentConfig.class};

    /** The options of the running agent: the last ones read. */
    private static volatile AgentOptions current;

    private final Map<String, String> settings;
    private final Map<AgentOption<?>, OptionValue<?>> values = new HashMap<>();

    public AgentOptions(final Map<String, String> settings) {
        this.settings = settings;
        current = this;
    }

    @SuppressWarnings("unchecked")
    public synchronized <V extends OptionValue<?>> V get(final AgentOption<V> option) {
        V value = (V) values.get(option);
        if (value == null) {
            String fullName = AgentPropertiesImpl.OCEANIC_PREFIX + option.getKey();
            String text = null;
            for (int i = AgentPropertiesImpl.PREFIXES.length - 1; i >= 0; i--) {
                final String prefix = AgentPropertiesImpl.PREFIXES[i];
                text = settings.get(prefix + option.getKey());
                if (text != null) {
                    fullName = prefix + option.getKey();
                    break;
                }
            }
            value = option.makeValue(fullName, text);
            if (text != null && option.parse(text) == null)
                ConsoleLogger.getInstance().warning(text + " is not a valid value for " + fullName);
            values.put(option, value);
        }
        return value;
    }

    /** The options of the running agent, or null before it starts. */
    public static AgentOptions getCurrent() {
        return current;
    }

    /** True when the running agent has the option on: true, or a non-empty text or list. */
    public static boolean isEnabled(final AgentOption<?> option) {
        final AgentOptions options = current;
        final Object value = options == null ? null : options.get(option).getValue();
        return Boolean.TRUE.equals(value) || (value instanceof String && ((String) value).trim().length() > 0)
                || (value instanceof String[] && ((String[]) value).length > 0);
    }

    /** Shows every option with its value in the boot log, one table per option holder. */
    public void logOptions() {
        for (Class<?> config : CONFIGS) {
            final OptionsTableBuffer table = new OptionsTableBuffer(config.getSimpleName());
            for (Field field : config.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != AgentOption.class)
                    continue;
                try {
                    final AgentOption<?> option = (AgentOption<?>) field.get(null);
                    final OptionValue<?> value = get(option);
                    final Object shown = value.getValue();
                    table.addOptionTableInfo(value.getFullPropertyName(),
                            shown instanceof String[] ? Arrays.toString((String[]) shown) : String.valueOf(shown), option.getDescription());
                } catch (IllegalAccessException unexpected) {
                    throw new IllegalStateException(unexpected);
                }
            }
            table.logConfig();
        }
    }
}
