/*
 * Snapshot of one device's reported state held in public fields: the door and payout-blocked
 * states as booleans, and the rest as the raw strings passed in. Nothing here parses those strings
 * into ECashboxState or EDeviceState. toString joins all seven fields into one line separated by
 * vertical bars.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

public class DeviceStatus {

	public boolean doorStatus;
	public boolean payoutBlocked;
	public String containerID;
	public String deviceStatus;
	public String payoutStatus;
	public String payoutLimit;
	public String cashboxStatus;

	public DeviceStatus(String doorStatus, boolean payoutBlocked, String containerID, String deviceStatus, String payoutStatus,
			String payoutLimit, String cashboxStatus) {

		// The door counts as open only for the text "open" in any letter case; "closed", null or
		// any other text gives false, so an unknown door value reads as closed.
		this.doorStatus = "open".equalsIgnoreCase(doorStatus);
		this.payoutBlocked = payoutBlocked;
		this.containerID = containerID;
		this.deviceStatus = deviceStatus;
		this.payoutStatus = payoutStatus;
		this.payoutLimit = payoutLimit;
		this.cashboxStatus = cashboxStatus;
	}

	public boolean isPayoutBlocked() {
		return this.payoutBlocked;
	}

	public boolean isDoorOpen() {
		return this.doorStatus;
	}

	public String getCashboxStatus() {
		return this.cashboxStatus;
	}

	public String getPayoutLimit() {
		return this.payoutLimit;
	}

	public String getPayoutStatus() {
		return this.payoutStatus;
	}

	public String getDeviceStatus() {
		return this.deviceStatus;
	}

	public String getContainerID() {
		return this.containerID;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("doorStatus: ").append(this.doorStatus).append(" | ").append("payoutBlocked: ")
				.append(this.payoutBlocked).append(" | ").append("containerID: ").append(this.containerID).append(" | ")
				.append("deviceStatus: ").append(this.deviceStatus).append(" | ").append("payoutStatus: ").append(this.payoutStatus)
				.append(" | ").append("payoutLimit: ").append(this.payoutLimit).append(" | ").append("cashboxStatus: ")
				.append(this.cashboxStatus).toString();
	}

}
