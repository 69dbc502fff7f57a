/*
 * Hands out counters, histograms and log record builders that wrap the library's API types and
 * resolve against OpenTelemetry.INSTANCE lazily. Each counter and histogram checks the shared
 * INSTANCE field on every record until it is set. Then it builds its instrument once, from the
 * scope, name, description and unit captured at creation, and keeps it in a volatile field. The
 * shorter add and record overloads fill in empty attributes and the current context and go through
 * the three-argument form, so the binding check lives in one place. The log record builder, by
 * contrast, reads INSTANCE only once, when it is created.
 */
package valvirel.otel;

import valvirel.otel.io.opentelemetry.context.Context;

/**
 * Instruments and log records that can be used before telemetry starts, e.g. by static fields
 * that are set up while the agent starts. Each instrument binds to the meter of the started
 * telemetry on its first use after {@link OpenTelemetry#initialize}; until then what it records is
 * dropped, as with telemetry off.
 */
public final class DeferredInstruments {

    private DeferredInstruments() {
    }

    /**
     * Captures the four strings for a later build, so the returned wrapper can sit in a static
     * field and be called at once, even while INSTANCE is still null.
     */
    public static LongCounter longCounter(final String scope, final String name, final String description, final String unit) {
        return new LongCounter(new valvirel.otel.io.opentelemetry.api.metrics.LongCounter() {
            // Null until the first call that finds INSTANCE set; volatile so an instrument built
            // on one thread is seen by the others.
            private volatile valvirel.otel.io.opentelemetry.api.metrics.LongCounter bound;

            private valvirel.otel.io.opentelemetry.api.metrics.LongCounter bound() {
                // While INSTANCE is null nothing is cached and the next call checks again; once
                // bound, the built counter is reused and INSTANCE is not read again.
                if (bound == null && OpenTelemetry.INSTANCE != null)
                    bound = OpenTelemetry.INSTANCE.getMeter(scope).counterBuilder(name).setDescription(description).setUnit(unit).build();
                return bound;
            }

            @Override
            public void add(long value) {
                add(value, valvirel.otel.io.opentelemetry.api.common.Attributes.empty(), Context.current());
            }

            @Override
            public void add(long value, valvirel.otel.io.opentelemetry.api.common.Attributes attributes) {
                add(value, attributes, Context.current());
            }

            @Override
            public void add(long value, valvirel.otel.io.opentelemetry.api.common.Attributes attributes, Context context) {
                final valvirel.otel.io.opentelemetry.api.metrics.LongCounter counter = bound();
                if (counter != null)
                    counter.add(value, attributes, context);
            }
        });
    }

    /**
     * Same lazy binding as longCounter, but builds a histogram from the same four captured
     * strings.
     */
    public static DoubleHistogram doubleHistogram(final String scope, final String name, final String description, final String unit) {
        return new DoubleHistogram(new valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram() {
            private volatile valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram bound;

            private valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram bound() {
                if (bound == null && OpenTelemetry.INSTANCE != null)
                    bound = OpenTelemetry.INSTANCE.getMeter(scope).histogramBuilder(name).setDescription(description).setUnit(unit).build();
                return bound;
            }

            @Override
            public void record(double value) {
                record(value, valvirel.otel.io.opentelemetry.api.common.Attributes.empty(), Context.current());
            }

            @Override
            public void record(double value, valvirel.otel.io.opentelemetry.api.common.Attributes attributes) {
                record(value, attributes, Context.current());
            }

            @Override
            public void record(double value, valvirel.otel.io.opentelemetry.api.common.Attributes attributes, Context context) {
                final valvirel.otel.io.opentelemetry.api.metrics.DoubleHistogram histogram = bound();
                if (histogram != null)
                    histogram.record(value, attributes, context);
            }
        });
    }

    /** A log record builder of the started telemetry, or one whose record goes nowhere before it starts. */
    public static LogRecordBuilder logRecordBuilder(final String scope) {
        // Read once here: a builder made before initialize stays on the no-op logs bridge, even if
        // telemetry starts afterwards.
        final valvirel.otel.io.opentelemetry.api.OpenTelemetry instance = OpenTelemetry.INSTANCE;
        return new LogRecordBuilder((instance != null ? instance : valvirel.otel.io.opentelemetry.api.OpenTelemetry.noop())
                .getLogsBridge().get(scope).logRecordBuilder());
    }
}
