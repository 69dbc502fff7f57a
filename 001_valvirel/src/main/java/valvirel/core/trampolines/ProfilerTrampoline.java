package valvirel.core.trampolines;

/**
 * Bootstrap side of the built-in profiler, loaded among the priority trampolines.
 */
public abstract class ProfilerTrampoline extends BootstrapTrampoline {
}
