/*
 * Opens the agent jar that Main locates and returns the Implementation-Version main attribute of
 * its manifest, or null when there is no manifest or no such attribute. A missing jar or a read
 * error raises IOException, and the jar file is closed either way.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import valvirel.core.Main;

/**
 * Reads the manifest of the agent's core jar.
 */
public final class JarManifestHelper {

    private JarManifestHelper() {
    }

    public static String getImplementationVersion() throws IOException {
        final File jar = Main.getAgentJarFile();
        if (jar == null || !jar.isFile()) throw new IOException("Agent jar not found: " + jar);
        try (JarFile jarFile = new JarFile(jar)) {
            return jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
    }
}
