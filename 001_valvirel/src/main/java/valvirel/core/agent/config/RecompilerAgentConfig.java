/*
 * Holds the recompiler's agent options as static constants, each made by an AgentOption factory
 * from a key, a default value and a help text, so other code reads every setting from one place.
 */
package valvirel.core.agent.config;

/**
 * Options of the class recompiler.
 */
public final class RecompilerAgentConfig {

    public static final AgentOption<FixedOptionValue<Boolean>> RECOMPILER_ENABLED =
            AgentOption.bool("recompiler.Enabled", true, "recompile loaded classes with the hooks and patches");

    public static final AgentOption<FixedOptionValue<Boolean>> PREFER_RETRANSFORM =
            AgentOption.bool("recompiler.PreferRetransform", false, "reload classes by retransforming rather than redefining");

    public static final AgentOption<FixedOptionValue<String[]>> SKIP_CLASSES =
            AgentOption.list("recompiler.Skip", "classes and packages (dotted) left out of the reload of the classes loaded before the start; a later first load is still recompiled");

    public static final AgentOption<FixedOptionValue<Integer>> COMPACT_CONSTANT_POOL_THRESHOLD =
            AgentOption.integer("recompiler.CompactConstantPoolThreshold", 32768, "constant pool size from which a new pool is written (0: never)");

    /**
     * 45 is the earliest class-file major version, so with the default no class is left out for
     * its version.
     */
    public static final AgentOption<FixedOptionValue<Integer>> MIN_CLASS_VERSION =
            AgentOption.integer("recompiler.MinClassVersion", 45, "lowest class-file major version recompiled");

    public static final AgentOption<FixedOptionValue<Boolean>> STRIP_JAVA6_FRAMES =
            AgentOption.bool("recompiler.StripJava6Frames", false, "write Java 6 classes without stack map frames");

    public static final AgentOption<FixedOptionValue<Boolean>> DEBUG =
            AgentOption.bool("debug.recompiler", false, "log each recompilation to the VM log");

    public static final AgentOption<FixedOptionValue<String>> CLASS_DUMP_DIR =
            AgentOption.string("debug.recompiler.dir", "", "folder the recompiled classes are written to");

    /**
     * Unlike SKIP_CLASSES, this list takes * as a match for every class, as its help text states.
     */
    public static final AgentOption<FixedOptionValue<String[]>> VERBOSE_LOADING =
            AgentOption.list("debug.recompiler.verbose", "classes (dotted, * for all) whose recompilation is logged");

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RecompilerAgentConfig() {
    }
}
