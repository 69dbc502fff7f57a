package oceanic.portal;

import oceanic.Messages;

/** The kind of controller the agent talks to: a dedicated Portal or the Web Portal. */
public enum PortalMode {
    DEDICATED(Messages.LABEL_CONTROLLER, Messages.LABEL_PORTAL),
    WEB_PORTAL(Messages.LABEL_WEB_PORTAL, Messages.LABEL_WEB_PORTAL);

    private final String label;
    private final String portalLabel;

    PortalMode(final String label, final String portalLabel) {
        this.label = label;
        this.portalLabel = portalLabel;
    }

    public String label() {
        return label;
    }

    public String portalLabel() {
        return portalLabel;
    }
}
