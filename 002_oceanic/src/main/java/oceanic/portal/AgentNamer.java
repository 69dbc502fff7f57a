package oceanic.portal;

import oceanic.MessagesWhitelabel;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.utils.StringUtils;

public final class AgentNamer {

    private AgentNamer() {
    }

    /** The name given by agent.name, or the product name when it is blank. */
    public static String makeAgentName(final AgentProperties properties) {
        final String name = properties.getValue(AgentProperty.AGENT_NAME);
        return StringUtils.isBlank(name) ? MessagesWhitelabel.AGENT_NAME : name.trim();
    }
}
