/*
 * Holds the outcome of one deposit in mutable fields that start at amount 0, no coins and no
 * exception, filled in by the setters and rendered by toString for logging.
 */
package com.wn.retail.jpos113.cashchanger.bcr200.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What one deposit took in: the amount, the coins by coin id and, if stopping it failed, the
 * reason.
 */
public final class DepositResult 
{
	private int depositedAmount = 0;
	private Map<CoinId, Integer> depositedCoins = Collections.emptyMap();
	private Throwable exception = null;

	public int getDepositedAmount() { return depositedAmount; }
	public void setDepositedAmount(int depositedAmount) { this.depositedAmount = depositedAmount; }
	/**
	 * The map is copied, so later changes to the caller's map do not show up here.
	 */
	public void setDepositedCoins(Map<CoinId, Integer> depositedCoins) { this.depositedCoins = new HashMap<CoinId, Integer>(depositedCoins); }
	public void setException(Throwable exception) { this.exception = exception; }


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("DepositResult[amount=").append(depositedAmount).append(", coins={");
		String sep = "";
		for (Map.Entry<CoinId, Integer> entry : depositedCoins.entrySet()) {
			// Coin ids with a count of zero or less are left out of the text.
			if (entry.getValue() > 0) {
				sb.append(sep).append(entry.getKey()).append("=").append(entry.getValue());
				sep = ", ";
			}
		}
		sb.append("}");
		if (exception != null) {
			// Only the message is shown, not the exception type or stack trace.
			sb.append(", failed: ").append(exception.getMessage());
		}
		return sb.append("]").toString();
	}
}
