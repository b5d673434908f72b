package com.wn.retail.jpos113.cashchanger.bcr200.data;

/**
 * The verified result of the last payout: an event counter (1 byte), the amount paid and the
 * amount left unpaid (4 bytes each, low byte first, in the currency's minor unit).
 */
public final class MoneyOutResult 
{
	private final int eventCounter;
	private final int paidAmount;
	private final int unpaidAmount;

	
	/**
	 * @param response the nine bytes of the reply
	 * @throws IllegalArgumentException if the response is not nine bytes
	 */
	public MoneyOutResult(byte[] response) throws IllegalArgumentException
	{
		if (response == null || response.length != 9) {
			throw new IllegalArgumentException("money out result must have 9 bytes");
		}
		// Masked so the counter reads 0..255 and never goes negative.
		this.eventCounter = (0xFF & response[0]);
		this.paidAmount = toInt(response, 1);
		this.unpaidAmount = toInt(response, 5);
	}

	private static int toInt(byte[] b, int offset)
	{
		// Assembles four bytes low byte first; each byte is masked first so its sign cannot spread
		// into the higher bits. Bytes 10 27 00 00 give 0x2710 = 10000. A top byte of 0x80 or more
		// gives a negative int.
		return (0xFF & b[offset]) + ((0xFF & b[offset + 1]) << 8) + ((0xFF & b[offset + 2]) << 16) + ((0xFF & b[offset + 3]) << 24);
	}

	public int getUnpaidAmount() { return unpaidAmount; }


	@Override
	public String toString()
	{
		return "MoneyOutResult[eventCounter=" + eventCounter + ", paid=" + paidAmount + ", unpaid=" + unpaidAmount + "]";
	}
}
