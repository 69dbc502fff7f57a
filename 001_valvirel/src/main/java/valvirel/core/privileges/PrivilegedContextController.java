package valvirel.core.privileges;

/**
 * Marks the current thread as doing the agent's own work between a start and its matching end.
 */
public interface PrivilegedContextController {

    void startPrivilegedContext();

    void endPrivilegedContext();
}
