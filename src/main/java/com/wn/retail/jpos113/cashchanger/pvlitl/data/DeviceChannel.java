/*
 * Immutable pair of a currency and a value for one device channel, which toJSON writes under the
 * keys Currency and Value.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import org.json.simple.JSONObject;

public class DeviceChannel {

	private final String currency;
	private final long value;

	public DeviceChannel(String currency, long value) {
		this.currency = currency;
		this.value = value;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("Currency", this.currency);
		obj.put("Value", this.value);
		return obj;
	}

	public long getValue() {
		return this.value;
	}

	public String getCurrency() {
		return this.currency;
	}
}
