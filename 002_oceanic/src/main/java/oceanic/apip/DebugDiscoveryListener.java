/*
 * Each of the three callbacks builds one header line and hands it to write, which appends the
 * header and any endpoint lines to the file in UTF-8. The file is opened and closed on every call,
 * so no handle stays open between discoveries. Write failures are printed to the agent console
 * stream and not thrown to the caller.
 */
package oceanic.apip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import oceanic.Messages;
import oceanic.configuration.Configuration;

/**
 * Takes the place of RemoteDiscoveryListener when apip.folder is set: discovery results are
 * appended to a local file instead of being sent to the controller.
 */
public class DebugDiscoveryListener {

    private final File file;

    public DebugDiscoveryListener(final File file) {
        this.file = file;
    }

    public void discoveryStarted(final long discoveryTimestamp) {
        write("API discovery started " + new Date(discoveryTimestamp), null);
    }

    public void discoveryCompleted(final Collection<String> discoveredEndpoints) {
        write("API discovery completed: " + discoveredEndpoints.size() + " endpoint(s)", discoveredEndpoints);
    }

    public void discoveryFailed(final Throwable t) {
        write("API discovery failed: " + t, null);
    }

    /**
     * Synchronized on this listener, so the header and endpoint lines of concurrent callbacks do
     * not interleave; a null lines argument writes only the header.
     */
    private synchronized void write(final String header, final Collection<String> lines) {
        try {
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            try {
                out.println(header);
                if (lines != null)
                    for (final String line : lines)
                        out.println(line);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The IOException is reported and swallowed, so a failed write does not fail the
            // discovery callback.
            Configuration.getSystemErr().println(Messages.ERROR_PREFIX + "unable to write " + file + ": " + e);
        }
    }
}
