package valvirel.core.env;

/**
 * Marks the class loaders the agent creates itself.
 */
public interface ValvirelClassLoader {
}
