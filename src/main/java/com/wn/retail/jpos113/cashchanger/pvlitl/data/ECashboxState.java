/*
 * Maps cashbox level text to a constant, ignoring letter case; "n/a" gives NoCashBox, unknown text
 * gives null, and a null name throws a NullPointerException.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

public enum ECashboxState {

	OK, NoCashBox, Warning, Critical;

	public static ECashboxState forJSONName(String name) {
		if (name.equalsIgnoreCase("ok")) {
			return OK;
		} else if (name.equalsIgnoreCase("n/a")) {
			return NoCashBox;
		} else if (name.equalsIgnoreCase("warning")) {
			return Warning;
		} else if (name.equalsIgnoreCase("critical")) {
			return Critical;
		}
		return null;
	}

}
