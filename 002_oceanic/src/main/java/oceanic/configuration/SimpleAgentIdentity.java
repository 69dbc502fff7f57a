package oceanic.configuration;

/** The agent's name, published to the core as "configuration.agentIdentity". */
public class SimpleAgentIdentity {

    private final String name;

    public SimpleAgentIdentity(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
