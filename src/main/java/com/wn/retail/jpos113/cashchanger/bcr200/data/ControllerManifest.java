/*
 * Mutable holder for the identification data one peripheral reports: it is created for a fixed
 * PeripheralIndex and then filled through setters. Hopper.update() reads the fitted flag,
 * capacity, extended id and sensor status from it. Byte-array setters turn null into an empty
 * string and otherwise decode with the platform default charset through new String(byte[]).
 * equals() and hashCode() cover every field, while toString() prints details only for a fitted
 * peripheral and only those that fit its kind.
 */
package com.wn.retail.jpos113.cashchanger.bcr200.data;

/**
 * Contains information about a BCR200 peripheral.
 */
public final class ControllerManifest 
{
	/**
	 * Must not be null; toString() calls name() and isHopper() on it.
	 */
	private final PeripheralIndex peripheralIndex;
	/**
	 * Defaults describe an unfitted peripheral with empty strings and zero numbers.
	 */
	private boolean isFitted = false;
	private String softwareRevisionString = "";
	private String manufacturerIdString = "";
	private String equipmentCategoryIdString = "";
	private String productCodeString = "";
	private int serialNumber = 0;
	/**
	 * Kept as the raw byte; only the low two bits are decoded for display.
	 */
	private byte hopperHighLowSensorLevelStatus = 0;
	private String hopperExtendedIdString = "";
	private int hopperCapacity = 0;
	private String changerBootloaderSoftwareRevision = "";
	private byte hopperType = 0;
	private byte acceptorDatabaseVersion = 0;
	private String buildCodeString = "";
    
	
	/**
	 * @param peripheralIndex not <code>null</code>
	 */
	public ControllerManifest(PeripheralIndex peripheralIndex) 
	{
		this.peripheralIndex = peripheralIndex;
	}

	public PeripheralIndex getPeripheralIndex() 
	{
		return peripheralIndex;
	}
	
	public void setFitted(boolean isFitted) 
	{
		this.isFitted = isFitted;
	}

	public boolean isFitted() 
	{
		return isFitted;
	}

	public void setSoftwareRevisionString(byte[] string) 
	{
		// A null array becomes "" so the string fields never hold null through this setter.
		this.softwareRevisionString = (string == null ? "" : new String(string));
	}
	
	public void setManufacturerIdString(byte[] string) 
	{
		this.manufacturerIdString = (string == null ? "" : new String(string));
	}

	public void setEquipmentCategoryIdString(byte[] string) 
	{
		this.equipmentCategoryIdString = (string == null ? "" : new String(string));
	}

	public void setProductCodeString(byte[] string) 
	{ 
		this.productCodeString = (string == null ? "" : new String(string));
	}

	public void setSerialNumber(int serialNumber) 
	{
		this.serialNumber = serialNumber;
	}

	public void setHopperHighLowSensorLevelStatus(byte response) 
	{
		this.hopperHighLowSensorLevelStatus = response;
	}
	
	public int getHopperHighLowSensorLevelStatus() {
		// Widening the byte sign-extends it, e.g. 0xFF is returned as -1.
		return this.hopperHighLowSensorLevelStatus;
	}
	
	private String getHopperHighLowSensorLevelStatusDescription() 
	{
		// Only the low two bits pick the text, so 0x05 reads "low"; the value 3 prints the whole
		// byte unsigned, e.g. 0x07 gives "?7?".
		switch(hopperHighLowSensorLevelStatus & 0x03) {
			case 0: return "normal";
			case 1: return "low";
			case 2: return "high";
			default: return "?" + (0xFF & hopperHighLowSensorLevelStatus) + "?";
		}
	}

	public void setHopperExtendedIdString(byte[] string) 
	{ 
		this.hopperExtendedIdString = (string == null ? "" : new String(string));
	}

	public String getExtendedIdString() { return this.hopperExtendedIdString; }

	/**
	 * Stored as given; Hopper replaces values of 0 or less with its default.
	 */
	public void setHopperCapacity(int capacity) {
		this.hopperCapacity = capacity;
	}

	public int getHopperCapacity() { return this.hopperCapacity; }

	public void setChangerBootloaderSoftwareRevision(byte[] string) 
	{
		this.changerBootloaderSoftwareRevision = (string == null ? "" : new String(string));
	}
	
	public void setHopperType(byte type) 
	{
		this.hopperType = type;
	}

	private String getHopperTypeDescription()
	{
		// 0 means single bowl and 1 double bowl; any other value is shown as unknown.
		return (hopperType == 0 ? "SingleBowl" : (hopperType == 1 ? "DoubleBowl" : "UnknwonType"));  
	}
	
	public void setAcceptorDatabaseVersion(byte response) {
		this.acceptorDatabaseVersion = response;
	}
	
	public void setBuildCodeString(byte[] string) 
	{
		this.buildCodeString = (string == null ? "" : new String(string));
	}

	
	// ******************************* equals(), hashCode() and toString()
	@Override
	public int hashCode() 
	{
		// Every field contributes; byte fields enter sign-extended and the boolean uses 1231 or
		// 1237, as Boolean.hashCode does.
		final int prime = 31;
		int result = 1;
		result = prime * result + acceptorDatabaseVersion;
		result = prime * result + ((buildCodeString == null) ? 0 : buildCodeString.hashCode());
		result = prime * result + ((changerBootloaderSoftwareRevision == null) ? 0 : changerBootloaderSoftwareRevision.hashCode());
		result = prime * result + ((equipmentCategoryIdString == null) ? 0 : equipmentCategoryIdString.hashCode());
		result = prime * result + hopperCapacity;
		result = prime * result + ((hopperExtendedIdString == null) ? 0 : hopperExtendedIdString.hashCode());
		result = prime * result + hopperHighLowSensorLevelStatus;
		result = prime * result + hopperType;
		result = prime * result + (isFitted ? 1231 : 1237);
		result = prime * result + ((manufacturerIdString == null) ? 0 : manufacturerIdString.hashCode());
		result = prime * result + ((peripheralIndex == null) ? 0 : peripheralIndex.hashCode());
		result = prime * result + ((productCodeString == null) ? 0 : productCodeString.hashCode());
		result = prime * result + serialNumber;
		result = prime * result + ((softwareRevisionString == null) ? 0 : softwareRevisionString.hashCode());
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
		// Compares every field pairwise with null-safe string checks, the same set hashCode()
		// uses, so equal manifests hash alike.
		ControllerManifest other = (ControllerManifest) obj;
		if (acceptorDatabaseVersion != other.acceptorDatabaseVersion)
			return false;
		if (buildCodeString == null) {
			if (other.buildCodeString != null)
				return false;
		} else if (!buildCodeString.equals(other.buildCodeString))
			return false;
		if (changerBootloaderSoftwareRevision == null) {
			if (other.changerBootloaderSoftwareRevision != null)
				return false;
		} else if (!changerBootloaderSoftwareRevision.equals(other.changerBootloaderSoftwareRevision))
			return false;
		if (equipmentCategoryIdString == null) {
			if (other.equipmentCategoryIdString != null)
				return false;
		} else if (!equipmentCategoryIdString.equals(other.equipmentCategoryIdString))
			return false;
		if (hopperCapacity != other.hopperCapacity)
			return false;
		if (hopperExtendedIdString == null) {
			if (other.hopperExtendedIdString != null)
				return false;
		} else if (!hopperExtendedIdString.equals(other.hopperExtendedIdString))
			return false;
		if (hopperHighLowSensorLevelStatus != other.hopperHighLowSensorLevelStatus)
			return false;
		if (hopperType != other.hopperType)
			return false;
		if (isFitted != other.isFitted)
			return false;
		if (manufacturerIdString == null) {
			if (other.manufacturerIdString != null)
				return false;
		} else if (!manufacturerIdString.equals(other.manufacturerIdString))
			return false;
		if (peripheralIndex == null) {
			if (other.peripheralIndex != null)
				return false;
		} else if (!peripheralIndex.equals(other.peripheralIndex))
			return false;
		if (productCodeString == null) {
			if (other.productCodeString != null)
				return false;
		} else if (!productCodeString.equals(other.productCodeString))
			return false;
		if (serialNumber != other.serialNumber)
			return false;
		if (softwareRevisionString == null) {
			if (other.softwareRevisionString != null)
				return false;
		} else if (!softwareRevisionString.equals(other.softwareRevisionString))
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder sb	= new StringBuilder("ControllerManifest[")
			.append(peripheralIndex.name())
			.append(", isFitted=").append(isFitted);
		// An unfitted peripheral shows only its index and the flag, since the other fields stay at
		// defaults.
		if(isFitted) {
			sb
				.append(", softwareRevisionString=").append(softwareRevisionString)
				.append(", manufacturerIdString=").append(manufacturerIdString)
				.append(", equipmentCategoryIdString=").append(equipmentCategoryIdString)
				.append(", productCodeString =").append(productCodeString)
				.append(", serialNumber=").append(serialNumber)
				.append(", buildCodeString=").append(buildCodeString);
			// Hopper fields appear only for hopper indices, with sensor status and type shown as
			// text.
			if(peripheralIndex.isHopper()) {
				sb
					.append(", hopperHighLowSensorLevelStatus=").append(getHopperHighLowSensorLevelStatusDescription())
					.append(", hopperExtendedIdString=").append(hopperExtendedIdString)
					.append(", hopperCapacity=").append(hopperCapacity)
					.append(", hopperType=").append(getHopperTypeDescription());
			}
			// The bootloader revision is printed only for the Changer and the database version
			// only for the Acceptor.
			if(peripheralIndex == PeripheralIndex.Changer) {
				sb.append(", changerBootloaderSoftwareRevision=").append(changerBootloaderSoftwareRevision);
			}
			if(peripheralIndex == PeripheralIndex.Acceptor) {
				// The database version is appended as a signed byte number.
				sb.append(", acceptorDatabaseVersion=").append(acceptorDatabaseVersion);
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
