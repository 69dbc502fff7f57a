/*
 * A mutable marshal rule. setRule gives it its name and app, and the validator then fills in its
 * action type and optional external XML entity settings through the setters. No field is checked,
 * so the getters and toString show whatever has been set so far, with null for anything unset.
 */
package renlera.java.builder;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.marshal.ExternalXmlEntityConfig;

/**
 * A marshal rule, filled in by the marshal validator of the app's ARMR version.
 */
public final class ArmrMarshalBuilder implements ArmrRule {
	private String name;
	private ArmrApp app;
	private ArmrActionType actionType;
	private ExternalXmlEntityConfig externalXmlEntityConfig;

	/**
	 * Returns this so that calls can chain. It leaves the action type and XXE settings as they
	 * were.
	 */
	public ArmrMarshalBuilder setRule(final String name, final ArmrApp app) {
		this.name = name;
		this.app = app;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ArmrApp getApp() {
		return app;
	}

	public ArmrActionType getActionType() {
		return actionType;
	}

	public void setActionType(final ArmrActionType actionType) {
		this.actionType = actionType;
	}

	/**
	 * Null when the rule has no "xxe" block.
	 */
	public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
		return externalXmlEntityConfig;
	}

	public void setExternalXmlEntityConfig(final ExternalXmlEntityConfig externalXmlEntityConfig) {
		this.externalXmlEntityConfig = externalXmlEntityConfig;
	}

	@Override
	public String toString() {
		// The XXE part, led by a space, appears only when its settings are set. An unset action
		// type prints as null.
		return "marshal \"" + name + "\" (" + actionType + ")" + (externalXmlEntityConfig == null ? "" : " " + externalXmlEntityConfig);
	}
}
