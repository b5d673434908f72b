package com.wn.retail.jpos113.cashchanger.pvlitl;

import com.wn.retail.jpos113.cashchanger.Denomination;
import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.PayoutLimits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to implement the recycle cashbox of the PVL controller
 * note: in PVL it is the "stacker"
 */
public class RecycleBoxImpl implements ICashBox {
	// the name to be used in exception messages for this box
	private final String name;

	// reachable with index 0 - 1, 0=output tray, 1=cash box
	private final List<IDispenseTarget> dispenseTargets;

	// all denominations supported by the cash acceptor(hopper)
	private final List<IDenomination> allSupportedDenominations = new ArrayList<IDenomination>();
	// all total denominations 
	private final List<IDenomination> totalDenominations = new ArrayList<IDenomination>();
	// the counters for the total denominations
	private final Map<IDenomination, Integer> totalCounterMap = new HashMap<IDenomination, Integer>();
	// the counters for the dispensable denominations
	private final Map<IDenomination, Integer> dispensableDenominationCounterMap = new HashMap<IDenomination, Integer>();
	// the warning and critical payout limits per denomination
	private final Map<IDenomination, PayoutLimits> limitWarningMap = new HashMap<IDenomination, PayoutLimits>();
	private final Map<IDenomination, PayoutLimits> limitCriticalMap = new HashMap<IDenomination, PayoutLimits>();

	public RecycleBoxImpl(final String name) {
		this.name = name;
		List<IDispenseTarget> tmpTargets = new ArrayList<IDispenseTarget>();
		// The order fixes the indexes: 0 is the output tray and 1 is the cash box.
		tmpTargets.add(DeviceAdapter.TARGET_OUTPUT_TRAY);
		tmpTargets.add(DeviceAdapter.TARGET_CASH_BOX);
		dispenseTargets = Collections.unmodifiableList(tmpTargets);
	}

	@Override
	public final String name() {
		return name;
	}

	@Override
	public final Map<IDenomination, Integer> getTotalInventoryCounter() {
		return Collections.unmodifiableMap(totalCounterMap);
	}
	
	@Override
	public int getTotalInventory(String currencyCode) {
		int ret = 0;
		for (Map.Entry<IDenomination, Integer> entry : getTotalInventoryCounter().entrySet()) {
			if(entry.getKey().getCurrencyCode().equals(currencyCode)) {
				// Summed in int, so a very large inventory would overflow silently.
				ret += entry.getKey().getValue() * entry.getValue();
			}
		}
		return ret;
	}

	/**
	 * get an unmodifiable view of the list of the denominations which are acceptable
	 * @return List<IDenomination>
	 */
	@Override
	public final List<IDenomination> getAcceptableDenominations() {
		return Collections.unmodifiableList(allSupportedDenominations);
	}

	@Override
	public final Map<IDenomination, Integer> getDispensableDenominationCounter() {
		return Collections.unmodifiableMap(dispensableDenominationCounterMap);
	}
	

	/**
	 * get the unmodifiable list of the targets which are reachable
	 * @return List<IDispenseTarget>
	 */
	@Override
	public final List<IDispenseTarget> getDispenseTargets() {
		return dispenseTargets;
	}

	/**
	 * add a denomination to the supported denominations list
	 * @param denom
	 */
	public void addSupportedDenoms(IDenomination denom) {
		this.allSupportedDenominations.add(denom);
		// Supported and total denoms share one counter map, so adding the same denom through both
		// resets its count to 0.
		this.totalCounterMap.put(denom, 0);
	}

	public void addTotalDenoms(IDenomination denom) {
		this.totalDenominations.add(denom);
		this.totalCounterMap.put(denom, 0);
	}

	public final List<IDenomination> getTotalDenominations() {
		return Collections.unmodifiableList(totalDenominations);
	}

	/**
	 * add a denomination to the dispensable denominations list
	 * @param denom
	 */
	public void addDispensableDenoms(IDenomination denom) {
		this.dispensableDenominationCounterMap.put(denom, 0);
	}

	/**
	 * This throws NullPointerException when auto-unboxing a denom that was never added, or one
	 * added after clear().
	 */
	public int getCounter(IDenomination denom) {
		return totalCounterMap.get(denom);
	}
	
	// the dispensable counter excludes the critical minimum that has to stay in the box
	public void setCounter(IDenomination denom, int count) {
		if (totalCounterMap.containsKey(denom))	totalCounterMap.put(denom,count);
		if (dispensableDenominationCounterMap.containsKey(denom)) {
			int tmpCount = count;
			PayoutLimits limits = getLimitCritical(denom);
			int critMin = (int) limits.getMin(); 
			if (tmpCount > critMin) tmpCount = (tmpCount - critMin); else tmpCount = 0;
			dispensableDenominationCounterMap.put(denom,tmpCount);
		}
	}
	
	/**
	 * Here count is a delta. The dispensable value comes from the new total when the denom is in
	 * totalCounterMap. Otherwise it comes from the delta alone.
	 */
	public void addCounter(IDenomination denom, int count) {
		int newCounter = count;
		if (totalCounterMap.containsKey(denom)) {
			newCounter = newCounter + totalCounterMap.get(denom);
			totalCounterMap.put(denom, newCounter);
		}
		if (dispensableDenominationCounterMap.containsKey(denom)) {
			PayoutLimits limits = getLimitCritical(denom);
			int critMin = (int) limits.getMin();
			if (newCounter <= critMin) newCounter = 0;
			else newCounter = newCounter - critMin;
			dispensableDenominationCounterMap.put(denom, newCounter);
		}
	}
	/**
	 * The total is clamped at 0 and never goes negative. For example, a total of 3 minus 5 gives
	 * 0. If the denom is not in totalCounterMap, the count is subtracted from the dispensable
	 * count instead.
	 */
	public void subCounter(IDenomination denom, int count) {
		int newCounter = count;
		if (totalCounterMap.containsKey(denom)) {
			newCounter = totalCounterMap.get(denom) - newCounter;
			if (newCounter <= 0) newCounter = 0;
			totalCounterMap.put(denom, newCounter);
		}
		if (dispensableDenominationCounterMap.containsKey(denom)) {
			PayoutLimits limits = getLimitCritical(denom);
			int critMin = (int) limits.getMin();
			if (!totalCounterMap.containsKey(denom)) newCounter = dispensableDenominationCounterMap.get(denom) + critMin - count;
			if (newCounter <= critMin) newCounter = 0;
			else newCounter = newCounter - critMin;
			dispensableDenominationCounterMap.put(denom, newCounter);
		}
	}

	/**
	 * assign the thresholds for a denomination of this cashbox, this can be changed at runtime
	 * 
	 * @param denomination
	 * @param payoutLimits
	 */

	public void setWarningLimit(Denomination denomination, PayoutLimits payoutLimits) {
		limitWarningMap.put( denomination, payoutLimits);
	}

	public void setCriticalLimit(Denomination denomination, PayoutLimits payoutLimits) {
		limitCriticalMap.put(denomination, payoutLimits);
	}

	public PayoutLimits getLimitWarning(IDenomination d) {
		return limitWarningMap.get(d);
	}

	public PayoutLimits getLimitCritical(IDenomination d) {
		return limitCriticalMap.get(d);
	}

	/**
	 * Only the totals are cleared. Dispensable counters and limits stay, and getCounter then fails
	 * until denoms are added again.
	 */
	public void clear() {
		totalCounterMap.clear();
	}

	/**
	 * Every supported denom needs both limits set, or this throws. Each entry is
	 * currency:value:critMin:warnMin:warnMax:critMax, ending with a comma, so there is a trailing
	 * comma after the last entry.
	 */
	public String getThresholds(){
		String thres = "";
		for (IDenomination d : allSupportedDenominations) {
			PayoutLimits wl = getLimitWarning(d);
			PayoutLimits cl = getLimitCritical(d);

			thres = thres + wl.currency + ":";
			thres = thres + wl.value + ":";
			thres = thres + String.valueOf(cl.min) + ":";
			thres = thres + String.valueOf(wl.min) + ":";				
			thres = thres + String.valueOf(wl.max) + ":";
			thres = thres + String.valueOf(cl.max) + ",";
		}
		return thres;	
	}

}
