/*
 * Holds branding constants: the agent name that Messages uses in its startup text, two support and
 * diagnostic hint sentences, and the default properties file name together with its matching
 * AgentProperty.
 */
package oceanic;

import oceanic.properties.AgentProperty;

public final class MessagesWhitelabel
{
    public static final String AGENT_NAME = "AAMS Agent";

    public static final String PLEASE_CONTACT = "Please contact the Contoso Support team for assistance.";

    public static final String ENABLE_SHOW_START = "Enable -Doceanic.ShowStart=true for more details.";

    public static final String DEFAULT_PROPERTIES_FILENAME = "oceanic.properties";

    public static final AgentProperty DEFAULT_FILENAME_PROPERTY = AgentProperty.OCEANIC_PROPERTIES;

    private MessagesWhitelabel()
    {

    }
}
