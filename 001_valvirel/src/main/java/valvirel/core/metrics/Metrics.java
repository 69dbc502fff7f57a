package valvirel.core.metrics;

import valvirel.otel.AttributeKey;
import valvirel.otel.DeferredInstruments;
import valvirel.otel.DoubleHistogram;
import valvirel.otel.LogRecordBuilder;
import valvirel.otel.LongCounter;

/**
 * The agent's own telemetry: the instruments and attribute keys the recompilers and the built-in
 * self-test record with. Usable before telemetry starts; what is recorded then is dropped.
 */
public final class Metrics {

    private static final String SCOPE = "oceanic-agent";

    public static final AttributeKey<String> RECOMPILER_TYPE = AttributeKey.stringKey("recompiler.type");
    public static final AttributeKey<Long> CLASS_VERSION = AttributeKey.longKey("class.version");
    public static final AttributeKey<Boolean> SUCCESS = AttributeKey.booleanKey("success");
    public static final AttributeKey<String> BIST_TYPE = AttributeKey.stringKey("bist.type");

    public static final LongCounter RECOMPILER_CLASSES_RECOMPILED_COUNTER =
            DeferredInstruments.longCounter(SCOPE, "recompiler.classes.recompiled", "Classes passed through a recompiler", "{class}");
    public static final DoubleHistogram RECOMPILER_CLASSES_RECOMPILE_DURATION =
            DeferredInstruments.doubleHistogram(SCOPE, "recompiler.classes.recompile.duration", "Time taken to recompile one class", "ms");

    private Metrics() {
    }

    /** A new log record of the agent's telemetry; emit sends it. */
    public static LogRecordBuilder logRecordBuilder() {
        return DeferredInstruments.logRecordBuilder(SCOPE);
    }
}
