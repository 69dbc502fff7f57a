package oceanic.apip;

/** State of the last API discovery and of the delivery of its results. */
public interface ApiDiscoveryAndDeliveryStatus {

    long getDiscoveryTimestamp();

    DiscoveryStatus getDiscoveryStatus();
}
