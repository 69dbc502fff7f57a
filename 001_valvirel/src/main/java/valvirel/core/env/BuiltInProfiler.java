package valvirel.core.env;

import java.util.ArrayList;

import valvirel.core.logging.ConsoleLogger;

/**
 * Times the sections of the agent's start; the times go to the boot log as they are taken, and
 * again with a self-test failure report.
 */
public final class BuiltInProfiler {

    private static final ArrayList<String> SECTIONS = new ArrayList<>();

    private BuiltInProfiler() {
    }

    /** Records a section that began at the given System.nanoTime(). */
    public static void record(final String section, final long sinceNanos) {
        final String line = section + " (" + (System.nanoTime() - sinceNanos) / 1000000L + " ms)";
        synchronized (SECTIONS) {
            SECTIONS.add(line);
        }
        ConsoleLogger.getInstance().config(line);
    }

    public static void showNow() {
        synchronized (SECTIONS) {
            if (SECTIONS.isEmpty()) return;
            ConsoleLogger.getInstance().info("Agent start profile:");
            for (String section : SECTIONS)
                ConsoleLogger.getInstance().info("  " + section);
        }
    }
}
