package oceanic.portal.status;

import java.util.concurrent.atomic.AtomicBoolean;

/** The node state shared by the status loop and the rules download. */
public class AgentStatus {

    private volatile InternalNodeStatus internalNodeStatus;
    private final AtomicBoolean ruleDownload = new AtomicBoolean();

    public AgentStatus(final InternalNodeStatus initial) {
        this.internalNodeStatus = initial;
    }

    public InternalNodeStatus getInternalNodeStatus() {
        return internalNodeStatus;
    }

    public void setInternalNodeStatus(final InternalNodeStatus internalNodeStatus) {
        this.internalNodeStatus = internalNodeStatus;
    }

    /** False when a download is already running. */
    public boolean tryBeginRuleDownload() {
        return ruleDownload.compareAndSet(false, true);
    }

    public void finishRuleDownload() {
        ruleDownload.set(false);
    }
}
