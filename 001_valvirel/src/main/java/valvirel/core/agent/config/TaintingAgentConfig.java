/*
 * Declares the taint-tracking options as static constants built by AgentOption factories, each
 * from a key, a default and a help text. The later options belong together: per their help texts,
 * TRACE_COLLECTOR turns on a sweeping thread, and the other trace collector options set when it
 * sweeps, whether it compacts and how much work it does between pauses.
 */
package valvirel.core.agent.config;

/**
 * Options of taint tracking through strings, builders and arrays.
 */
public final class TaintingAgentConfig {

    public static final AgentOption<FixedOptionValue<Boolean>> TAINTING_ENABLED =
            AgentOption.bool("tainting.Enabled", true, "track taint through strings, builders and arrays");

    public static final AgentOption<FixedOptionValue<Integer>> MAX_TAINT_DATA_LENGTH =
            AgentOption.integer("tainting.MaxTaintDataLength", 65536, "longest value whose taint is kept");

    /**
     * The range 32768 to 1048576 is stated only in the help text, and the factory call gets no
     * bounds; the default 65536 lies inside it.
     */
    public static final AgentOption<FixedOptionValue<Integer>> MAX_TAINT_DATA_FLOWS =
            AgentOption.integer("tainting.MaxTaintDataFlows", 65536, "tainted values remembered (32768 to 1048576)");

    public static final AgentOption<FixedOptionValue<Boolean>> OBJECT_HEADER_TAINTING =
            AgentOption.bool("tainting.ObjectHeaderTainting", false, "detect the object header hash bits on other JVMs");

    public static final AgentOption<FixedOptionValue<Boolean>> ATOMIC_TRACING =
            AgentOption.bool("tainting.AtomicTracing", true, "add taint traces with compare-and-swap");

    public static final AgentOption<FixedOptionValue<Boolean>> WEAK_TRACING =
            AgentOption.bool("tainting.WeakTracing", false, "hold tainted values weakly");

    public static final AgentOption<FixedOptionValue<Boolean>> TRACE_COLLECTOR =
            AgentOption.bool("tainting.TraceCollector", false, "sweep traces of collected values in a thread");

    public static final AgentOption<FixedOptionValue<Boolean>> TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR =
            AgentOption.bool("tainting.TraceCollectorAfterSystemCollector", false, "sweep only after a garbage collection");

    public static final AgentOption<FixedOptionValue<Boolean>> TRACE_COMPACTION =
            AgentOption.bool("tainting.TraceCompaction", false, "compact trace lists while sweeping");

    /**
     * With the default of 1000 ms the sweeper runs once a second; per the help text, 0 makes it
     * sweep only when notified instead of on a timer.
     */
    public static final AgentOption<FixedOptionValue<Integer>> TRACE_COLLECTOR_INTERVAL =
            AgentOption.integer("tainting.TraceCollectorInterval", 1000, "ms between sweeps (0: when notified)");

    /**
     * With both defaults the sweeper stops after every 4096 traces, and because
     * TRACE_COLLECTOR_YIELD_INTERVAL is 0 that stop is a plain yield, not a sleep.
     */
    public static final AgentOption<FixedOptionValue<Integer>> TRACE_COLLECTOR_YIELD =
            AgentOption.integer("tainting.TraceCollectorYield", 4096, "traces swept between pauses");

    /**
     * Any value above 0 turns the yield after each batch into a pause of that many milliseconds.
     */
    public static final AgentOption<FixedOptionValue<Integer>> TRACE_COLLECTOR_YIELD_INTERVAL =
            AgentOption.integer("tainting.TraceCollectorYieldInterval", 0, "ms of a pause (0: yield)");

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private TaintingAgentConfig() {
    }
}
