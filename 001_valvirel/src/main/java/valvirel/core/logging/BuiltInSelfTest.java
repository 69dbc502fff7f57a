/*
 * Enumerates built-in self-test categories, each with an on/off flag and a description. configure
 * applies one list of option commands at most once: it enables or disables categories, records a
 * report directory and may log a settings table. Callers use the failIfEnabled family on a
 * category. When the category is enabled, fail emits a FATAL telemetry record, builds a text
 * report of the cause, the host jar, the current thread and all threads, logs it, optionally
 * writes it to a file and exits the JVM. When the category is disabled, only an ERROR telemetry
 * record is emitted and the call returns.
 */
package valvirel.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.Main;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.TraceExceptions;
import valvirel.core.metrics.Metrics;
import valvirel.core.utils.StringUtils;
import valvirel.otel.KeyValue;
import valvirel.otel.LogRecordBuilder;
import valvirel.otel.Severity;
import valvirel.otel.Value;

/**
 * Built-in self-test categories. A failure in an enabled category is reported
 * and shuts down the JVM; otherwise it is only logged to telemetry.
 */
public enum BuiltInSelfTest {

	/**
	 * The lowercased constant name is the command word matched by configure and shown in the
	 * settings table. The description appears in that table and in the telemetry body.
	 */
	API_PROTECT            ("API Protection"),
	ARMR                   ("ARMR Engine"),
	ARMR_PATCH             ("Patch"),
	CLASSLOADING           ("Class Loading"),
	DE_ESCALATION          ("Privilege De-escalation"),
	ENVIRONMENT            ("Environment"),
	HTTP_INPUT             ("HTTP Input"),
	HTTP_CSRF              ("HTTP CSRF"),
	LEXING                 ("Tainted Lexical Analysis"),
	LOGGING                ("Security Logging"),
	NET                    ("Network"),
	RECOMPILER             ("Recompiler"),
	REFLECTION             ("Reflection"),
	SERVLET                ("Servlet API"),
	SQL                    ("SQL API"),
	TAINTDATA              ("Memory Tainting Metadata"),
	TAINTING               ("Memory Tainting"),
	TO_STRING              ("toString usage limited to debugging"),
	TRAMPOLINES            ("Trampolines"),
	XXE                    ("External XML Entities")
	;

	private static final String SHOW_COMMAND = "show";
	private static final String ALL_COMMAND = "all";
	private static final String STAR_COMMAND = "*";
	private static final String FILE_COMMAND = "file=";
	private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
	private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
	private static final String REPORT_FILE_SUFFIX = ".log";
	/**
	 * Stays null until a file= command names an existing, writable directory. While it is null,
	 * publishReportAndShutdown writes no report file.
	 */
	private static String reportDirectory;
	/**
	 * Set by the first configure call that gets a non-empty list, so later calls change nothing.
	 */
	private static boolean configured;

	/**
	 * False for every category until configure enables it.
	 */
	private boolean enabled;
	private final String description;
	/**
	 * Shared empty list sent as details whenever details is null or empty.
	 */
	private static final Value<?> EMPTY_VALUE_LIST = Value.of(new Value<?>[0]);

	/**
	 * Configure those self-tests enabled on a configuration option.
	 */
	public static void configure(final FixedOptionValue<String[]> commands) {
		// Only the first non-empty configuration is applied, including the report directory.
		if (commands.getValue().length != 0 && !configured) {
			// Set before any command is parsed, so a list made only of invalid commands still uses
			// up the single configuration.
			configured = true;
			boolean showSettings = false;
			for (String cmd : commands.getValue()) {
				// Trimming lets " sql " match SQL, and lets a blank entry become empty so the
				// final branch skips it.
				cmd = cmd.trim();
				if (cmd.equalsIgnoreCase(SHOW_COMMAND)) {
					showSettings = true;
				} else if (cmd.equalsIgnoreCase(ALL_COMMAND) || cmd.equalsIgnoreCase(STAR_COMMAND)) {
					// Commands are applied in list order, so a later "-name" still wins. For
					// example, ["all", "-xxe"] enables every category except XXE, while ["-xxe",
					// "all"] enables all of them.
					final BuiltInSelfTest[] all = BuiltInSelfTest.class.getEnumConstants();
					for (BuiltInSelfTest category : all) {
						category.enable();
					}
				} else if (cmd.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
					String path = cmd.substring(FILE_COMMAND.length(), cmd.length());
					try {
						File file = new File(path);
						// If the path is not a writable directory, only a severe message is logged
						// and reportDirectory keeps its previous value. If the list has several
						// valid file= commands, the last one wins.
						if (!file.isDirectory()) { throw new IOException("Invalid directory"); }
						if (!file.canWrite()) { throw new IOException("Cannot write to directory"); }
						reportDirectory = file.getCanonicalPath();
					} catch (IOException invalid) {
						String message = invalid.getMessage();
						ConsoleLogger.getInstance().severe("Invalid file=" + path + " for " +
								commands.getFullPropertyName() + ": " + (message != null? message : invalid.toString()));
					}
				} else if (cmd.length() > 0) {
					try {
						// A leading '-' disables the category. The rest is uppercased to match a
						// constant name, so "-sql" disables SQL. An unknown name, or a lone "-"
						// (which leaves an empty name), makes Enum.valueOf throw
						// IllegalArgumentException, which is reported below.
						final boolean disable = cmd.charAt(0) == '-';
						final String optionUpperCase = cmd.substring(disable ? 1 : 0, cmd.length()).toUpperCase();
						final BuiltInSelfTest category = Enum.valueOf(BuiltInSelfTest.class, optionUpperCase);
						if (disable) {
							category.disable();
						} else {
							category.enable();
						}
					} catch (IllegalArgumentException invalid) {
						ConsoleLogger.getInstance().severe("Invalid option '" + cmd + "' for " +
								commands.getFullPropertyName());
					}
				}
			}
			// Any enabled category forces the settings table. The break limits the debug message
			// to one line however many categories are enabled.
			for (BuiltInSelfTest next : values()) {
				if (next.isEnabled()) {
					showSettings = true;
					ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
							"Enabled " + commands.getFullPropertyName());
					break;
				}
			}
			if (showSettings) {
				showSettings();
			}
		}
	}

	/**
	 * Logs one row per category: its lowercased name, "true" or "false", and its description.
	 */
	private final static void showSettings() {
		OptionsTableBuffer  tableBuffer = new OptionsTableBuffer("Built-In-Self-Test Flags");
		for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
			String command = test.toString().toLowerCase();
			String value = String.valueOf(test.enabled);
			String description = test.description;
			tableBuffer.addOptionTableInfo(command, value, description);
		}
		tableBuffer.logInfo();
	}

	private BuiltInSelfTest(final String description) {
		this.description = description;
	}

	private void enable() {
		this.enabled = true;
	}

	private void disable() {
		this.enabled = false;
	}

	public boolean isEnabled() { return this.enabled; }

	public void failIfEnabled() {
		// Uses the category description as the cause, so the report and telemetry still carry a
		// readable text.
		failIfEnabled(description);
	}

	@DontInline
	public void failIfEnabled(final Object cause) {
		// When enabled, fail ends in System.exit. When disabled, the condition is only recorded as
		// an ERROR telemetry record and execution continues.
		if (isEnabled()) {
			fail(cause);
		} else {
			telemetryLog(cause, null, false);
		}
	}

	@DontInline
	public UnsupportedOperationException failIfEnabledWithThrow(final Object cause) {
		if (isEnabled()) {
			fail(cause);
		} else {
			telemetryLog(cause, null, false);
		}
		// Returns the exception instead of throwing it, so a caller can write throw
		// failIfEnabledWithThrow(e) and satisfy the compiler when the category is disabled.
		return unsupported(cause);
	}

	@DontInline
	public UnsupportedOperationException failIfEnabledWithThrow() {
		return failIfEnabledWithThrow(null);
	}

	@DontInline
	public void failIfEnabled(final Object cause, String... details) {
		if (isEnabled()) {
			fail(cause, details);
		} else {
			telemetryLog(cause, details, false);
		}
	}

	/**
	 * A Throwable cause gives its message and is chained as the exception's cause. Any other
	 * non-null cause gives its toString. A null cause gives neither. The catch keeps a failing
	 * getMessage or toString from replacing the result.
	 */
	private UnsupportedOperationException unsupported(final Object cause) {
		String message = null;
		Throwable throwable = null;
		try {
			if (cause instanceof Throwable) {
				throwable = (Throwable)cause;
				message = throwable.getMessage();
			} else if (cause != null) {
				message = cause.toString();
			}
		} catch (Throwable ignore) {
				// ignore
		}
		return new UnsupportedOperationException(message, throwable);
	}
	
	@DontInline
	public void fail(final Object cause) {
		fail(cause, (String[]) null);
	}

	@DontInline
	public UnsupportedOperationException failWithThrow(final Object cause) {
		return failWithThrow(cause, (String[]) null);
	}
	
	@DontInline
	public void fail(final Object cause, String... details) {
		// Telemetry goes out first, marked FATAL, before any report text is built. The 4096-byte
		// buffer is only an initial size; the report can grow past it.
		telemetryLog(cause, details, true);
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		final PrintStream ps = new PrintStream(buffer);
		printTestInfo(ps, this);
		printDetailAndCause(ps, cause, details);

		ps.print("Host binary: ");
		printJarManifest(ps, Main.getAgentJarFile());
		printCurrentThreadInfo(ps);
		printProcessInfo(ps);
		publishReportAndShutdown(buffer.toByteArray());
	}

	public UnsupportedOperationException failWithThrow(final Object cause, String... details) {
		fail(cause,details);
		// This line runs only if fail returned, which means System.exit did not stop this thread,
		// hence this message.
		return unsupported("JVM shutdown failed");
	}

	private static void printTestInfo(final PrintStream ps, final BuiltInSelfTest test) {
		// print followed by println yields a line such as "An invalid condition was detected for
		// BuiltInSelfTest.SQL".
		ps.print("An invalid condition was detected for BuiltInSelfTest.");
		ps.println(test.name());
	}

	/**
	 * Prints a line such as "\"Title version V, Vendor\" at /abs/path.jar", leaving out any
	 * missing attribute. A null or non-file jar prints "unknown". If an IOException occurs, only
	 * the absolute path is printed.
	 */
	private static void printJarManifest(final PrintStream ps, final File binFile) {
		if (binFile == null || !binFile.isFile()) {
			ps.println("unknown");
			return;
		}
		try {
			final JarFile jar = new JarFile(binFile);
			Attributes attributes = jar.getManifest().getMainAttributes();
			final String title = attributes.getValue("Implementation-Title");
			final StringBuilder buffer = new StringBuilder();
			buffer.append('"');
			if (title != null) {
				buffer.append(title);
			}
			final String version = attributes.getValue("Implementation-Version");
			if (version != null) {
				buffer.append(" version " + version);
			}
			final String vendor = attributes.getValue("Implementation-Vendor");
			if (vendor != null) {
				buffer.append(", " + vendor);
			}
			jar.close();
			buffer.append("\" at ");
			ps.print(buffer.toString());
		} catch (IOException ignore) {
			// carry on
		}
		ps.println(binFile.getAbsolutePath());
	}

	/**
	 * Details are joined with single spaces. A Throwable cause prints its full stack trace and any
	 * other cause prints its string form. With no cause, the first stack frame outside Thread and
	 * this enum is printed, which shows where the failure call came from.
	 */
	private static void printDetailAndCause(final PrintStream ps, final Object cause, String... details) {
		if (details != null && details.length > 0) {
			ps.print("Detail: ");
			ps.println(StringUtils.join(" ", details));
		}
		ps.print("Caused by: ");
		if (cause instanceof Throwable) {
			((Throwable)cause).printStackTrace(ps);
		} else if (cause != null) {
			ps.println(String.valueOf(cause));
		} else {
			final StackTraceElement[] ste = removeThisClassFrames(Thread.currentThread().getStackTrace());
			final String info = ste.length > 0? ste[0].toString() : "unknown";
			ps.println(info);
		}
	}

	/**
	 * Skips the leading frames of Thread.getStackTrace and of this enum, and returns the rest
	 * starting at the first other frame. If every frame matches, the array is returned unchanged.
	 */
	private static StackTraceElement[] removeThisClassFrames(final StackTraceElement[] ste) {
		for (int i = 0; i < ste.length; i++) {
			final StackTraceElement s = ste[i];
			if (!s.getClassName().equals(Thread.class.getName()) &&
					!s.getClassName().equals(BuiltInSelfTest.class.getName()))
				return Arrays.copyOfRange(ste, i, ste.length);
		}
		return ste;
	}

	private static void printCurrentThreadInfo(final PrintStream ps) {
		ps.println("---------------  T H R E A D  ---------------");
		ps.print("Current thread: ");
		final Thread currentThread = Thread.currentThread();
		printThreadDetail(ps, currentThread);
		final StackTraceElement[] ste = removeThisClassFrames(currentThread.getStackTrace());
		// Each frame is printed as class.method(file:line), the same shape as a Java stack trace.
		for (StackTraceElement s : ste) {
			ps.print("\tat ");
			ps.print(s.getClassName());
			ps.print(".");
			ps.print(s.getMethodName());
			ps.print("(");
			ps.print(s.getFileName());
			ps.print(":");
			ps.print(s.getLineNumber());
			ps.println(")");
		}
	}

	private static void printProcessInfo(final PrintStream ps) {
		ps.println("---------------  P R O C E S S  ---------------");
		ps.println("Command line: ");
		// Prints "null" when the JVM does not set the sun.java.command property.
		ps.println(System.getProperty("sun.java.command"));
		ps.println("All threads: ( => current thread )");
		final Thread currentThread = Thread.currentThread();
		// Only the thread set of this snapshot is used. Each thread gets one line, and the current
		// thread is marked with "=>".
		final Map<Thread,StackTraceElement[]> allTraces = Thread.getAllStackTraces();
		for (Thread thread : allTraces.keySet()) {
			ps.print(thread == currentThread? "=>" : "  ");
			printThreadDetail(ps, thread);
		}
	}

	private static void printThreadDetail(final PrintStream ps, final Thread thread) {
		ps.print(thread.getClass().getName());
		ps.print(" \"");
		ps.print(thread.getName());
		ps.println('"');
	}

	/**
	 * Runs in this order: the profiler and exception traces are shown, the report is logged as
	 * severe, the report file is optionally written, then the JVM exits with status -1. The file
	 * name is WRTK-BIST- followed by a millisecond timestamp and .log. Any write error is
	 * swallowed so the exit still happens.
	 */
	private static void publishReportAndShutdown(final byte[] report) {
		BuiltInProfiler.showNow();
		TraceExceptions.showNow();
		ConsoleLogger.getInstance().severe(new String(report));
		if (reportDirectory != null) {
			try {
				StringBuilder reportName = new StringBuilder();
				reportName.append(REPORT_FILE_PREFIX);
				reportName.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
				reportName.append(REPORT_FILE_SUFFIX);
				File reportFile = new File(reportDirectory, reportName.toString());
				final FileOutputStream fout = new FileOutputStream(reportFile);
				fout.write(report);
				fout.flush();
				fout.close();
			} catch (Throwable e) {
				// carry on
			}
		}
		System.exit(-1);
	}

	/**
	 * The severity is FATAL when failing and ERROR otherwise. The cause goes through
	 * String.valueOf, so a null cause is sent as "null". The category name is set as the BIST_TYPE
	 * attribute.
	 */
	private void telemetryLog(final Object cause, final String[] details, boolean isFailure) {
		final LogRecordBuilder b = Metrics.logRecordBuilder();
		b.setSeverity(isFailure? Severity.FATAL : Severity.ERROR);
		b.setEventName("bist_failure");
		b.setBody(Value.of(new KeyValue[] {KeyValue.of("description", Value.of(description)),
				KeyValue.of("cause", Value.of(String.valueOf(cause))),
				KeyValue.of("details", toValueList(details))}));
		b.setAttribute(Metrics.BIST_TYPE, this.name());
		b.emit();
	}

	private static Value<?> toValueList(String[] strings) {
		if (strings == null || strings.length == 0)
			return EMPTY_VALUE_LIST;
		Value<?>[] values = new Value<?>[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// A null entry becomes an empty string, so the list always has one value per detail.
			values[i] = Value.of(strings[i] != null? strings[i] : "");
		}
		return Value.of(values);
	}

}
