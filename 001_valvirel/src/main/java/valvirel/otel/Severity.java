/*
 * Mirrors the API's log severity levels one to one. Each constant keeps its matching API value in
 * inner so wrappers can pass it down, and fromInner maps an API value back to the wrapper
 * constant. The twenty-four leveled constants and UNDEFINED_SEVERITY_NUMBER must stay in step
 * across the constant list, the constructor arguments and the switch.
 */
package valvirel.otel;

public enum Severity {
  FATAL(valvirel.otel.io.opentelemetry.api.logs.Severity.FATAL),
  FATAL2(valvirel.otel.io.opentelemetry.api.logs.Severity.FATAL2),
  FATAL3(valvirel.otel.io.opentelemetry.api.logs.Severity.FATAL3),
  FATAL4(valvirel.otel.io.opentelemetry.api.logs.Severity.FATAL4),
  ERROR(valvirel.otel.io.opentelemetry.api.logs.Severity.ERROR),
  ERROR2(valvirel.otel.io.opentelemetry.api.logs.Severity.ERROR2),
  ERROR3(valvirel.otel.io.opentelemetry.api.logs.Severity.ERROR3),
  ERROR4(valvirel.otel.io.opentelemetry.api.logs.Severity.ERROR4),
  WARN(valvirel.otel.io.opentelemetry.api.logs.Severity.WARN),
  WARN2(valvirel.otel.io.opentelemetry.api.logs.Severity.WARN2),
  WARN3(valvirel.otel.io.opentelemetry.api.logs.Severity.WARN3),
  WARN4(valvirel.otel.io.opentelemetry.api.logs.Severity.WARN4),
  INFO(valvirel.otel.io.opentelemetry.api.logs.Severity.INFO),
  INFO2(valvirel.otel.io.opentelemetry.api.logs.Severity.INFO2),
  INFO3(valvirel.otel.io.opentelemetry.api.logs.Severity.INFO3),
  INFO4(valvirel.otel.io.opentelemetry.api.logs.Severity.INFO4),
  DEBUG(valvirel.otel.io.opentelemetry.api.logs.Severity.DEBUG),
  DEBUG2(valvirel.otel.io.opentelemetry.api.logs.Severity.DEBUG2),
  DEBUG3(valvirel.otel.io.opentelemetry.api.logs.Severity.DEBUG3),
  DEBUG4(valvirel.otel.io.opentelemetry.api.logs.Severity.DEBUG4),
  TRACE(valvirel.otel.io.opentelemetry.api.logs.Severity.TRACE),
  TRACE2(valvirel.otel.io.opentelemetry.api.logs.Severity.TRACE2),
  TRACE3(valvirel.otel.io.opentelemetry.api.logs.Severity.TRACE3),
  TRACE4(valvirel.otel.io.opentelemetry.api.logs.Severity.TRACE4),
  UNDEFINED_SEVERITY_NUMBER(valvirel.otel.io.opentelemetry.api.logs.Severity.UNDEFINED_SEVERITY_NUMBER);
  /**
   * The API severity handed to the underlying log calls, set once per constant when the enum
   * loads.
   */
  final valvirel.otel.io.opentelemetry.api.logs.Severity inner;
  Severity(valvirel.otel.io.opentelemetry.api.logs.Severity inner) {
    this.inner = inner;
  }
  /**
   * Maps each API constant to the wrapper constant of the same name, so the API's WARN3 comes back
   * as WARN3. Any API value not listed falls to the default branch and throws
   * IllegalArgumentException, so a level added to the API must also be added here. A null argument
   * makes the switch itself throw NullPointerException before any case is tested.
   */
  static Severity fromInner(valvirel.otel.io.opentelemetry.api.logs.Severity inner) {
    switch (inner) {
      case FATAL: return FATAL;
      case FATAL2: return FATAL2;
      case FATAL3: return FATAL3;
      case FATAL4: return FATAL4;
      case ERROR: return ERROR;
      case ERROR2: return ERROR2;
      case ERROR3: return ERROR3;
      case ERROR4: return ERROR4;
      case WARN: return WARN;
      case WARN2: return WARN2;
      case WARN3: return WARN3;
      case WARN4: return WARN4;
      case INFO: return INFO;
      case INFO2: return INFO2;
      case INFO3: return INFO3;
      case INFO4: return INFO4;
      case DEBUG: return DEBUG;
      case DEBUG2: return DEBUG2;
      case DEBUG3: return DEBUG3;
      case DEBUG4: return DEBUG4;
      case TRACE: return TRACE;
      case TRACE2: return TRACE2;
      case TRACE3: return TRACE3;
      case TRACE4: return TRACE4;
      case UNDEFINED_SEVERITY_NUMBER: return UNDEFINED_SEVERITY_NUMBER;
      default: throw new IllegalArgumentException("Unknown inner Severity value: " + inner);
    }
  }
}
