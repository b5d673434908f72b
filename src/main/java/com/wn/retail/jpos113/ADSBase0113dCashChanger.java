package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashChangerService113;

/**
 * Base of the CashChanger device services that only know the properties and methods up to
 * release 1.7. It supplies those of releases 1.8 to 1.13 for a device without the capabilities
 * they belong to: no statistics, no firmware update, a single service, no real time data and no
 * adjustment of the cash counts. Each capability property is false and each method of an absent
 * capability fails with JPOS_E_ILLEGAL, as UnifiedPOS specifies.
 */
public abstract class ADSBase0113dCashChanger implements CashChangerService113 {

	// -----------------------------------------------------------------------------------------
	// release 1.8: statistics
	// -----------------------------------------------------------------------------------------
	public boolean getCapStatisticsReporting() throws JposException {
		// No statistics are kept, so CapStatisticsReporting is false and the three statistics
		// methods below always fail.
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
		// Fails with JPOS_E_ILLEGAL for every buffer value, including null or empty.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "statistics reporting not supported");
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		// The buffer array is never written, so the application's array keeps whatever it held
		// before the call.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "statistics reporting not supported");
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "statistics reporting not supported");
	}

	// -----------------------------------------------------------------------------------------
	// release 1.9: firmware
	// -----------------------------------------------------------------------------------------
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		// The result array is never written, because the call always fails before any comparison.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "firmware version compare not supported");
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "firmware update not supported");
	}

	// -----------------------------------------------------------------------------------------
	// release 1.11: jam sensor, real time data, services, adjustCashCounts
	// -----------------------------------------------------------------------------------------
	public boolean getCapJamSensor() throws JposException {
		return false;
	}

	public boolean getCapRealTimeData() throws JposException {
		return false;
	}

	/** This service does not use other services, so the index is always 0. */
	public int getCurrentService() throws JposException {
		// Paired with setCurrentService, which accepts only this value.
		return 0;
	}

	public void setCurrentService(int currentService) throws JposException {
		// Only index 0 is accepted and it changes nothing; any other index fails with
		// JPOS_E_ILLEGAL.
		if (currentService != 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid service index (this service does not utilize other services)");
		}
	}

	public boolean getRealTimeDataEnabled() throws JposException {
		return false;
	}

	public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException {
		// Writing false is accepted and does nothing, so a reset of the property never fails; only
		// true fails.
		if (realTimeDataEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "real time data not supported");
		}
	}

	public int getServiceCount() throws JposException {
		// Reports 0 other services, which matches the fixed CurrentService of 0.
		return 0;
	}

	public int getServiceIndex() throws JposException {
		return 0;
	}

	public void adjustCashCounts(String cashCounts) throws JposException {
		// Fails for every cashCounts string, so the device's counts can never be adjusted through
		// this service.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "adjustCashCounts not supported");
	}
}
