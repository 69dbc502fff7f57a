/*
 * Builds one OpenTelemetry SDK from a TelemetryConfig, with tracer, meter and logger providers
 * that share one resource and export over OTLP HTTP to paths under the configured base endpoint.
 * Each exporter gets its own thread pool and a component loader that supplies only the custom HTTP
 * sender provider, so exporter and OkHttp threads run their work inside the privileged context.
 * The enabled tracer provider, the metric reader and the logger provider each register a JVM
 * shutdown hook that closes them in that context.
 */
package valvirel.otel.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import valvirel.core.privileges.PrivilegedContextController;
import valvirel.otel.TelemetryConfig;
import valvirel.otel.io.opentelemetry.common.ComponentLoader;
import valvirel.otel.io.opentelemetry.exporter.internal.http.HttpSenderProvider;
import valvirel.otel.io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import valvirel.otel.io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import valvirel.otel.io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import valvirel.otel.io.opentelemetry.sdk.OpenTelemetrySdk;
import valvirel.otel.io.opentelemetry.sdk.internal.DaemonThreadFactory;
import valvirel.otel.io.opentelemetry.sdk.logs.LogRecordProcessor;
import valvirel.otel.io.opentelemetry.sdk.logs.SdkLoggerProvider;
import valvirel.otel.io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import valvirel.otel.io.opentelemetry.sdk.logs.export.LogRecordExporter;
import valvirel.otel.io.opentelemetry.sdk.metrics.Aggregation;
import valvirel.otel.io.opentelemetry.sdk.metrics.InstrumentSelector;
import valvirel.otel.io.opentelemetry.sdk.metrics.SdkMeterProvider;
import valvirel.otel.io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import valvirel.otel.io.opentelemetry.sdk.metrics.View;
import valvirel.otel.io.opentelemetry.sdk.metrics.export.MetricExporter;
import valvirel.otel.io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import valvirel.otel.io.opentelemetry.sdk.resources.Resource;
import valvirel.otel.io.opentelemetry.sdk.resources.ResourceBuilder;
import valvirel.otel.io.opentelemetry.sdk.trace.SdkTracerProvider;
import valvirel.otel.io.opentelemetry.sdk.trace.SpanProcessor;
import valvirel.otel.io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import valvirel.otel.io.opentelemetry.sdk.trace.export.SpanExporter;
import valvirel.otel.io.opentelemetry.sdk.trace.samplers.Sampler;

public class OpenTelemetrySdkConfig {

	public static OpenTelemetrySdk createOpenTelemetrySdk(TelemetryConfig config) {
		// Built once and passed to all three providers, so all their telemetry carries the same
		// attributes.
		Resource resource = createResource(config);
		return OpenTelemetrySdk.builder()
				.setTracerProvider(createTracerProvider(config, resource))
				.setMeterProvider(createMeterProvider(config, resource))
				.setLoggerProvider(createLoggerProvider(config, resource))
				.build();
	}

	private static Resource createResource(TelemetryConfig config) {
		// Starts from the SDK default resource; config attributes are put afterwards, so a config
		// key equal to a default key replaces the default value.
		ResourceBuilder builder = Resource.getDefault().toBuilder();
		for (Map.Entry<String, String> entry : config.getResourceAttributes().entrySet()) {
			builder.put(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	private static SdkTracerProvider createTracerProvider(TelemetryConfig config, Resource resource) {
		// With tracing off, the provider samples nothing and has no exporter, resource or shutdown
		// hook.
		if (!config.isTracingEnabled()) {
			return SdkTracerProvider.builder()
					.setSampler(Sampler.alwaysOff())
					.build();
		}
		SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
				.setResource(resource)
				.addSpanProcessor(createBatchSpanProcessor(createOtlpHttpSpanExporter(config)))
				.setSampler(Sampler.traceIdRatioBased(config.getTraceSampleRate()))
				.build();
		// As the logger provider: spans still queued at JVM exit are exported.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
                runInPrivilegedContext(tracerProvider::close);
			}
		});
		return tracerProvider;
	}

	private static SpanExporter createOtlpHttpSpanExporter(TelemetryConfig config) {
		return OtlpHttpSpanExporter.builder()
				.setEndpoint(config.getBaseEndpoint() + "/v1/traces")
				.setComponentLoader(ComponentLoaderImpl.INSTANCE)
				.setExecutorService(createExecutor())
				.build();
	}

	private static SpanProcessor createBatchSpanProcessor(SpanExporter spanExporter) {
		return BatchSpanProcessor.builder(spanExporter).build();
	}

	private static SdkMeterProvider createMeterProvider(TelemetryConfig config, Resource resource) {
		SdkMeterProviderBuilder builder = SdkMeterProvider.builder()
				.setResource(resource)
				.registerMetricReader(createPeriodicMetricReader(config, createOtlpHttpMetricExporter(config)));

		// Each excluded name gets a view with the drop aggregation, so the instrument with that
		// name records nothing and is never exported.
		for (String metric : config.getExcludedMetrics()) {
			builder.registerView(InstrumentSelector.builder().setName(metric).build(),
					View.builder().setAggregation(Aggregation.drop()).build());
		}

		return builder.build();
	}

	private static PeriodicMetricReader createPeriodicMetricReader(TelemetryConfig config, MetricExporter metricExporter) {
		PeriodicMetricReader reader = PeriodicMetricReader.builder(metricExporter)
				.setInterval(Duration.ofSeconds(config.getFlushIntervalSeconds()))
				.build();
		// At exit the hook shuts down this reader rather than the meter provider.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
                runInPrivilegedContext(reader::shutdown);
			}
		});
		return reader;
	}

	private static MetricExporter createOtlpHttpMetricExporter(TelemetryConfig config) {
		return OtlpHttpMetricExporter.builder()
				.setEndpoint(config.getBaseEndpoint() + "/v1/metrics")
				.setComponentLoader(ComponentLoaderImpl.INSTANCE)
				.setExecutorService(createExecutor())
				.build();
	}

	private static SdkLoggerProvider createLoggerProvider(TelemetryConfig config, Resource resource) {
		// Unlike the tracer provider, this provider always gets an exporter and a shutdown hook,
		// whatever the config says.
		SdkLoggerProvider loggerProvider = SdkLoggerProvider.builder()
				.setResource(resource)
				.addLogRecordProcessor(createBatchLogRecordProcessor(createOtlpHttpLogRecordExporter(config)))
				.build();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
                runInPrivilegedContext(loggerProvider::close);
			}
		});
		return loggerProvider;
	}

	private static LogRecordProcessor createBatchLogRecordProcessor(LogRecordExporter logRecordExporter) {
		return BatchLogRecordProcessor.builder(logRecordExporter).build();
	}

	private static LogRecordExporter createOtlpHttpLogRecordExporter(TelemetryConfig config) {
		return OtlpHttpLogRecordExporter.builder()
				.setEndpoint(config.getBaseEndpoint() + "/v1/logs")
				.setComponentLoader(ComponentLoaderImpl.INSTANCE)
				.setExecutorService(createExecutor())
				.build();
	}

	private static ThreadPoolExecutor createExecutor() {
		// A core size of 0 with a SynchronousQueue keeps no idle threads and starts a new thread
		// whenever no free one can take a task; idle threads end after 60 seconds. Threads come
		// from a daemon factory named okhttp-dispatch and run each task in the privileged context.
		return new ThreadPoolExecutor(
				0,
				Integer.MAX_VALUE,
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				new PrivilegedThreadFactory(new DaemonThreadFactory("okhttp-dispatch")));
	}

	/**
	 * Only HttpSenderProvider lookups return a component; any other class gets an empty list.
	 */
	private static class ComponentLoaderImpl implements ComponentLoader {

		final static ComponentLoaderImpl INSTANCE = new ComponentLoaderImpl();

		@SuppressWarnings("unchecked")
		@Override
		public <T> Iterable<T> load(Class<T> componentClass) {
			ArrayList<T> components = new ArrayList<>();
			if (componentClass == HttpSenderProvider.class) {
				// Each call creates a new provider with a factory that has no delegate, so OkHttp
				// task threads also run in the privileged context.
				components.add((T) new HttpSenderProviderImpl(new PrivilegedThreadFactory()));
			}
			return components;
		}

	}

	private static class PrivilegedThreadFactory implements ThreadFactory {

		private final ThreadFactory factory;

		public PrivilegedThreadFactory(ThreadFactory factory) {
            this.factory = factory;
		}

		/**
		 * With no delegate, newThread creates plain threads with default settings.
		 */
		public PrivilegedThreadFactory() {
			this.factory = null;
		}

		@Override
		public Thread newThread(Runnable r) {
			// The runnable is wrapped before the thread is made, so the privileged context covers
			// the thread's whole run.
			return factory != null ? factory.newThread(() -> runInPrivilegedContext(r)) :
					new Thread(() -> runInPrivilegedContext(r));
		}
	}

    /**
     * If getting the controller is interrupted, r is skipped and never runs. Otherwise the context
     * starts before r and ends in finally, so it is closed even when r throws.
     */
    private static void runInPrivilegedContext(Runnable r) {
		PrivilegedContextController controller;
		try {
			controller = TelemetryPrivilegedContext.getPrivilegedContextController();
		} catch (InterruptedException e) {
			return;
		}
		controller.startPrivilegedContext();
		try {
			r.run();
		} finally {
			controller.endPrivilegedContext();
		}
	}

}
