/*
 * Immutable record of how many pieces of one currency value a device holds, written by toJSON
 * under the keys Count, Currency and Value. No total is computed here.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import org.json.simple.JSONObject;

public final class DeviceInventory {

	private final long counter;
	private final String currency;
	private final long value;

	public DeviceInventory(long counter, String currency, long value) {
		this.counter = counter;
		this.currency = currency;
		this.value = value;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("Count", this.counter);
		obj.put("Currency", this.currency);
		obj.put("Value", this.value);
		return obj;
	}

	public long getCounter() {
		return this.counter;
	}

	public long getValue() {
		return this.value;
	}

	public String getCurrency() {
		return this.currency;
	}

}
