/*
 * Sorts DeviceInfo objects by category into a coin slot and a note slot, and records each sorted
 * device and its ID in two parallel lists that the getters hand out directly.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

import java.util.ArrayList;
import java.util.List;

public final class DeviceControllerInfo {

	private DeviceInfo coinDeviceInfo = null;
	private DeviceInfo noteDeviceInfo = null;

	List<DeviceInfo> devInfo = new ArrayList<DeviceInfo>();

	List<Long> idList = new ArrayList<Long>();

	public DeviceInfo coinDeviceInfo() {
		return this.coinDeviceInfo;
	}

	public DeviceInfo noteDeviceInfo() {
		return this.noteDeviceInfo;
	}

	/**
	 * Coin is tested first, so a category containing both words lands in the coin slot. A device
	 * matching neither is skipped, and a later device of the same kind replaces the slot while
	 * still being added to both lists.
	 */
	public void setDeviceInfos(List<DeviceInfo> devices) {
		if (devices != null) {
			for (DeviceInfo deviceInfo : devices) {
				if (deviceInfo.isCoinDevice()) {
					this.coinDeviceInfo = deviceInfo;
					this.devInfo.add(this.coinDeviceInfo);
					this.idList.add(this.coinDeviceInfo.getDeviceID());
				} else if (deviceInfo.isNoteDevice()) {
					this.noteDeviceInfo = deviceInfo;
					this.devInfo.add(this.noteDeviceInfo);
					this.idList.add(this.noteDeviceInfo.getDeviceID());
				}
			}
		}
	}

	public boolean hasNoteDevice() {
		boolean result = false;
		if (this.noteDeviceInfo != null) {
			result = true;
		}
		return result;
	}

	public boolean hasCoinDevice() {
		boolean result = false;
		if (this.coinDeviceInfo != null) {
			result = true;
		}
		return result;
	}

	public List<DeviceInfo> getDevices() {
		return this.devInfo;
	}

	public List<Long> getDeviceIdList() {
		return this.idList;
	}

	public DeviceInfo getCoinDevice() {
		return this.coinDeviceInfo;
	}

	public DeviceInfo getNoteDevice() {
		return this.noteDeviceInfo;
	}

	/**
	 * Only the lists are emptied; the coin and note slots keep their devices, so the has methods
	 * still return true.
	 */
	public void clearDeviceControllerLists() {
		idList.clear();
		devInfo.clear();
	}

}
