package com.wn.retail.jpos113.cashchanger.bcr200.data;

/**
 * The peripherals of the changer whose controller manifest can be requested, with the index the
 * device knows them by.
 */
public enum PeripheralIndex 
{
	Changer(0),
	Acceptor(1),
	Hopper1(2),
	Hopper2(3),
	Hopper3(4),
	Hopper4(5),
	Hopper5(6),
	Hopper6(7);

	private final byte index;

	private PeripheralIndex(int index) 
	{
		// Every index here fits in one byte, so the cast keeps the value.
		this.index = (byte) index;
	}

	public byte getIndex() { return index; }

	/**
	 * Every constant other than Changer and Acceptor counts as a hopper, so a new peripheral that
	 * is not a hopper must be excluded here.
	 */
	public boolean isHopper() { return this != Changer && this != Acceptor; }
}
