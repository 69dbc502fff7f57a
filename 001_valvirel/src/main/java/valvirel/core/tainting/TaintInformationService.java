package valvirel.core.tainting;

/**
 * Read-only view of the taint the agent tracks, for the checks that look at tainted input (for
 * example the SQL syntax verifiers).
 */
public interface TaintInformationService {

    /**
     * @return the per-character taint of the string, index by index, or null when it is not
     *         tainted. The array may be longer than the string.
     */
    TaintData[] getTaintData(String string);

    boolean isTainted(String string);
}
