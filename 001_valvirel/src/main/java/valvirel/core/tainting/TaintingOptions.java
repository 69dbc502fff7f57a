/*
 * Reads the trace cache settings that TaintStore.create hands to
 * ObjectHeaderTraceCache.initialize. No value is cached: every getter looks its option up in the
 * wrapped agent options again on each call, so two calls read the options twice.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.TaintingAgentConfig;

/**
 * The settings of the taint trace cache, read once from the agent options.
 */
public final class TaintingOptions {

    /**
     * Each getter reads this object on each call, so the values come from it as it is at call
     * time.
     */
    private final AgentOptions options;

    public TaintingOptions(AgentOptions options) {
        this.options = options;
    }

    public boolean useAtomicTracing() {
        return options.get(TaintingAgentConfig.ATOMIC_TRACING).getValue();
    }

    /**
     * The flow limit is returned as configured; no range or default is applied in this class.
     */
    public int maxTaintDataFlows() {
        return options.get(TaintingAgentConfig.MAX_TAINT_DATA_FLOWS).getValue();
    }

    public boolean useTraceCollector() {
        return options.get(TaintingAgentConfig.TRACE_COLLECTOR).getValue();
    }

    public boolean useWeakTracing() {
        return options.get(TaintingAgentConfig.WEAK_TRACING).getValue();
    }

    /**
     * The only setting here taken from the debug options rather than the tainting config, so trace
     * collector logging is switched on with the other debug output.
     */
    public boolean logTraceCollector() {
        return options.get(DebugOptionsAgentConfig.TAINT_TRACE_COLLECTOR).getValue();
    }

    public boolean runTraceCollectorAfterSystemCollector() {
        return options.get(TaintingAgentConfig.TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR).getValue();
    }

    public boolean runTraceCompaction() {
        return options.get(TaintingAgentConfig.TRACE_COMPACTION).getValue();
    }

    /**
     * Milliseconds between sweeps; 0 waits until notified.
     */
    public int traceCollectorInterval() {
        // The interval is returned as configured, so a zero passes through unchanged to the
        // collector.
        return options.get(TaintingAgentConfig.TRACE_COLLECTOR_INTERVAL).getValue();
    }

    /**
     * Buckets and traces swept between pauses.
     */
    public int traceCollectorYield() {
        return options.get(TaintingAgentConfig.TRACE_COLLECTOR_YIELD).getValue();
    }

    /**
     * Milliseconds of a pause; 0 yields the thread instead.
     */
    public int traceCollectorYieldInterval() {
        // Like the other counts here, the pause length is neither checked nor bounded in this
        // class.
        return options.get(TaintingAgentConfig.TRACE_COLLECTOR_YIELD_INTERVAL).getValue();
    }
}
