/*
 * Decides whether the node's rule file must be fetched again and, if so, downloads it and swaps it
 * into place. isPolicyRefreshRequired reads the shared agent status. A deleted node never needs a
 * refresh, while an unauthorized or unregistered node raises ControllerException before the
 * refresh flag is read. refreshPolicyFile brackets the download with the status's begin/finish
 * pair, fetches into a sibling temporary file under a privileged context, backs up and replaces
 * the rules file, then notifies of the rule change. refreshPolicyIfNeeded runs the check and then,
 * if it passes, the refresh.
 */
package oceanic.portal;

import java.io.File;
import java.io.IOException;

import oceanic.Messages;
import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.connectivity.MessageTransporter;
import oceanic.localfs.FileOperations;
import oceanic.logger.Logger;
import oceanic.portal.status.AgentStatus;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperty;

final class PolicyController {
    private final AgentConfiguration agentConfiguration;
    private final AgentStatus agentStatus;
    private final NodeCredentials nodeCredentials;
    private final MessageTransporter transporter;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;
    private final SimplePrivilegedContext privilegedContext;
    private final File rulesFile;
    private final Logger logger;

    public PolicyController(
            final Logger logger,
            final AgentConfiguration agentConfiguration,
            final AgentStatus agentStatus,
            final NodeCredentials nodeCredentials,
            final MessageTransporter transporter,
            final RuleConfigurationChangeNotifier ruleChangeNotifier,
            final SimplePrivilegedContext privilegedContext,
            final File rulesFile) {
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.privilegedContext = privilegedContext;
        this.rulesFile = rulesFile;
    }

    /** Tells whether the rule set file needs to be downloaded again. */
    public boolean isPolicyRefreshRequired() throws ControllerException {
        // The deleted check comes first, so a deleted node returns false even when its credentials
        // or registration state would otherwise throw.
        if (agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            return false;
        }
        // we have valid credentials & the node is registered
        verifyNodeAuthorized();
        // Authorization is checked before registration, so a node that is both unauthorized and
        // unregistered gets the invalid-credentials message.
        verifyRegistrationCompleted();

        return agentStatus.getInternalNodeStatus().isConfigurationRefreshRequired();
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (agentStatus.getInternalNodeStatus().isRegistrationRequired()) {
            throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(agentConfiguration.getPortalMode()));
        }
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if (agentStatus.getInternalNodeStatus().isUnAuthorized()) {
            throw new ControllerException(Messages.invalidCredentialsExceptionMessage(agentConfiguration.getPortalMode()));
        }
    }

    public void refreshPolicyFile() throws ControllerException {
        // When tryBeginRuleDownload returns false, the method returns at once without downloading,
        // notifying or calling finishRuleDownload, because the try/finally below is never entered.
        if (!agentStatus.tryBeginRuleDownload())
            return;

        try {
            // Fetching into the rules path plus ".tmp" leaves the current rules file untouched if
            // the fetch throws.
            File tmp = new File(rulesFile.getPath() + ".tmp");

            privilegedContext.startPrivilegedContext();
            try {
                transporter.fetchRulesToFile(nodeCredentials, agentConfiguration.getPortalApi(),
                        nodeCredentials.getId(), tmp);

                // The backup is taken only after a successful fetch and before the old file is
                // deleted.
                FileOperations.makeBackup(logger, rulesFile);

                String rulesFileDescription = " existing '" + AgentProperty.RULES_LOCAL.key() + "' file";

                // Each replacement step only logs at severe level when it fails and does not
                // throw, so the method still reaches the change notification.
                if (rulesFile.exists() && !rulesFile.delete())
                    logger.severe("unable to delete" + rulesFileDescription);
                if (rulesFile.exists())
                    logger.severe("unable to replace" + rulesFileDescription);
                if (!tmp.renameTo(rulesFile))
                    logger.severe("unable to rename" + rulesFileDescription);
            } finally {
                // The privileged context is ended even if the fetch or backup throws, and before
                // the notification runs.
                privilegedContext.endPrivilegedContext();
            }
            ruleChangeNotifier.notifyRulesChange();
        } catch (IOException ioe) {
            throw new ControllerException("AAMS Agent was unable to correctly set the configuration files.", ioe);
        } finally {
            // Runs after success and after IOException alike, releasing the claim taken by
            // tryBeginRuleDownload.
            agentStatus.finishRuleDownload();
        }
    }

    public void refreshPolicyIfNeeded() throws ControllerException {
        if (isPolicyRefreshRequired()) {
            refreshPolicyFile();
        }
    }

}
