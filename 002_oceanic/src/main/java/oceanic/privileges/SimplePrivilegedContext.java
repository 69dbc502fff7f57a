package oceanic.privileges;

/**
 * Marks the current thread as doing the agent's own work (rule downloads, telemetry export), so
 * that work is told apart from the application's. Calls nest; each start needs a matching end.
 */
public class SimplePrivilegedContext {

    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public void startPrivilegedContext() {
        depth.get()[0]++;
    }

    public void endPrivilegedContext() {
        final int[] current = depth.get();
        if (current[0] > 0)
            current[0]--;
    }
}
