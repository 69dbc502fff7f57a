/*
 * Wraps an OpenTelemetry API tracer provider and hands out this package's Tracer and TracerBuilder
 * wrappers, each built around the object the wrapped provider returns for the same arguments.
 */
package valvirel.otel;

public class TracerProvider {

	final valvirel.otel.io.opentelemetry.api.trace.TracerProvider inner;

	/**
	 * Package-private, so only code in this package can create a provider wrapper.
	 */
	TracerProvider(valvirel.otel.io.opentelemetry.api.trace.TracerProvider inner) {
		this.inner = inner;
	}

	public Tracer get(String instrumentationScopeName) {
		return new Tracer(inner.get(instrumentationScopeName));
	}

	public Tracer get(String instrumentationScopeName, String instrumentationScopeVersion) {
		return new Tracer(inner.get(instrumentationScopeName, instrumentationScopeVersion));
	}

	public TracerBuilder tracerBuilder(String instrumentationScopeName) {
		return new TracerBuilder(inner.tracerBuilder(instrumentationScopeName));
	}

}
