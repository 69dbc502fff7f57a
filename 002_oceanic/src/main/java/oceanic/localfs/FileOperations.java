package oceanic.localfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oceanic.logger.Logger;

public final class FileOperations {

    private FileOperations() {
    }

    /** Copies the file to "name.bak" beside it, replacing an older backup; nothing if it is missing. */
    public static void makeBackup(final Logger logger, final File file) throws IOException {
        if (!file.isFile())
            return;
        final File backup = new File(file.getPath() + ".bak");
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.debug("backup of " + file.getPath() + " written to " + backup.getPath());
    }
}
