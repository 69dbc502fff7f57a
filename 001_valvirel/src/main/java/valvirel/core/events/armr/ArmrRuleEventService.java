package valvirel.core.events.armr;

import oceanic.ai.CapabilityContainer;
import oceanic.events.HostEvents;
import oceanic.events.SecurityEvent;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;
import renlera.core.ArmrEvent;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.Log4J;
import valvirel.core.events.LogConfig;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.ConsoleLogger;

/**
 * Turns the events of ARMR rules into CEF lines for the security event log (file and syslog) and
 * hands them to the container for the controller. Events committed by rule code are limited per
 * rule; the agent's own events about linking and unlinking rules are not.
 */
public class ArmrRuleEventService implements ArmrEvent.EventSink {

	static final int MAX_EVENTS_PER_RULE = 100;
	static final long LIMIT_DELAY_MILLIS = 60000L;

	private static volatile ArmrRuleEventService instance = new ArmrRuleEventService(FileSystemLogger.NOOP, false);

	private final FileSystemLogger logger;
	private final boolean redactPersonalInfo;
	private final ArmrRuleLimiter limiter = ArmrRuleLimiter.threshold(MAX_EVENTS_PER_RULE, LIMIT_DELAY_MILLIS,
			(rule, maxEvents, delayMillis) -> ConsoleLogger.getInstance().warning("Rule " + rule.getName() + " raised more than "
					+ maxEvents + " events: its events are held back for " + delayMillis / 1000 + " s."));

	ArmrRuleEventService(FileSystemLogger logger, boolean redactPersonalInfo) {
		this.logger = logger;
		this.redactPersonalInfo = redactPersonalInfo;
	}

	/**
	 * Starts the security event log from the log options and makes this the sink of rule events.
	 */
	public static ArmrRuleEventService start(AgentOptions options) {
		instance = new ArmrRuleEventService(FileSystemLogger.create(LogConfig.create(options), new Log4J()),
				options.get(UserOptionsAgentConfig.LOG_REDACT_PERSONAL_INFO).getValue());
		ArmrEvent.setEventSink(instance);
		return instance;
	}

	/**
	 * The service of the running agent, which rules are linked with; before the start its events
	 * only go to the container.
	 */
	public static ArmrRuleEventService getInstance() {
		return instance;
	}

	@Override
	public void processEvent(ArmrRuleEvent event) {
		if (!limiter.isAboveLimit(event.getRule())) {
			log(event);
		}
	}

	public void processRuleLinkError(ArmrPatch patch, String error) {
		processRuleError(patch, CefEventType.LINK_RULE, error, CefSeverity.HIGH);
	}

	public void processRuleExecutionError(ArmrRule rule, String error, CefSeverity severity) {
		processRuleError(rule, CefEventType.EXECUTE_RULE, error, severity);
	}

	public void processRuleUnlink(ArmrPatch patch) {
		ArmrRuleEvent event = new ArmrRuleEvent(patch, CefEventType.UNLINK_RULE, CefSeverity.LOW);
		event.addSystemExtension(Extensions.OUTCOME, Extensions.SUCCESS);
		log(event);
	}

	public void processRuleUnlinkFailure(ArmrPatch patch, String error) {
		processRuleError(patch, CefEventType.UNLINK_RULE, error, CefSeverity.HIGH);
	}

	private void processRuleError(ArmrRule rule, CefEventType type, String error, CefSeverity severity) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, type, severity);
		event.addSystemExtension(Extensions.OUTCOME, Extensions.FAILURE);
		event.addSystemExtension(Extensions.REASON, error);
		log(event);
	}

	private void log(ArmrRuleEvent event) {
		logger.log(event.getSyslogHeader(), event.toCef(redactPersonalInfo));
		Object hostEvents = CapabilityContainer.getCapability("events.common");
		if (hostEvents instanceof HostEvents) {
			((HostEvents) hostEvents).add(new SecurityEvent(event.getTime(), event.getFields(redactPersonalInfo)));
		}
	}
}
