package valvirel.core;

/**
 * The agent's own packages, which the application's code must not reach through ARMR.
 */
public final class Packages
{

    private static final String[] AGENT_PACKAGES = {"valvirel/", "renlera/", "oceanic/"};

    private Packages()
    {
    }

    /**
     * @param name a class or member name in internal ("a/b/C.m") or dotted ("a.b.C") form
     * @return whether it names a class of an agent package
     */
    public static boolean isAgentPackage(String name)
    {
        final String slashName = name.replace('.', '/');
        for (String agentPackage : AGENT_PACKAGES)
            if (slashName.startsWith(agentPackage))
                return true;
        return false;
    }
}
