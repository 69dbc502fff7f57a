package valvirel.core.logging;

/**
 * The parts of the core that write to the VM log ({@link VMLog}).
 */
public enum LogCategory {
    ARMR,
    LOGGING,
    RECOMPILER
}
