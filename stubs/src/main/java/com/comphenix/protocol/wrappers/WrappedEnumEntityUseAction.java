// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

// The action of a USE_ENTITY packet in the newer packet layout, which wraps the plain action.
public class WrappedEnumEntityUseAction extends AbstractWrapper {
	private final EnumWrappers.EntityUseAction action;

	public WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction action) {
		this.action = action;
	}

	public EnumWrappers.EntityUseAction getAction() {
		return this.action;
	}

	@Override
	public String toString() {
		return "WrappedEnumEntityUseAction[action=" + this.action + "]";
	}
}
