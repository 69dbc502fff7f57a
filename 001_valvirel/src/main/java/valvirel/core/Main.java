package valvirel.core;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Map;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;

/**
 * Entry point of the core, called by the container's StartupSteps.startCoreMain once it has loaded
 * core.jar.
 */
public final class Main
{

    private static volatile File agentJarFile;

    private Main()
    {
    }

    /**
     * @param inst the agent's instrumentation
     * @param oceanicHome the agent home, holding core.jar
     * @param settings the settings the container exports, under their prefixed names
     */
    static void startAgent(final Instrumentation inst, final String oceanicHome, final Map<String, String> settings)
    {
        agentJarFile = new File(oceanicHome, "core.jar");
        AgentInitializationSteps.start(inst, new File(oceanicHome), new AgentOptions(settings));
    }

    /** The core jar the agent runs from, or null before the start. */
    public static File getAgentJarFile()
    {
        return agentJarFile;
    }
}
