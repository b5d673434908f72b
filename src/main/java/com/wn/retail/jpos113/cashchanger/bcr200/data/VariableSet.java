package com.wn.retail.jpos113.cashchanger.bcr200.data;

/**
 * Holds the three bytes of the changer variable set: the number of hopper positions, the number
 * of coin types and the number of cash boxes.
 */
public final class VariableSet 
{
	private final int maxHoppers;
	private final int maxCoinTypes;
	private final int cashBoxes;

	
	public VariableSet(byte maxHoppers, byte maxCoinTypes, byte cashBoxes) 
	{
		// Each byte is taken unsigned, so 0xFF gives 255 rather than -1.
		this.maxHoppers = (0xFF & maxHoppers);
		this.maxCoinTypes = (0xFF & maxCoinTypes);
		this.cashBoxes = (0xFF & cashBoxes);
	}

	public int getMaxHoppers() { return maxHoppers; }
	public int getMaxCoinTypes() { return maxCoinTypes; }


	@Override
	public String toString()
	{
		return "VariableSet[maxHoppers=" + maxHoppers + ", maxCoinTypes=" + maxCoinTypes + ", cashBoxes=" + cashBoxes + "]";
	}
}
