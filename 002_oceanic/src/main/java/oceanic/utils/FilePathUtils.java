package oceanic.utils;

import java.io.File;
import java.io.IOException;

public final class FilePathUtils {

    private FilePathUtils() {
    }

    /** The canonical path, or the absolute one when it cannot be resolved. */
    public static String normalize(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** The path with this platform's separators; relative paths stay relative. */
    public static String normalize(final String path) {
        return new File(path.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getPath();
    }

    public static File normalizedFile(final String path) {
        return new File(normalize(new File(normalize(path))));
    }

    /** The path itself when absolute, else resolved against base (the working folder when null). */
    public static File makeAbsoluteFile(final File base, final String path) {
        final File file = new File(normalize(path));
        return new File(normalize(file.isAbsolute() ? file : new File(base, file.getPath())));
    }

    public static String makeAbsolute(final File base, final String path) {
        return makeAbsoluteFile(base, path).getPath();
    }
}
