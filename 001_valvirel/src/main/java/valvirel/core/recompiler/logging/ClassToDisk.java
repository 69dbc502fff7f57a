package valvirel.core.recompiler.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Writes recompiled classes, and their originals, under a folder for debugging:
 * {@code <dir>/<slash name>.class} and {@code <dir>/<slash name>.orig.class}. Off without a folder.
 */
public final class ClassToDisk {

    private final File dir;

    /** @param dir null or empty for off */
    public ClassToDisk(String dir) {
        this.dir = dir == null || dir.trim().isEmpty() ? null : new File(dir.trim());
    }

    public boolean isEnabled() {
        return dir != null;
    }

    public void write(String slashName, byte[] original, byte[] recompiled) {
        if (dir == null) {
            return;
        }
        write(new File(dir, slashName + ".orig.class"), original);
        write(new File(dir, slashName + ".class"), recompiled);
    }

    private static void write(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException failed) {
            VMLog.info(LogCategory.RECOMPILER, "Cannot write " + file + ": " + failed);
        }
    }
}
