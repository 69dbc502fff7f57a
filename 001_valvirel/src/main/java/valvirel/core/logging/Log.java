package valvirel.core.logging;

/**
 * A handle on the agent's log given to the stream proxies.
 */
public final class Log {
}
