/*
 * Decodes the two error status bytes of the changer into named flags. The first byte covers
 * system, hopper and acceptor faults, jams and fraud attempts, and the second covers the cash box.
 * Both bytes are kept as unsigned values, so the getters, equality, hashing and the hex text in
 * toString all work on the same 0 to 255 numbers.
 */
package com.wn.retail.jpos113.cashchanger.bcr200.data;

import com.wn.retail.dal.c1010.logging.ALoggingAdapter;

/**
 * Holds the two bytes of the changer error status, with one flag per bit; 00 00 means no error.
 */
public final class ErrorStatus 
{
	private final int status1;
	private final int status2;

	
	/**
	 * No error.
	 */
	public ErrorStatus() 
	{
		// Two zero bytes are the no-error status, so isFault is false for this instance.
		this((byte)0, (byte)0);
	}

	public ErrorStatus(byte status1, byte status2) 
	{
		// Masking keeps the value in 0 to 255: byte 0x80 is stored as 128, not -128, so hashCode
		// stays non-negative and the cast back to byte in toString gives the original byte.
		this.status1 = (0xFF & status1);
		this.status2 = (0xFF & status2);
	}
	
	public boolean isGeneralSystemFault() { return (status1 & 0x01) > 0; }
	public boolean isHopperFault() { return (status1 & 0x02) > 0; }
	public boolean isHopperJam() { return (status1 & 0x04) > 0; }
	public boolean isHopperFraudAttempt() { return (status1 & 0x08) > 0; }
	public boolean isAcceptorFault() { return (status1 & 0x10) > 0; }
	public boolean isAcceptorJam() { return (status1 & 0x20) > 0; }
	public boolean isAcceptorFraudAttempt() { return (status1 & 0x40) > 0; }
	public boolean isAcceptorOptoFault() { return (status1 & 0x80) > 0; }

	public boolean isCashBoxFull() { return (status2 & 0x01) > 0; }
	public boolean isCashBoxMissing() { return (status2 & 0x02) > 0; }

	/**
	 * True for any set bit, including the bits of the second byte above 0x02 that no getter names.
	 */
	public boolean isFault() { return status1 != 0 || status2 != 0; }

	/**
	 * Faults of the mechanics or electronics, which a device reset may clear; jams, fraud attempts
	 * and cash box states are not cleared by a reset.
	 */
	public boolean mayNeedReset() 
	{
		return isGeneralSystemFault() || isHopperFault() || isAcceptorFault() || isAcceptorOptoFault();
	}


	// ****************************************************** equals(), toString() etc.
	@Override
	public int hashCode() 
	{
		// With both values in 0 to 255, the hash lies between 0 and 8160, and equal statuses
		// always give equal hashes.
		return 31 * status1 + status2;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ErrorStatus other = (ErrorStatus) obj;
		return status1 == other.status1 && status2 == other.status2;
	}

	@Override
	public String toString()
	{
		// The label NoError appears only when both bytes are zero; otherwise one label follows for
		// each named bit that is set, e.g. bytes 06 and 00 give HopperFault and HopperJam.
		return new StringBuilder("ErrorStatus[")
			.append(ALoggingAdapter.byteToHexString((byte)status1))
			.append(",")
			.append(ALoggingAdapter.byteToHexString((byte)status2))
			.append(";")
				.append(isFault() ?					"" : " NoError")
				.append(isGeneralSystemFault() ?	" GeneralSystemFault" : "")
				.append(isHopperFault() ?			" HopperFault" : "")
				.append(isHopperJam() ?				" HopperJam" : "")
				.append(isHopperFraudAttempt() ?	" HopperFraudAttempt" : "")
				.append(isAcceptorFault() ?			" AcceptorFault" : "")
				.append(isAcceptorJam() ?			" AcceptorJam" : "")
				.append(isAcceptorFraudAttempt() ?	" AcceptorFraudAttempt" : "")
				.append(isAcceptorOptoFault() ?		" AcceptorOptoFault" : "")
				.append(isCashBoxFull() ?			" CashBoxFull" : "")
				.append(isCashBoxMissing() ?		" CashBoxMissing" : "")
			.append("]")
			.toString();
	}
}
