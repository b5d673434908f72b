/*
 * Device state codes, with a lookup that turns state text into a constant regardless of letter
 * case.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

public enum EDeviceState {

	Idle, NoCashBox, CashBoxFull, Initializing, Payout, Floating, Emptying, Validating, DevError, Jammed, Fraud, FWError;

	/**
	 * Most names match their hyphenated text directly, but "error" maps to DevError and
	 * "fraud-attempt" maps to Fraud. Unmatched text returns null, so callers must check the result
	 * before using it, and a null name throws a NullPointerException.
	 */
	public static EDeviceState forJSONName(String name) {
		if (name.equalsIgnoreCase("idle")) {
			return Idle;
		} else if (name.equalsIgnoreCase("no-cashbox")) {
			return NoCashBox;
		} else if (name.equalsIgnoreCase("cashbox-full")) {
			return CashBoxFull;
		} else if (name.equalsIgnoreCase("initializing")) {
			return Initializing;
		} else if (name.equalsIgnoreCase("payout")) {
			return Payout;
		} else if (name.equalsIgnoreCase("floating")) {
			return Floating;
		} else if (name.equalsIgnoreCase("emptying")) {
			return Emptying;
		} else if (name.equalsIgnoreCase("validating")) {
			return Validating;
		} else if (name.equalsIgnoreCase("error")) {
			return DevError;
		} else if (name.equalsIgnoreCase("fw-error")) {
			return FWError;
		} else if (name.equalsIgnoreCase("jammed")) {
			return Jammed;
		} else if (name.equalsIgnoreCase("fraud-attempt")) {
			return Fraud;
		}
		return null;
	}

}
