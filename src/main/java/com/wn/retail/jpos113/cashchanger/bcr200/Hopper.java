/*
 * Models one coin hopper as a cash box whose state comes from two device reports:
 * update(ControllerManifest) sets presence, capacity, extended id and sensor status, and
 * update(HopperBalance) sets the coin count and the single denomination. The ICashBox methods
 * present that count as a one-entry inventory with the output tray as the only dispense target.
 * The fill checks compare the count with low and high levels taken as fixed percentages of
 * capacity. Until a balance update has run, the denomination is null, so contains() needs one
 * first because it reads the denomination's fields.
 */
package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.bcr200.data.ControllerManifest;
import com.wn.retail.jpos113.cashchanger.bcr200.data.HopperBalance;
import com.wn.retail.jpos113.cashchanger.bcr200.data.PeripheralIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a coin hopper of the BCR200.
 */
public final class Hopper implements ICashBox
{
	private static final int DEFAULT_CAPACITY = 200;		// Value used if the device reports no positive capacity
	private static final int THRESHOLD_LOW_PERCENT = 10; 	// The threshold for LowNearEmpty in percent 
	private static final int THRESHOLD_HIGH_PERCENT = 90; 	// The threshold for HighNearFull in percent

	/**
	 * One-based hopper number; the constructor accepts only 1 to 6.
	 */
	private final int index;
	private final PeripheralIndex peripheralIndex;
	/**
	 * Holds only the output tray, wrapped as unmodifiable so callers of getDispenseTargets()
	 * cannot change it.
	 */
	private final List<IDispenseTarget> targetList;
	
	private IDenomination denomination = null; // updated from HopperBalance
	private boolean isPresent = false; // updated from ControllerManifest
	private int capacity = DEFAULT_CAPACITY; // updated from ControllerManifest
	private String extendedIdString = ""; // updated from ControllerManifest
	private int sensorStatus = 0; // updated from ControllerManifest
	private int inventory = 0; // updated from HopperBalance
	

	/**
	 * Maps the number to its peripheral, e.g. 3 becomes Hopper3; any other number, including 0,
	 * throws IllegalArgumentException.
	 */
	public Hopper(int index)
	{
		this.index = index;
		switch(index) {
			case 1: peripheralIndex = PeripheralIndex.Hopper1; break; 
			case 2: peripheralIndex = PeripheralIndex.Hopper2; break; 
			case 3: peripheralIndex = PeripheralIndex.Hopper3; break; 
			case 4: peripheralIndex = PeripheralIndex.Hopper4; break; 
			case 5: peripheralIndex = PeripheralIndex.Hopper5; break; 
			case 6: peripheralIndex = PeripheralIndex.Hopper6; break; 
			default: throw new IllegalArgumentException("unsupported hopper index, software update required?");
		}
		List<IDispenseTarget> tmpList = new ArrayList<IDispenseTarget>();
		tmpList.add(DeviceAdapter.TARGET_OUTPUT_TRAY);
		targetList  = Collections.unmodifiableList(tmpList); // allow only unmodifiable list
	}

	/**
	 * Checks if a given denomination is accepted by this hopper
	 * @param denom
	 * @return Returns <code>true</code> if supported
	 */
	public boolean contains(IDenomination denom)
	{
		// Matches on currency code (null-tolerant through Objects.equals) and exact value only;
		// the variant identifier is not compared.
		final IDenomination hopperDenom = this.denomination;
		if (Objects.equals(denom.getCurrencyCode(), hopperDenom.getCurrencyCode())
				&& denom.getValue() == hopperDenom.getValue())
		{
			return true;
		}
		return false;
	}
	
	public PeripheralIndex getPeripheralIndex() 
	{ 
		return this.peripheralIndex; 
	}

	/**
	 * Rejects a null manifest or one for another peripheral, so data meant for one hopper cannot
	 * land in another.
	 */
	public void update(ControllerManifest manifest) throws IllegalArgumentException
	{
		if (manifest == null || manifest.getPeripheralIndex() != this.peripheralIndex) {
			throw new IllegalArgumentException("internal error");
		}
		if (manifest.isFitted()) {
			isPresent = true;
			// A capacity of 0 or less from the device falls back to 200, which keeps the
			// percentage levels meaningful.
			capacity = (manifest.getHopperCapacity() > 0) ? manifest.getHopperCapacity() : DEFAULT_CAPACITY;
			extendedIdString = manifest.getExtendedIdString();
			sensorStatus = manifest.getHopperHighLowSensorLevelStatus();
		}
		else {
			// An unfitted hopper also loses its inventory, but the denomination from the last
			// balance is kept.
			isPresent = false;
			capacity = DEFAULT_CAPACITY; 
			extendedIdString = "";
			sensorStatus = 0;
			inventory = 0;
		}
	}

	public void update(HopperBalance hopperBalance)
	{
		// No peripheral check is made here, so the caller must pass the balance belonging to this
		// hopper.
		inventory = hopperBalance.getCount();
		denomination = DeviceAdapter.toDenomination(hopperBalance.getCoinId());
	}
	
	// *********************************************** Implementation ICashbox
	@Override
	public String name() {
		return "Hopper-" + index;
	}

	@Override
	public Map<IDenomination, Integer> getTotalInventoryCounter() {
		// Always holds exactly one entry; its key is null before any balance update.
		Map<IDenomination, Integer> ret = new HashMap<IDenomination, Integer>();
		ret.put(denomination, inventory); 
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public int getTotalInventory(String currencyCode) {
		int ret = 0;
		for (Map.Entry<IDenomination, Integer> entry : getTotalInventoryCounter().entrySet()) {
			if (entry.getKey().getCurrencyCode().equals(currencyCode))
				ret += entry.getKey().getValue() * entry.getValue();  
		}
		return ret;
	}

	@Override
	public List<IDenomination> getAcceptableDenominations() {
		List<IDenomination> ret = new ArrayList<IDenomination>();
		ret.add(denomination); 
		return ret;
	}

	@Override
	public Map<IDenomination, Integer> getDispensableDenominationCounter() {
		// Every coin in the hopper counts as dispensable.
		return getTotalInventoryCounter();
	}

	@Override
	public List<IDispenseTarget> getDispenseTargets() {
		return this.targetList;
	}

	public int getIndex() {
		return this.index;
	}
	
	private int getLevelLow()
	{
		return getLevel(THRESHOLD_LOW_PERCENT);
	}

	private int getLevelHigh()
	{
		return getLevel(THRESHOLD_HIGH_PERCENT);
	}

	/**
	 * Clamps the percent to 0..100, then integer division truncates: capacity 200 gives low 20 and
	 * high 180; capacity 15 gives low 1 and high 13.
	 */
	private int getLevel(int percent)
	{
		final int c = this.capacity;
		int p = percent;
		if (p < 0) {
			p = 0;
		}
		if (p > 100) {
			p = 100;
		}
		return c * p / 100;
	}
	
	
	public boolean isEmpty() {
		return inventory <= 0;
	}

	/**
	 * Uses less-or-equal, so with capacity 200 a count of 20 is already near empty, and an empty
	 * hopper is near empty too.
	 */
	public boolean isNearEmpty() {
		return inventory <= getLevelLow();
	}

	public boolean isFull() {
		return inventory >= capacity;
	}
	
	/**
	 * A full hopper is also near full, since the high level never exceeds capacity.
	 */
	public boolean isNearFull() {
		return inventory >= getLevelHigh();
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Hopper-").append(index).append("[");
		// The denomination is null until a balance update has set it.
		sb.append(denomination == null ? "denomination=null" : toStringBuilder(denomination));
		sb.append(", inventory=").append(inventory);
		sb.append(", capacity=").append(capacity);
		sb.append(", thresholds=").append(getThresholds());
		sb.append(", extendedIdString=").append(extendedIdString);
		sb.append(", sensorStatus=").append(sensorStatus);
		sb.append(", isPresent=").append(isPresent);
		sb.append("]");
		return sb.toString();
	}

	/*package*/ static StringBuilder toStringBuilder(IDenomination d) {
		StringBuilder sb = new StringBuilder();
		sb.append(d.getCurrencyCode()).append(d.getValue());
		if (d.getVariantIdentifier() != null && d.getVariantIdentifier().length() > 0) {
			sb.append("-").append(d.getVariantIdentifier());
		}
		return sb;
	}

	@Override
	public String getThresholds()
	{
		// Format is "0:low:high:capacity", e.g. capacity 200 gives "0:20:180:200".
		return "0:"+Integer.toString(getLevelLow())+":"+Integer.toString(getLevelHigh())+":"+Integer.toString(capacity);
	}
}
