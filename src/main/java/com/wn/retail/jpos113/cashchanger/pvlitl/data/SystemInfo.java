/*
 * Mutable holder for the controller's firmware and driver versions and its serial numbers. All
 * fields are public and null until assigned, and toString labels cntrlSerialNumber as
 * controllerSerialNumber.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

public class SystemInfo {

	public String firmwareVersion;
	public String driverVersion;
	public String cntrlSerialNumber;
	public String ifaceSerialNumber;

	@Override
	public String toString() {
		return new StringBuilder().append("firmwareVersion: ").append(this.firmwareVersion).append(" | ")
				.append("driverVersion: ").append(this.driverVersion).append(" | ").append("controllerSerialNumber: ")
				.append(this.cntrlSerialNumber).append(" | ").append("ifaceSerialNumber: ").append(this.ifaceSerialNumber)
				.toString();
	}

}
