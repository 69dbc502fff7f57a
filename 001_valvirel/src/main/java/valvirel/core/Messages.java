/*
 * Builds the core's user-facing texts by joining the given values into fixed wording. Each method
 * is a pure string function with no state.
 */
package valvirel.core;

/**
 * User-facing texts of the core.
 */
public final class Messages
{

    private Messages()
    {
    }

    public static String unsupportedByArmr(String runtimeName, String runtimeVersion)
    {
        return "ARMR patches are not supported on " + runtimeName + " " + runtimeVersion + "; the system compiler is used.";
    }

    public static String optionsTableFullTitle(String tableName)
    {
        return "AAMS Agent options: " + tableName;
    }

    public static String loggingPropertiesAreInvalid(String detail)
    {
        return "Security event logging is disabled: its properties are invalid. " + detail;
    }

    /**
     * The caller passes nanoseconds it has already divided down to whole milliseconds.
     */
    public static String coreStarted(long millis)
    {
        return "AAMS Agent core started in " + millis + " ms";
    }
}
