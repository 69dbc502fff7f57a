package oceanic.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oceanic.logger.Logger;

public final class FileOperations {

    private FileOperations() {
    }

    /** Copies the file to "name.bak" beside it, replacing an older backup; nothing if it is missing. */
    public static void makeBackup(final Logger logger, final File file) throws IOException {
        if (!file.isFile())
            return;
        final File backup = new File(file.getPath() + ".bak");
        final InputStream in = new FileInputStream(file);
        try {
            final OutputStream out = new FileOutputStream(backup);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        logger.debug("backup of " + file.getPath() + " written to " + backup.getPath());
    }
}
