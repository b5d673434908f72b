package com.wn.retail.jpos113.cashchanger.bcr200.data;

import java.util.Arrays;

/**
 * The balance of one hopper: the coin id of the coins it holds (6 bytes) followed by their count
 * (2 bytes, low byte first).
 */
public final class HopperBalance 
{
	private final CoinId coinId;
	private final int count;

	
	/**
	 * @param response the eight bytes of the balance reply
	 * @throws IllegalArgumentException if the response is not eight bytes or holds no valid coin id
	 */
	public HopperBalance(byte[] response) throws IllegalArgumentException
	{
		if (response == null || response.length != 8) {
			throw new IllegalArgumentException("hopper balance must have 8 bytes");
		}
		// The first six bytes form the coin id; an invalid value there throws
		// IllegalArgumentException from CoinId.
		this.coinId = new CoinId(Arrays.copyOf(response, 6));
		// The count is two bytes, low byte first, range 0..65535; e.g. 2C 01 gives 300.
		this.count = (0xFF & response[6]) + ((0xFF & response[7]) << 8);
	}

	public CoinId getCoinId() { return coinId; }
	public int getCount() { return count; }


	// ****************************************************** toString()
	@Override
	public String toString()
	{
		return "HopperBalance[" + coinId + ", count=" + count + "]";
	}
}
