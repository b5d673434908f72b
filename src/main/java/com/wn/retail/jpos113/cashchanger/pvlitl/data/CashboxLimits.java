/*
 * Holds a cashbox limit for one currency as a maximum amount and a maximum count, both changeable
 * after construction, though toJSON writes only the currency and the amount.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import org.json.simple.JSONObject;

public class CashboxLimits {

	private final String currency;
	private long amount = 0;
	private long counter = 0;

	public CashboxLimits(String currency, long amount, long counter) {
		this.currency = currency;
		this.amount = amount;
		this.counter = counter;
	}

	/**
	 * Leaves the count at its default of zero until setMaxCount is called.
	 */
	public CashboxLimits(String currency, long amount) {
		this.currency = currency;
		this.amount = amount;

	}

	/**
	 * The count is not among the keys written here, so it does not appear in the JSON output.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("Currency", this.currency);
		obj.put("Amount", this.amount);
		return obj;
	}

	public long getMaxAmount() {
		return this.amount;
	}

	public long getMaxCount() {
		return this.counter;
	}

	public String getCurrency() {
		return this.currency;
	}

	public void setMaxAmount(long amount) {
		this.amount = amount;
	}

	public void setMaxCount(long counter) {
		this.counter = counter;
	}

}
