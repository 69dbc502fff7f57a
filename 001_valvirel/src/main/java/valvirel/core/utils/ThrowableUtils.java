package valvirel.core.utils;

/**
 * Throwable helpers.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /** Throws the throwable as it is, checked or not, without declaring it. */
    public static RuntimeException rethrowAsUncheckedException(Throwable throwable) {
        throw ThrowableUtils.<RuntimeException>sneakyThrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
