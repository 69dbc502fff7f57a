package valvirel.core.env;

/**
 * Tells the agent's own classes from the application's and the JDK's: those of the core's loader,
 * the trampolines in the bootstrap loader and the container's classes.
 */
public final class AgentClassChecker {

    private final ClassLoader coreLoader = AgentClassChecker.class.getClassLoader();

    public boolean isAgentClass(Class<?> clazz) {
        return isAgentClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
    }

    public boolean isAgentClass(ClassLoader loader, String slashName) {
        return (loader != null && loader == coreLoader) || slashName.startsWith("oceanic/")
                || (loader == null && slashName.startsWith("valvirel/"));
    }
}
