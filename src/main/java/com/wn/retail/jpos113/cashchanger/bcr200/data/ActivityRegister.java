/*
 * Decodes two status bytes from the device into flags: each is-method tests one bit, the first
 * byte holding belt, money-flow, fault, initializing and entry-flap bits and the second holding
 * rejecting, configuration, divert, exit-cup and fault bits. Instances are immutable and compare
 * by both bytes. toString() shows both bytes in hex followed by the name of every set flag,
 * including three flags that are only reachable through it.
 */
package com.wn.retail.jpos113.cashchanger.bcr200.data;

import com.wn.retail.dal.c1010.logging.ALoggingAdapter;

public final class ActivityRegister 
{
	private final int register1;
	private final int register2;

	
	public ActivityRegister(byte register1, byte register2) 
	{
		// Masking with 0xFF stores each byte as 0..255 rather than a sign-extended negative int.
		this.register1 = (0xFF & register1);
		this.register2 = (0xFF & register2);
	}
	
	/**
	 * Each test isolates one bit, from 0x01 up to 0x80; a non-zero result means the flag is set.
	 */
	public boolean isSingulatorBeltRunning() { return (register1 & 0x01) > 0; }
	public boolean isEscalatorBeltRunning() { return (register1 & 0x02) > 0; }
	public boolean isProcessingMoneyIn() { return (register1 & 0x04) > 0; }
	public boolean isProcessingMoneyOut() { return (register1 & 0x08) > 0; }
	public boolean isFaultDetected() { return (register1 & 0x10) > 0; }
	public boolean isAvalancheDetected() { return (register1 & 0x20) > 0; }
	public boolean isChangerInitializing() { return (register1 & 0x40) > 0; }
	public boolean isEntryFlapOpen() { return (register1 & 0x80) > 0; }
	
	public boolean isContinuousRejecting() { return (register2 & 0x01) > 0; }
	public boolean isHopperConfigurationChange() { return (register2 & 0x02) > 0; }
	public boolean isRejectDivertActive() { return (register2 & 0x04) > 0; }
	public boolean isExitCupFull() { return (register2 & 0x08) > 0; }
	public boolean isNonFatalFaultDetected() { return (register2 & 0x10) > 0; }

	/**
	 * These three private flags are read only by toString().
	 */
	private boolean isReservedFlagSet() { return (register2 & 0x20) > 0; }
	private boolean isChangeIntestmode() { return (register2 & 0x40) > 0; }
	private boolean isDebugConsoleOutputReady() { return (register2 & 0x80) > 0; }


	// ****************************************************** equals(), toString() etc.
	@Override
	public int hashCode() 
	{
		// Combines both registers, matching the fields equals() compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + register1;
		result = prime * result + register2;
		return result;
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
		ActivityRegister other = (ActivityRegister) obj;
		if (register1 != other.register1)
			return false;
		if (register2 != other.register2)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Casting back to byte lets the shared hex formatter print the stored 0..255 value.
		return new StringBuilder("ActivityRegister[")
			.append(ALoggingAdapter.byteToHexString((byte)register1))
			.append(",")
			.append(ALoggingAdapter.byteToHexString((byte)register2))
			.append(";")
				.append(isSingulatorBeltRunning() ?		" SingulatorRunning" : "")
				.append(isEscalatorBeltRunning() ?		" EscalatorRunning" : "")
				.append(isProcessingMoneyIn() ?			" ProcessingMoneyIn" : "")
				.append(isProcessingMoneyOut() ?		" ProcessingMoneyOut": "")
				.append(isFaultDetected() ?				" FaultDetected" : "")
				.append(isAvalancheDetected() ?			" AvalancheDetected" : "")
				.append(isChangerInitializing() ?		" Initializing" : "")
				.append(isEntryFlapOpen() ?				" EntryFlapOpen" : "")
				.append(isContinuousRejecting() ?		" ContinuousRejecting" : "")
				.append(isHopperConfigurationChange() ?	" HopperConfigurationChanged" : "")
				.append(isRejectDivertActive() ?		" RejectDivertActive" : "")
				.append(isExitCupFull() ?				" ExitCupFull" : "")
				.append(isNonFatalFaultDetected() ?		" NonFatalFaultDetected" : "")
				.append(isReservedFlagSet() ?			" ReservedFlagSet" : "")
				.append(isChangeIntestmode() ?			" Testmode" : "" )
				.append(isDebugConsoleOutputReady() ?	" EngineeringDebugEnabled" : "")
			.append("]")
			.toString();
	}
}
