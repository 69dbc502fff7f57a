package valvirel.core.utils;

/**
 * Thrown by the constructor of an agent class that must not be instantiated.
 */
public class AgentInstantiationError extends Error {

    private static final long serialVersionUID = 1L;

    public AgentInstantiationError(String message) {
        super(message);
    }
}
