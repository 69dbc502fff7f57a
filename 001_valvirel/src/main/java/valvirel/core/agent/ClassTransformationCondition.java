package valvirel.core.agent;

import valvirel.core.env.AgentClassChecker;

/**
 * The classes the recompiler never transforms: the agent's own, and the JDK classes the agent runs
 * on while it transforms or while a trampoline runs (java.lang itself, invokes, references,
 * instrumentation and the JDK internals), which rewritten would call back into the agent.
 */
public final class ClassTransformationCondition {

    private static final String[] EXCLUDED_PREFIXES = {"java/lang/invoke/", "java/lang/ref/", "java/lang/instrument/",
            "jdk/internal/", "sun/instrument/", "sun/invoke/", "sun/launcher/", "java/util/concurrent/"};

    private final AgentClassChecker agentClassChecker;

    public ClassTransformationCondition(AgentClassChecker agentClassChecker) {
        this.agentClassChecker = agentClassChecker;
    }

    public boolean isNotTransformableClass(Class clazz) {
        return isNotTransformableClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
    }

    public boolean isNotTransformableClass(ClassLoader loader, String slashName) {
        if (agentClassChecker.isAgentClass(loader, slashName)
                || (slashName.startsWith("java/lang/") && slashName.indexOf('/', "java/lang/".length()) < 0)) {
            return true;
        }
        for (String prefix : EXCLUDED_PREFIXES) {
            if (slashName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
