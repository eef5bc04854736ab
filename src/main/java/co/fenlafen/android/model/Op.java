package co.fenlafen.android.model;

import org.apache.commons.lang3.EnumUtils;

/**
 * Operations and signup steps the settings switch on or off; each has a default used when neither
 * the settings nor the user's role decide.
 */
public enum Op {
	// screens and actions
	SEE_GROUPS(true), SEE_RESPONSES(true), SEE_LEADERBOARD(true), SEE_ACCOUNT(true), PAYMENT(true),
	SEE_MARKET(true), SEE_ANALYTICS(false), SEARCH(true), SETTINGS(true), SEE_SUPPLY_MARKET(false),
	SEE_DEALS(true), MANAGE_DEVICES(false), SEE_RECV_ORDERS(false), SEND_INVITES(true), SEE_LICENCES(true),
	// signup steps
	NEEDS_SIGNUP(false), NEEDS_SIGNUP_DOB(false), NEEDS_EXPLICIT_TOS(false), NEEDS_SIGNUP_CITY(false),
	NEEDS_SIGNUP_INFO(false), NEEDS_SIGNUP_GENDER(false);

	public final boolean allowedByDefault;

	Op(boolean allowedByDefault) {
		this.allowedByDefault = allowedByDefault;
	}

	/** The op of that name, null when there is none */
	public static Op asEnum(String name) {
		return EnumUtils.getEnum(Op.class, name);
	}
}
