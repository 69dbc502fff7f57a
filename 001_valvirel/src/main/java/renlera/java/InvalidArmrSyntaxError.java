/*
 * Unchecked error for bad syntax, carrying an optional file path as a plain String. The
 * message-only constructor leaves that path null.
 */
package renlera.java;

/**
 * Exception thrown when invalid ARMR syntax is found.
 */
public class InvalidArmrSyntaxError extends RuntimeException {

    private final String filePath;

    public InvalidArmrSyntaxError(String message, String filePath) {
        super(message);

        this.filePath = filePath;
    }

    public InvalidArmrSyntaxError(String message) {
        super(message);

        this.filePath = null;
    }

    public String getFilePath() {
        return filePath;
    }
}
