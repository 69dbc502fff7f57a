package oceanic.portal.status;

/** This node's state as the controller last reported it. */
public enum InternalNodeStatus {
    REGISTRATION_REQUIRED,
    UNAUTHORIZED,
    AUTHORIZED,
    /** Authorized, and new configuration and rules are waiting. */
    REFRESH_REQUIRED,
    DELETED;

    public boolean isRegistrationRequired() {
        return this == REGISTRATION_REQUIRED;
    }

    public boolean isUnAuthorized() {
        return this == UNAUTHORIZED;
    }

    public boolean isNodeDeleted() {
        return this == DELETED;
    }

    public boolean isConfigurationRefreshRequired() {
        return this == REFRESH_REQUIRED;
    }

    /** From the status text and refresh flag of a status answer; an unknown text counts as unauthorized. */
    public static InternalNodeStatus from(final String status, final boolean refreshRequired) {
        for (final InternalNodeStatus candidate : values()) {
            if (candidate != REFRESH_REQUIRED && candidate.name().equalsIgnoreCase(status)) {
                return candidate == AUTHORIZED && refreshRequired ? REFRESH_REQUIRED : candidate;
            }
        }
        return UNAUTHORIZED;
    }
}
