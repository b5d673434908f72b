/*
 * Describes one cash device: identity fields fixed at construction, public channel and command
 * lists, and mutable status flags and strings that callers fill in through setters. The category
 * text decides whether the device counts as a note or a coin device. It also carries a validation
 * timer: startValidateTimer stamps the current time, and getValidateTimer reports whether a given
 * window has not yet elapsed, until stopValidateTimer disarms it.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import java.util.ArrayList;

public class DeviceInfo {

	public final long id;
	public final String category;
	public final String firmware;
	public final String manufacturer;
	public final String iface;
	/**
	 * Not set by the constructor; it must be assigned before getChannelSize, toString or toString0
	 * is called, since each of them reads its length.
	 */
	public DeviceChannel[] channels;
	public ArrayList<String> supported_commands;
	public ArrayList<String> serial_numbers;

	/**
	 * Holds the last status snapshot; the separate flags below are kept through their own setters
	 * and are not derived from it here.
	 */
	private DeviceStatus currentState = null;
	private boolean isIdle;
	private boolean isDoorOpen;
	private boolean isPayBlocked;
	private boolean isJammed;
	private boolean isFraud;
	private boolean hasSafebag;
	private boolean isCashboxFull;
	private boolean isCashboxMissing;

	private String payoutLevelLimit = "";
	private ECashboxState cashboxLevelLimit;
	private EDeviceState deviceState;
	private String bounderyLimit = "";
	private String containerID = "";

	private long startTime = 0L;
	private boolean activeTimer = false;

	public DeviceInfo(long id, String category, String firmware, String manufacturer, String iface) {
		this.id = id;
		this.category = category;
		this.firmware = firmware;
		this.manufacturer = manufacturer;
		this.iface = iface;
		this.supported_commands = new ArrayList<String>();
		this.serial_numbers = new ArrayList<String>();
	}

	public long getDeviceID() {
		return this.id;
	}

	public int getChannelSize() {
		return this.channels.length;
	}

	public DeviceChannel[] getChannels() {
		return this.channels;
	}

	public boolean isIdle() {
		return this.isIdle;
	}

	public boolean isDoorOpen() {
		return this.isDoorOpen;
	}

	public boolean isJammed() {
		return this.isJammed;
	}

	public boolean isFraud() {
		return this.isFraud;
	}

	public boolean isPayBlocked() {
		return this.isPayBlocked;
	}

	public String getPayoutStatus() {
		return this.payoutLevelLimit;
	}

	public String getPayoutLimit() {
		return this.bounderyLimit;
	}

	public ECashboxState getCashboxStatus() {
		return this.cashboxLevelLimit;
	}

	public DeviceStatus getCurrentState() {
		return this.currentState;
	}

	public EDeviceState getDeviceStatus() {
		return this.deviceState;
	}

	public String getCategory() {
		return this.category;
	}

	public String getFirmware() {
		return this.firmware;
	}

	public String getContainerID() {
		return this.containerID;
	}

	public boolean isSafebagAvailable() {
		return this.hasSafebag;
	}

	public boolean isCashboxFull() {
		return this.isCashboxFull;
	}

	public boolean isCashboxMissing() {
		return this.isCashboxMissing;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("DevInfo ID: ").append(this.id).append(", ").append("iface: ")
				.append(this.iface).append(", ").append("cat: ").append(this.category).append(", ")
				.append("manufacturer: ").append(this.manufacturer).append(", ").append("channels: ")
				.append(this.channels.length).toString();
	}

	public String toString0() {
		return new StringBuilder().append("category: ").append(this.category).append(", ").append("channel: ")
				.append(this.channels.length).toString();
	}

	/**
	 * Only the text "idle", in any letter case, gives true; null and any other text give false.
	 */
	public void setIdle(String isIdle) {
		this.isIdle = "idle".equalsIgnoreCase(isIdle);
	}

	public void setIdle(boolean isIdle) {
		this.isIdle = isIdle;
	}

	public void setDoorOpen(boolean isOpen) {
		this.isDoorOpen = isOpen;
	}

	public void setJammed(boolean isJammed) {
		this.isJammed = isJammed;
	}

	public void setFraud(boolean isFraud) {
		this.isFraud = isFraud;
	}

	public void setPayBlocked(boolean isPayBlocked) {
		this.isPayBlocked = isPayBlocked;
	}

	public void setPayoutStatus(String level) {
		this.payoutLevelLimit = level;
	}

	public void setCashboxStatus(ECashboxState status) {
		this.cashboxLevelLimit = status;
	}

	public void setContainerID(String id) {
		this.containerID = id;
	}

	public void setSafebagAvailable(boolean safebag) {
		this.hasSafebag = safebag;
	}

	public void setCashboxFull(boolean isFull) {
		this.isCashboxFull = isFull;
	}

	public void setCashboxMissing(boolean flag) {
		this.isCashboxMissing = flag;
	}

	public void setPayoutLimit(String limit) {
		this.bounderyLimit = limit;
	}

	/**
	 * Matches a substring of the lower-cased category, so "Coin Recycler" counts as a coin device;
	 * a null category throws a NullPointerException.
	 */
	public boolean isNoteDevice() {
		return this.category.toLowerCase().contains("note");
	}

	public boolean isCoinDevice() {
		return this.category.toLowerCase().contains("coin");
	}

	public void setCurrentState(DeviceStatus state) {
		this.currentState = state;
	}

	public void setDeviceStatus(EDeviceState status) {
		this.deviceState = status;
	}

	public void startValidateTimer() {
		this.startTime = System.currentTimeMillis();
		this.activeTimer = true;
	}

	public void stopValidateTimer() {
		this.activeTimer = false;
	}
	
	/**
	 * Returns true while the timer is armed and fewer than duringMs milliseconds have passed since
	 * the start. Example: started at 1000 and checked at 1400 with duringMs 500 gives 400, so the
	 * result is true; checked at 1600 it gives 600, so the result is false. A disarmed timer
	 * always gives false.
	 */
	public boolean getValidateTimer(long duringMs) {

		if (!this.activeTimer) {
			return false;
		}

		long actTime = System.currentTimeMillis() - this.startTime;

		// An elapsed time of zero or less, such as a check within the same millisecond or a clock
		// that moved back, keeps the result true even when duringMs is zero or negative.
		if (actTime > 0 && actTime >= duringMs) {
			return false;
		} else {
			return true;
		}

	}

}
