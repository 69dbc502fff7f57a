/*
 * Collects the result of API discovery and starts a background daemon sender thread only once both
 * a transport and a non-empty endpoint list are present, in whichever order they arrive. All state
 * changes happen under one lock. Once the status reaches a final value, later success or failure
 * reports leave it unchanged.
 */
package oceanic.apip;

import static oceanic.Messages.API_DISCOVERY_THREAD_NAME;

import java.util.ArrayList;
import java.util.Collection;

import oceanic.events.EventsDispatcherConfiguration;

public class RemoteDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {

  /**
   * Guards transport, messages and status transitions, so a sender starts at most once for each
   * transport and message pair.
   */
  private final Object lock = new Object();
  // once started it never goes to null
  private Thread sender;
  // if messages are available before transport, they need to be stored
  // and sent later.
  private volatile ApiDiscoveryTransport transport;
  /**
   * Null until discovery completes with endpoints, and reset to null once handed to a sender.
   */
  private ArrayList<String> messages;
  /**
   * Written outside the lock; being volatile makes it visible to readers of getDiscoveryTimestamp.
   */
  private volatile long discoveryTimestamp;
  private volatile DiscoveryStatus status;

  private final EventsDispatcherConfiguration eventsDispatcherConfiguration;

  public static RemoteDiscoveryListener newInstance(final EventsDispatcherConfiguration eventsDispatcherConfiguration)
  {
    return new RemoteDiscoveryListener(eventsDispatcherConfiguration);
  }

  private RemoteDiscoveryListener(final EventsDispatcherConfiguration eventsDispatcherConfiguration)
  {
    this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
    status = DiscoveryStatus.NOT_STARTED;
  }

  public void setEventTransport(final ApiDiscoveryTransport newTransport) {
    synchronized (lock) {
      if (transport != null) {
        // sanity check - can not send data more than once
        return;
      }
      transport = newTransport;
      startSenderIfReady();
    }
  }

  public void discoveryStarted(final long discoveryTimestamp) {
    synchronized (lock) {
      status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
    }
    this.discoveryTimestamp = discoveryTimestamp;
  }

  /**
   * An empty result counts as success at once and starts no sender.
   */
  public void discoveryCompleted(final Collection<String> discoveredEndpoints) {
    synchronized (lock) {
      if (discoveredEndpoints.isEmpty()) {
        status = DiscoveryStatus.SUCCESS;
        return;
      }
      messages = new ArrayList<>(discoveredEndpoints);
      startSenderIfReady();
    }
  }

  /**
   * Must be called while holding lock; both fields are cleared before the thread starts, so the
   * same pair never starts a second sender.
   */
  private void startSenderIfReady() {
    if (transport != null && messages != null) {
      sender = new Thread(new RemoteDiscoverySender(messages, this,
          transport, eventsDispatcherConfiguration));
      messages = null;
      transport = null;
      sender.setDaemon(true);
      sender.setName(API_DISCOVERY_THREAD_NAME);
      sender.start();
    }
  }

  /**
   * A failure report cannot overwrite a status that is already final.
   */
  public void discoveryFailed(final Throwable t) {
    synchronized (lock) {
      if (!status.isFinal()) {
        status = DiscoveryStatus.DISCOVERY_FAILED;
      }
    }
  }

  @Override
  public long getDiscoveryTimestamp() {
    return discoveryTimestamp;
  }

  @Override
  public DiscoveryStatus getDiscoveryStatus() {
    return status;
  }

  /**
   * Package-private delivery callbacks; like discoveryFailed, they change nothing once the status
   * is final.
   */
  void setDeliverySuccessful() {
    synchronized (lock) {
      if (!status.isFinal()) {
        status = DiscoveryStatus.SUCCESS;
      }
    }
  }

  void setDeliveryFailed() {
    synchronized (lock) {
      if (!status.isFinal()) {
        status = DiscoveryStatus.DELIVERY_FAILED;
      }
    }
  }

}
