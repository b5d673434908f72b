/*
 * Payout range for one currency value: currency and value are fixed, while min and max stay public
 * and settable, and toJSON writes all four under Currency, Value, Min and Max.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import org.json.simple.JSONObject;

public class PayoutLimits {

	public final String currency;
	public final long value;
	/**
	 * Nothing keeps min at or below max; each setter stores its argument as given.
	 */
	public long min;
	public long max;

	public PayoutLimits(String currency, long value, long min, long max) {
		this.currency = currency;
		this.value = value;
		this.min = min;
		this.max = max;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("Currency", this.currency);
		obj.put("Value", this.value);
		obj.put("Min", this.min);
		obj.put("Max", this.max);
		return obj;
	}

	public long getValue() {
		return this.value;
	}

	public String getCurrency() {
		return this.currency;
	}

	public long getMin() {
		return this.min;
	}

	public long getMax() {
		return this.max;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public void setMax(long max) {
		this.max = max;
	}

}
