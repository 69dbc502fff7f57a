package oceanic.apip;

public enum DiscoveryStatus {
    NOT_STARTED(false),
    DELIVERY_IN_PROGRESS(false),
    SUCCESS(true),
    DISCOVERY_FAILED(true),
    DELIVERY_FAILED(true);

    private final boolean isFinal;

    DiscoveryStatus(final boolean isFinal) {
        this.isFinal = isFinal;
    }

    /** A final status is not replaced by later delivery results. */
    public boolean isFinal() {
        return isFinal;
    }
}
