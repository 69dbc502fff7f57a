package oceanic.utils;

import java.lang.management.ManagementFactory;

/** Finds this JVM's process id (used in log file names and the transport debug log). */
public final class VMManagementHelper {

    static final String UNKNOWN_PID = "0";

    private VMManagementHelper() {
    }

    public static PidResult getPidResult() {
        try {
            // The runtime name is "pid@host" on the JVMs the agent supports.
            final String name = ManagementFactory.getRuntimeMXBean().getName();
            final String pid = name.substring(0, name.indexOf('@'));
            Long.parseLong(pid);
            return new PidResult(pid, null);
        } catch (Exception e) {
            return new PidResult(UNKNOWN_PID, e);
        }
    }

    public static final class PidResult {
        private final String pid;
        private final Throwable error;

        PidResult(final String pid, final Throwable error) {
            this.pid = pid;
            this.error = error;
        }

        public String getPid() {
            return pid;
        }

        public boolean hasError() {
            return error != null;
        }

        public Throwable getError() {
            return error;
        }
    }
}
