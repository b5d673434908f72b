/*
 * Models the overflow coin box as a cash box without per-denomination counts: it keeps a total
 * amount set through setCurrentInventory(), a full flag set through setFull(), and an
 * accepted-denomination list grown one coin id at a time. Both counter maps return null, so
 * callers must read getTotalInventory() instead. Full and near full are the same flag, and the
 * thresholds string is fixed.
 */
package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.bcr200.data.CoinId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents the overflow coin box of the BCR200.
 */
public final class OverflowBox implements ICashBox
{
	private final List<IDispenseTarget> targets;
	/**
	 * Starts as a mutable empty list; after the first addSupportedCoinType() call it is always an
	 * unmodifiable copy.
	 */
	private List<IDenomination> supportedDenominations = new ArrayList<IDenomination>(); // updated via addSupportedCoinType()
	private boolean isFull = false;
	private int totalInventoryAmount = 0;
		
	public OverflowBox()
	{
		List<IDispenseTarget> tmpTargets = new ArrayList<IDispenseTarget>();
		tmpTargets.add(DeviceAdapter.TARGET_OUTPUT_TRAY);
		targets = Collections.unmodifiableList(tmpTargets);
	}

	// *********************************************** Implementation ICashBox
	@Override
	public String name() 
	{
		return "OverflowBox";
	}

	@Override
	public Map<IDenomination, Integer> getTotalInventoryCounter() 
	{
		// getTotalInventoryCounter() is not provided for the overflow box, use getTotalInventory() instead
		return null;
	}

	@Override
	public int getTotalInventory(String currencyCode) 
	{ 
		// The currency code is ignored; the same amount comes back for any code.
		return totalInventoryAmount;
	}

	@Override
	public List<IDenomination> getAcceptableDenominations() 
	{
		return supportedDenominations;
	}

	@Override
	public Map<IDenomination, Integer> getDispensableDenominationCounter()
	{
		return null;  // always null for the OverflowBox!
	}

	@Override
	public List<IDispenseTarget> getDispenseTargets() 
	{
		return targets;
	}

	public void setCurrentInventory(int totalAmount)
	{
		this.totalInventoryAmount = totalAmount;
	}
	
	/**
	 * Builds a new list with the new denomination first and earlier ones after, e.g. adding A then
	 * B gives [B, A]; duplicates are not filtered.
	 */
	public void addSupportedCoinType(CoinId coinId)
	{
		List<IDenomination> tmpDenoms = new ArrayList<IDenomination>();
		IDenomination denomination = DeviceAdapter.toDenomination(coinId);
		tmpDenoms.add(denomination);
		if (this.supportedDenominations != null) {
			tmpDenoms.addAll(this.supportedDenominations);
		}
		supportedDenominations = Collections.unmodifiableList(tmpDenoms);
	}

	public boolean isFull() {
		return isFull;
	}

	public boolean isNearFull() {
		// There is no separate near-full level, so this mirrors isFull.
		return isFull;
	}

	public void setFull(boolean isFull) {
		this.isFull = isFull;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("OverflowBox[");
		sb.append("supportedDenominations=").append(toString(supportedDenominations));
		sb.append(", currentInventory=").append(totalInventoryAmount);
		sb.append(", isFull=").append(isFull);
		sb.append("]");
		return sb.toString();		
	}
	
	private StringBuilder toString(List<IDenomination> list)
	{
		StringBuilder sb = new StringBuilder();
		for(IDenomination d: list) {
			// Puts a comma before every entry but the first.
			sb.append(sb.length() > 0 ? "," : "");
			sb.append(Hopper.toStringBuilder(d));
		}
		return sb;
	}

	@Override
	public String getThresholds()
	{
		// Fixed values in Hopper's "0:low:high:capacity" format.
		return "0:0:1:1";
	}
}
