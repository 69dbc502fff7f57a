/*
 * Unchecked exception for an invalid app, optionally carrying the ArmrString file path it came
 * from. The two constructors without a path leave that path null.
 */
package renlera.java;

import renlera.api.ArmrString;

/**
 * Exception thrown when an ARMR app is invalid.
 */
public class InvalidArmrAppException extends RuntimeException {

    private final ArmrString filePath;

    public InvalidArmrAppException(ArmrString filePath, String message, Throwable throwable) {
        super(message, throwable);

        this.filePath = filePath;
    }

    public InvalidArmrAppException(ArmrString filePath, String message) {
        super(message);

        this.filePath = filePath;
    }

    public InvalidArmrAppException(String message) {
        super(message);

        this.filePath = null;
    }

    public InvalidArmrAppException(String message, Throwable throwable) {
        super(message, throwable);

        this.filePath = null;
    }

    /**
     * Returns null when the exception was built with one of the path-less constructors, so callers
     * must check before using it.
     */
    public ArmrString getFilePath() {
        return filePath;
    }
}
