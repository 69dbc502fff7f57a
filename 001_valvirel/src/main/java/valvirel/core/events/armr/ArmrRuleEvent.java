package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;

import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.Extensions;

/**
 * A security event raised by, or about, an ARMR rule: named after the rule, with the rule's kind
 * and the rules file of its app.
 */
public class ArmrRuleEvent extends CefEvent {

	static final String SECURITY_FEATURE = "ARMR";

	private final ArmrRule rule;

	public ArmrRuleEvent(ArmrRule rule, CefEventType cefEventType, CefSeverity severity) {
		super(cefEventType, severity, rule == null ? null : rule.getName());
		this.rule = rule;
		addSystemExtension(Extensions.SECURITY_FEATURE, SECURITY_FEATURE);
		addSystemExtension(Extensions.RULE_TYPE, rule instanceof ArmrPatch ? "patch" : "rule");
		if (rule != null && rule.getApp() != null && rule.getApp().getFilePath() != null) {
			addSystemExtension(Extensions.ARMR_FILE, String.valueOf(rule.getApp().getFilePath()));
		}
	}

	public ArmrRule getRule() {
		return rule;
	}
}
