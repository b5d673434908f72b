/*
 * Implements the shared part of a JavaPOS cash changer service on top of AJavaVendBaseService, and
 * leaves the device-specific work to abstract *Internal methods in subclasses. Public calls check
 * claim, enable and capability state, then validate or convert arguments before calling the
 * matching *Internal method. Dispense calls are queued as DispenseCashJob or DispenseChangeJob
 * when asyncMode is set. Deposit calls move depositState through STARTED, PAUSED, FIXED and
 * STOPPED, and rebuild depositCounts and depositAmount from the moneyTypes table. Configuration,
 * the persistent counter file, hopper index mapping and statistics reporting through cc all read
 * or write that same moneyTypes table.
 */
package com.wn.retail.jpos113.javavend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Subclasses fill moneyTypes, the capability flags and the code lists, and implement every
 * abstract *Internal method that the public JavaPOS calls delegate to.
 */
public abstract class ACashChangerBaseService extends AJavaVendBaseService implements CashChangerConst {
	public static final String SVN_REVISION = "$Revision: 13112 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2013-10-15 11:34:27#$";
	

	 /**
	  * dispenseCash and dispenseChange both reject the call with JPOS_E_ILLEGAL while this is
	  * false, before any argument is checked.
	  */
	 protected boolean internalDispenseAllowed = true; 
	 
	/**
	 * Read from configuration. When true, loadPersistentData throws after it has recreated an
	 * unreadable memory file; when false, opening continues with the service left in error state.
	 */
	protected boolean openFailureOnDeviceDataMismatch = false; 

	/**
	 * Chooses between calling the dispense *Internal methods directly and queuing a job on
	 * asyncWorker. setAsyncMode rejects true, so only a subclass assignment can turn it on.
	 */
	protected boolean asyncMode;
	protected int asyncResultCode,
	asyncResultCodeExtended;

	/**
	 * Capability flags reported by the getCap* getters. capDeposit also gates every deposit
	 * method, and getFullStatus needs at least one of the four sensor flags.
	 */
	protected boolean capDeposit,
	capDepositDataEvent,
	capDiscrepancy,
	capEmptySensor,
	capFullSensor,
	capNearEmptySensor,
	capNearFullSensor,
	capPauseDeposit,
	capRepayDeposit;

	protected String
			currencyCashList,
			currencyCode,
			currencyCodeList,
			exitCashList;

	/**
	 * setCurrentExit accepts values from 1 to deviceExits. deviceStatus caches the last value read
	 * by getDeviceStatus.
	 */
	protected int currentExit, deviceExits, deviceStatus;

	/**
	 * Rebuilt by updateDepositCounts from the per-type depositCount values, for example
	 * "10:2,20:1;500:1" with depositAmount 540.
	 */
	protected String depositCashList , depositCodeList, depositCounts;
	protected int depositAmount, depositStatus;

	protected int fullStatus;


	/**
	 * States of the deposit sequence kept in depositState. beginDeposit sets STARTED, pauseDeposit
	 * switches between STARTED and PAUSED, fixDeposit sets FIXED and endDeposit sets STOPPED.
	 */
	static protected final int
	DEPOSIT_STOPPED = 0,
	DEPOSIT_PAUSED = 1,
	DEPOSIT_FIXED = 2,
	DEPOSIT_STARTED = 3;

	/**
	 * Starts at 0, which is DEPOSIT_STOPPED, so fixDeposit and pauseDeposit fail until
	 * beginDeposit has run.
	 */
	protected int depositState;

	/**
	 * Per-denomination counters. Deposit counting and hopper lookups scan only the first
	 * moneyTypesUsualCountersLength entries; readCashCounts and the statistics walk the whole
	 * array.
	 */
	protected MoneyType[] moneyTypes = new MoneyType[0];

	/**
	 * Not read or written anywhere in this class.
	 */
	protected int lastDispenseRemainingAmount = 0;

	/**
	 * Number of leading moneyTypes entries treated as ordinary counters by updateDepositCounts,
	 * getCurrentDepositPieces, getMoneyType and moneyAvailable. Its value of 0 makes all of them
	 * skip the table until a subclass sets it.
	 */
	protected int moneyTypesUsualCountersLength = 0;
	/**
	 * Indices into moneyTypes of the cash box entries. CIMUpdateCounterStatistics reports them
	 * under the STAT_C_CASHBOX keys, and moneyAvailable adds one to the NumCoin entry for each
	 * recognised piece.
	 */
	protected int moneyTypesDepositAmountPos = 0;
	protected int moneyTypesDepositNumCoinPos = 0;
	
	/**
	 * Path passed to MoneyType.load and MoneyType.save. readConfiguration fails if the memoryFile
	 * parameter is missing.
	 */
	protected String memoryFileName = "";

	/**
	 * Overwritten by the pollingSpeed configuration value. Nothing in this class reads it.
	 */
	protected int conf_PollingSpeed = 500;

	/**
	 * Set by the package-level setter. CIMUpdateDeviceStatistics reads its detail status and
	 * CIMCollectDeviceParameters reads its identify string.
	 */
	private CashChangerMCSHw coinHWDevice;
	void setCoinHWDevice(CashChangerMCSHw dp){coinHWDevice = dp;};

	CashChangerMCSHw getCoinHWDevice(){return coinHWDevice;};

	 /**
	  * Once true, statusChange replaces every requested status with JPOS_S_ERROR.
	  * loadPersistentData sets it when the memory file cannot be loaded.
	  */
	 protected boolean outOfOrder = false;

	/**
	 * Maps an incoming hopper id (Integer) to another index (Integer). getMappedIndex falls back
	 * to the original id when there is no entry.
	 */
	protected Hashtable mappingList = new Hashtable();

	protected CIMConnector cc = null;

	 /**
	  * Set from the simulate configuration value, which must be 1, true, 0 or false.
	  */
	 protected boolean conf_isSimulate = false ;

	protected boolean conf_getDMIInfo = true;

	/**
	 * When conf_javavendCompatible2 is false, readCashCounts returns a single joined string and a
	 * single discrepancy flag. The other two flags are only parsed here.
	 */
	protected boolean conf_javavendCompatible = true;
	protected boolean conf_javavendCompatible1 = true;
	protected boolean conf_javavendCompatible2 = true;
	/**
	 * Maps a numeric currency key from configuration to a three-letter code. addCurrencyCode looks
	 * up the key and appends the code to the code lists.
	 */
	protected Hashtable conf_CodeList = new  Hashtable();

	/**
	 * Defaults used by readConfiguration. The fullThresholds parameter either replaces them or
	 * adds a signed offset to them.
	 */
	int conf_FullThreshold = 20;
	int conf_NearFullThreshold = 10;


    /**
     * Running totals reported by CIMUpdateDeviceStatistics. They grow once per call that sees the
     * condition, not once per distinct event.
     */
    protected long nEmptySlots = 0;
    protected long nFullSlots = 0;
    protected long nErrors = 0;
    protected long nFraud = 0;

    /**
     * Counts empty, full, device error and fraud observations, pushes the counters with cc.update,
     * and ends with cc.commit. Exceptions from the status queries are caught and dropped, so a
     * failing query only skips its own counter.
     */
    private void CIMUpdateDeviceStatistics() {
        try {
            // Reads the device status now, while the full check below uses the fullStatus field
            // left by the last getFullStatus call.
            int currentEmptySensor = getDeviceStatusInternal();
            if( currentEmptySensor == CashChangerConst.CHAN_STATUS_EMPTY ) {
                nEmptySlots++;
                cc.update("STAT_C_EMPTY", Long.toString(nEmptySlots) );
            }
        } catch( Exception e ){}

        // fullStatus is not read again here, so this counts only if an earlier
        // getFullStatusInternal reported CHAN_STATUS_FULL.
        if( fullStatus == CashChangerConst.CHAN_STATUS_FULL) {
            nFullSlots++;
            cc.update("STAT_C_FULL", Long.toString(nFullSlots) );
        }

        if( dcal != null && dcal.isEnabled() ){
            try {
                int stat = coinHWDevice.getDetailStatus();
                // Any non-zero detail status counts as an error. STAT_C_DEVERRORS is sent even
                // when the count did not change.
                if(stat != 0)
                    nErrors++;
                cc.update("STAT_C_DEVERRORS", Long.toString(nErrors) );

                // detail status 1 signals a detected fraud attempt
                if(stat == 1) 		{
                    Date now = new Date();
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                    // The day is written in yyyy-MM-dd form under STAT_D_FRAUD before the fraud
                    // counter is raised and an internal event of type 2 is logged.
                    cc.commit("STAT_D_FRAUD", f.format(now));
                    nFraud++;
                    cc.update("STAT_C_FRAUD", Long.toString(nFraud) );
                    internalEvent(2, 0, 0, "Fraud detected", "");
                }
            } catch( Exception e ){}


        }
        // Runs after all branches, including the ones whose exceptions were caught.
        cc.commit();
    }


	 /**
	  * Moves the service state to status and calls statusChangeInternal first. If the status is
	  * unchanged, nothing happens. While outOfOrder is set, the new status is replaced by
	  * JPOS_S_ERROR.
	  */
	 protected void statusChange(int status) {

		// Repeating the current status is a no-op, so statusChangeInternal only sees real
		// transitions.
		if( state == status)
			return;
		else {
			logger.debug("Status change accoured. New status: %d", status);
			// Checked before the subclass hook, so statusChangeInternal receives JPOS_S_ERROR
			// rather than the requested status while out of order.
			if(outOfOrder ) {
				if (logger.isErrorEnabled() ) {
					logger.info("Status remains in JPOS_S_ERROR because device is in permanent error state.");
				}
				status = JposConst.JPOS_S_ERROR;
			}


			// Runs before state is assigned, so the subclass can still read the old status from
			// state. Its returned string is only logged.
			String add = statusChangeInternal( status );

			state = status;

			logger.debug("Error occured. Additional Information: %s", add);
		}
	}

	 /**
	  * Subclass hook for a status transition. It returns extra text for the log.
	  */
	 abstract String statusChangeInternal(int newStatus);

	 protected ACashChangerBaseService(String traceProfile, boolean withEventQueue) {
		super(traceProfile, withEventQueue);
	}


	/**
	 * Requires a claimed, enabled device with capDeposit and a depositStatus of
	 * CHAN_STATUS_DEPOSIT_END. It clears every type's depositCount, so depositCounts lists zeros
	 * and depositAmount is 0, then starts the hardware.
	 */
	public void beginDeposit() throws JposException {
		logger.debug("beginDeposit()");
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!capDeposit) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "depositing not supported by the device/device service"));
		}
		if (depositStatus != CashChangerConst.CHAN_STATUS_DEPOSIT_END) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Deposit already started"));
		}
		// Counts are cleared before beginDepositInternal. If that call throws, the counts stay
		// cleared while depositState and depositStatus keep their old values.
		for (int i = 0; i < moneyTypes.length; i++) {
			moneyTypes[i].depositCount = 0;
		}
		updateDepositCounts();
		beginDepositInternal();
		// depositState and depositStatus change only after beginDepositInternal returns without an
		// exception.
		depositState = DEPOSIT_STARTED;
		depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_START;
		logger.debug("beginDeposit() returns");
	}

	abstract void beginDepositInternal() throws JposException;

	/**
	 * Parses cashCounts as comma-separated value:count pairs, maps each pair onto dispensable
	 * money types, checks stock, and then dispenses directly or queues a DispenseCashJob. Tokens
	 * without a colon and pairs with count 0 are skipped.
	 */
	public void dispenseCash(String cashCounts) throws JposException {
		logger.debug("dispenseCash(%s)", cashCounts);
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!internalDispenseAllowed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "dispensing not supported by the device/device service"));
		}
		Vector dispenseTypes = new Vector();
		Vector dispenseCounts = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(cashCounts, ",");
		while (tokenizer.hasMoreElements()) {
			String token = (String) tokenizer.nextElement();
			int pos = token.indexOf(":");
			if (pos != -1) {
				// Utils.string2Int is given -1 as its fallback, so any negative result is rejected
				// here, for the value and again for the count below.
				int value = Utils.string2Int(token.substring(0, pos).trim(), -1);
				if (value < 0) {
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
							"Can not dispense: '" + cashCounts + "': illegal value  " + value + " found!"));
				}
				int count = Utils.string2Int(token.substring(pos + 1).trim(), -1);
				if (count < 0) {
					traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
							"Can not dispense: '" + cashCounts + "': illegal count  " + count + " found!"));
				}
				// For one denomination, every dispensable type that cannot cover the rest is
				// emptied in table order, and the first type that can is given the remainder.
				// Example: request 100:3 with two 100 types holding 2 and 5 yields (first, 2) and
				// (second, 1).
				if (count > 0) {
					MoneyType foundType = null;
					boolean hopperFound = false;
					// spread the requested count over all dispensable types of this denomination
					for (int i = 0; i < moneyTypes.length; i++) {
						if (moneyTypes[i].value == value && moneyTypes[i].dispenseable) {
							foundType = moneyTypes[i];
							// Reaching the end of the table with a remainder leaves foundType
							// null. hopperFound then tells "not enough coins" apart from
							// "denomination not found".
							if (foundType.getCount() >= count) {
								break;
							}
							dispenseTypes.addElement(foundType);
							dispenseCounts.addElement(new Integer(foundType.getCount()));
							count -= foundType.getCount();
							foundType = null;
							hopperFound = true;
						}
					}
					if (foundType == null) {
						if (hopperFound) {
							traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
									"Can not dispense: '" + cashCounts + "': denomination " + value
									+ ":  # of available coins not enough!"));
						} else {
							traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
									"Can not dispense: '" + cashCounts + "': denomination " + value + " not found!"));
						}
					}
					// Adds the type that covers the remainder. Partial types were already added
					// inside the loop.
					dispenseTypes.addElement(foundType);
					dispenseCounts.addElement(new Integer(count));
				}
			}
		}
		// Reached when every pair had count 0 or no colon, for example "100:0".
		if (dispenseTypes.size() == 0) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
					"Can not dispense: '" + cashCounts + "' no resulting denominations found."));
		}
		MoneyType[] dispenseTypesArray = new MoneyType[dispenseTypes.size()];
		dispenseTypes.copyInto(dispenseTypesArray);
		int[] dispenseCountsArray = new int[dispenseCounts.size()];
		for (int i = 0; i < dispenseCountsArray.length; i++) {
			dispenseCountsArray[i] = (Integer) dispenseCounts.elementAt(i);
		}
		// Checks each planned count against the type's current count once more before any hardware
		// call.
		for (int i = 0; i < dispenseTypesArray.length; i++) {
			if (dispenseCountsArray[i] > dispenseTypesArray[i].getCount()) {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE,
						"Not enought coins of Type: " + dispenseTypesArray[i].value + " (existing no. "
						+ dispenseTypesArray[i].getCount() + "less than required no." + dispenseCountsArray[i] + ")"));
			}
		}
		// Without asyncMode the hardware call runs on the caller's thread and its exception
		// reaches the caller directly. In async mode the job records the result codes instead.
		if (!asyncMode) {
			dispenseCashInternal(dispenseTypesArray, dispenseCountsArray);
		} else {
			asyncWorker.putJob(new DispenseCashJob(dispenseTypesArray, dispenseCountsArray));
		}
		logger.debug("dispenseCash() returns");
	}

	abstract void dispenseCashInternal(MoneyType[] dispenseTypes, int[] dispenseCounts) throws JposException;

	/**
	 * Requires a claimed, enabled device with dispensing allowed and an amount above 0. How the
	 * amount is split into denominations is left to dispenseChangeInternal.
	 */
	public void dispenseChange(int amount) throws JposException {
		logger.debug("dispenseChange(%d)", amount);
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!internalDispenseAllowed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "dispensing not supported by the device/device service"));
		}
		if (amount <= 0) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal change amount: " + amount));
		}
		if (!asyncMode) {
			dispenseChangeInternal(amount);
		} else {
			asyncWorker.putJob(new DispenseChangeJob(amount));
		}
		logger.debug("dispenseChange() returns");
	}

	/**
	 * Subclass hook that pays out a total amount. DispenseChangeJob calls it too, off the caller's
	 * thread.
	 */
	abstract void dispenseChangeInternal(int amount) throws JposException;

	/**
	 * depositState is set to STOPPED before endDepositInternal. If that call throws, the deposit
	 * is still ended: depositStatus becomes CHAN_STATUS_DEPOSIT_END and the error is passed on.
	 */
	public void endDeposit(int success) throws JposException {
		logger.debug("endDeposit()");
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!capDeposit) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "depositing not supported by the device/device service"));
		}
		// Only FIXED is accepted, so fixDeposit must come between beginDeposit or pauseDeposit and
		// this call.
		if (depositState != DEPOSIT_FIXED) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "wrong command order. FixDeposit must be called first"));
		}
		depositState = DEPOSIT_STOPPED;
		try {
			endDepositInternal(success);
		} finally {
			depositStatus = CashChangerConst.CHAN_STATUS_DEPOSIT_END;
		}
		logger.debug("endDeposit() returns");
	}

	abstract void endDepositInternal(int success) throws JposException;

	/**
	 * Ends any running deposit on a best-effort basis. It fixes the deposit if needed and then
	 * ends it with CHAN_DEPOSIT_REPAY, and drops every exception. Example: from PAUSED, fixDeposit
	 * sets FIXED and endDeposit sets STOPPED.
	 */
	protected void abortDeposit() {
		if (depositState != DEPOSIT_STOPPED) {
			try {
				if (depositState != DEPOSIT_FIXED) {
					fixDeposit();
				}
			} catch (Exception e) {}
			// If fixDeposit threw before reaching FIXED, endDeposit fails its order check and that
			// exception is dropped as well.
			try {
				endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
			} catch (Exception e) {}
		}
	}

	/**
	 * Accepted from STARTED or PAUSED. It freezes the deposit, then refreshes depositCounts and
	 * depositAmount from the per-type counters.
	 */
	public void fixDeposit() throws JposException {
		logger.debug("fixDeposit()");
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!capDeposit) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "depositing not supported by the device/device service"));
		}
		if (depositState != DEPOSIT_PAUSED && depositState != DEPOSIT_STARTED) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "wrong command order. beginDeposit must be called first"));
		}
		// Set before fixDepositInternal, so the state stays FIXED even if that call throws and
		// endDeposit can still run.
		depositState = DEPOSIT_FIXED;
		fixDepositInternal();
		updateDepositCounts();
		logger.debug("fixDeposit() returns");
	}

	abstract void fixDepositInternal() throws JposException;

	/**
	 * Switches between STARTED and PAUSED. Any other control value, or a request for the state
	 * already in place, only refreshes the deposit counts.
	 */
	public void pauseDeposit(int control) throws JposException {
		logger.debug("pauseDeposit()");
		if (!claimed) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed"));
		}
		if (!deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
		}
		if (!capDeposit) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "depositing not supported by the device/device service"));
		}
		if (depositState != DEPOSIT_STARTED && depositState != DEPOSIT_PAUSED) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "wrong command order. beginDeposit must be called first"));
		}
		// The hook is called only on a real transition, with depositState already updated: PAUSE
		// from STARTED, or RESTART from PAUSED.
		if (control == CashChangerConst.CHAN_DEPOSIT_PAUSE) {
			if (depositState == DEPOSIT_STARTED) {
				depositState = DEPOSIT_PAUSED;
				pauseDepositInternal(control);
			}
		} else if (control == CashChangerConst.CHAN_DEPOSIT_RESTART && depositState == DEPOSIT_PAUSED) {
			depositState = DEPOSIT_STARTED;
			pauseDepositInternal(control);
		}
		// Runs for every accepted call, including no-op controls.
		updateDepositCounts();
		logger.debug("pauseDeposit() returns");
	}

	abstract void pauseDepositInternal(int control) throws JposException;

	/**
	 * Reports value:count per money type and whether any counter shows a discrepancy. The layout
	 * of the result depends on conf_javavendCompatible2 and on the array lengths the caller
	 * passes.
	 */
	public void readCashCounts(String[] cashCounts, boolean[] discrepancy) throws JposException {
		logger.debug("readCashCounts()");
		// Non-compatible mode puts every non-null type into cashCounts[0], for example
		// "50:4,100:2", and ORs all discrepancy flags into discrepancy[0].
		if (!conf_javavendCompatible2) {
			if (discrepancy == null || discrepancy.length < 1) {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 0, " calling error: illegal argument discrepancy."));
			}
			if (cashCounts == null || cashCounts.length < 1) {
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 0, " calling error: illegal argument cashCounts."));
			}
			boolean anyDiscrepancy = false;
			String s = "";
			boolean isFirst = true;
			for (int i = 0; i < moneyTypes.length; i++) {
				if (moneyTypes[i] != null) {
					s = s + (isFirst ? "" : ",") + moneyTypes[i].value + ":" + moneyTypes[i].getCount();
					isFirst = false;
					boolean typeDiscrepancy = moneyTypes[i].getDiscrepancy();
					if (typeDiscrepancy) {
						anyDiscrepancy = true;
					}
				}
			}
			discrepancy[0] = anyDiscrepancy;
			cashCounts[0] = s;
			return;
		}
		// Compatible mode expects non-null arrays. If both are at least moneyTypes.length long,
		// each type gets its own slot; otherwise everything is joined into slot 0, as in the
		// branch above.
		if (cashCounts.length >= moneyTypes.length && discrepancy.length >= moneyTypes.length) {
			// one entry per money type
			for (int i = 0; i < moneyTypes.length; i++) {
				cashCounts[i] = "" + moneyTypes[i].value + ":" + moneyTypes[i].getCount();
				discrepancy[i] = moneyTypes[i].getDiscrepancy();
				if (logger.isTraceEnabled()) {
					logger.trace("%s,%b", new Object[]{cashCounts[i], Boolean.valueOf(discrepancy[i])});
				}
			}
		} else if (cashCounts.length >= 1) {
			// all money types joined into the first entry
			cashCounts[0] = "";
			// In the joined layout discrepancy may be null or empty. The flag is then just not
			// reported.
			if (discrepancy != null && discrepancy.length >= 1) {
				discrepancy[0] = false;
			}
			for (int i = 0; i < moneyTypes.length; i++) {
				cashCounts[0] = cashCounts[0] + "" + moneyTypes[i].value + ":" + moneyTypes[i].getCount();
				if (i < moneyTypes.length - 1) {
					cashCounts[0] = cashCounts[0] + ",";
				}
				if (moneyTypes[i].getDiscrepancy() && discrepancy != null && discrepancy.length >= 1) {
					discrepancy[0] = true;
				}
			}
		} else {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 0, " calling error: illegal dimension of arguments used."));
		}
		logger.debug("readCashCounts() returns");
	}

	/**
	 * Rebuilds depositCounts and depositAmount from the usual counters. Entries with a negative
	 * hardwareIndex are skipped. A single ';' goes before the first bill, after the trailing comma
	 * of the coin part is removed.
	 */
	protected void updateDepositCounts() {
		depositCounts = "";
		depositAmount = 0;
		boolean billSet = false;
		for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
			// coins and bills are separated by ';'
			if (moneyTypes[i].isBill && !billSet) {
				billSet = true;
				// Without this trim, coins 10:2 followed by bill 500:1 would give "10:2,;500:1"
				// instead of "10:2;500:1".
				if (depositCounts.endsWith(",")) {
					depositCounts = depositCounts.substring(0, depositCounts.length() - 1);
				}
				depositCounts = depositCounts + ";";
			}
			// depositAmount adds value times depositCount, for example 10*2 + 20*1 + 500*1 = 540.
			if (moneyTypes[i].hardwareIndex >= 0) {
				depositCounts = depositCounts + "" + moneyTypes[i].value + ":" + moneyTypes[i].depositCount + ",";
				depositAmount += moneyTypes[i].value * moneyTypes[i].depositCount;
			}
		}
		// Removes the comma left by the last entry. An empty table leaves "" and an amount of 0.
		if (depositCounts.endsWith(",")) {
			depositCounts = depositCounts.substring(0, depositCounts.length() - 1);
		}
	}

	/**
	 * Sums depositCount over the hardware-backed usual counters, for example 2 + 1 + 1 = 4 pieces.
	 * It returns 0 while no deposit is running.
	 */
	int getCurrentDepositPieces() {
		int pieces = 0;
		if (depositState == DEPOSIT_STOPPED) {
			return 0;
		}
		for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
			if (moneyTypes[i].hardwareIndex >= 0) {
				pieces += moneyTypes[i].depositCount;
			}
		}
		return pieces;
	}


	 public boolean getCapDiscrepancy() throws JposException {
		logger.debug("getCapDiscrepancy()");
		logger.debug("returns getCapDiscrepancy() = \"%b\"", capDiscrepancy);
		return capDiscrepancy;
	}


	 public boolean getCapEmptySensor() throws JposException {
		logger.debug("getCapEmptySensor()");
		logger.debug("returns getCapEmptySensor() = \"%b\"", capEmptySensor);
		return capEmptySensor;
	}


	 public boolean getCapFullSensor() throws JposException {
		logger.debug("getCapFullSensor()");
		logger.debug("returns getCapFullSensor() = \"%b\"", capFullSensor);
		return capFullSensor;
	}


	 public boolean getCapNearEmptySensor() throws JposException {
		logger.debug("getCapNearEmptySensor()");
		logger.debug("returns getCapNearEmptySensor() = \"%b\"", capNearEmptySensor);
		return capNearEmptySensor;
	}


	 public boolean getCapNearFullSensor() throws JposException {
		logger.debug("getCapNearFullSensor()");
		logger.debug("returns getCapNearFullSensor() = \"%b\"", capNearFullSensor);
		return capNearFullSensor;
	}


	 public boolean getCapDeposit() throws JposException {
		logger.debug("getCapDeposit()");
		logger.debug("returns getCapDeposit() = \"%b\"", capDeposit);
		return capDeposit;
	}


	 public boolean getCapDepositDataEvent() throws JposException {
		logger.debug("getCapDepositDateEvent()");
		logger.debug("returns getCapDepositDataEvent() = \"%b\"", capDepositDataEvent);
		return capDepositDataEvent;
	}


	 public boolean getCapPauseDeposit() throws JposException {
		logger.debug("getCapPauseDeposit()");
		logger.debug("returns getCapPauseDeposit() = \"%b\"", capPauseDeposit);
		return capPauseDeposit;
	}


	 public boolean getCapRepayDeposit() throws JposException {
		logger.debug("getCapRepayDeposit()");
		logger.debug("returns getCapRepayDeposit() = \"%b\"", capRepayDeposit);
		return capRepayDeposit;
	}


	 public boolean getAsyncMode() throws JposException {
		logger.debug("getAsyncMode()");
		logger.debug("returns getAsyncMode() = \"%b\"", asyncMode);
		return asyncMode;
	}


	 /**
	  * Only false is accepted. true fails with JPOS_E_ILLEGAL and leaves the field unchanged.
	  */
	 public void setAsyncMode(boolean asyncMode) throws JposException {
		logger.debug("setAsyncMode()");
		
		if (asyncMode) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "AsyncMode not supported"));
		}
		this.asyncMode = asyncMode;
		
		logger.debug("setAsyncMode() asyncMode was set to = \"%b\"", asyncMode);
	}


	 public int getAsyncResultCode() throws JposException {
		logger.debug("getAsyncResultCode()");
		logger.debug("returns getAsyncResult() = \"%d\"", asyncResultCode);
		return asyncResultCode;
	}

	 public int getAsyncResultCodeExtended() throws JposException {
		logger.debug("getAsyncResultCodeExtended()");
		logger.debug("returns getAsyncResultCodeExtended() = \"%d\"", asyncResultCodeExtended);
		return asyncResultCodeExtended;
	}


	 public String getCurrencyCashList() throws JposException {
		logger.debug("getCurrencyCashList()");
		logger.debug("returns getCurrencyCashList() = \"%s\"", currencyCashList);
		return currencyCashList;
	}

	public String getCurrencyCode() throws JposException {
		logger.debug("getCurrencyCode()");
		logger.debug("returns getCurrencyCode() = \"%s\"", currencyCode);
		return currencyCode;
	}

	/**
	 * Accepted when the code is one of the comma separated codes of currencyCodeList.
	 */
	public void setCurrencyCode(String code) throws JposException {
		logger.debug("setCurrencyCode()");

		// Wrapping both sides in commas allows only whole-code matches: "EU" gives ",EU,", which
		// is not in ",EUR,GBP,".
		if (("," + currencyCodeList + ",").indexOf("," + code + ",") == -1){
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal currency code specified '" + code + "'"));
		} else
			currencyCode = code;

		logger.debug("currencyCode was set to \"%s\"", code);
	}

	 public String getCurrencyCodeList() throws JposException {
		logger.debug("getCurrencyCodeList()");
		logger.debug("returns getCurrencyCodeList() = \"%s\"", currencyCodeList);
		return currencyCodeList;
	}

	 public int getCurrentExit() throws JposException {
		logger.debug("getCurrentExit()");
		logger.debug("returns getCurrentExit() = \"%d\"", currentExit);
		return currentExit;
	}

	public void setCurrentExit(int exit) throws JposException {
		logger.debug("setCurrentExit()");

		// Valid exits run from 1 to deviceExits. 0, negative values and values above deviceExits
		// are rejected.
		if( exit > deviceExits || exit <= 0) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL
					, "illegal exits, device only has " + deviceExits + " Exits"));
		} else
			currentExit = exit;

		logger.debug("currentExit was set to = \"%d\"", exit);
	}

	 public int getDeviceExits() throws JposException {
		logger.debug("getDeviceExits()");
		logger.debug("returns getDeviceExits() = \"%d\"", deviceExits);
		return deviceExits;
	}

	public int getDeviceStatus() throws JposException {
		logger.debug("getDeviceStatus()");

        // Every read asks the subclass again and caches the result in deviceStatus.
        deviceStatus = getDeviceStatusInternal();

		logger.debug("returns getDeviceStatus() = \"%d\"", deviceStatus);
		return deviceStatus;
	}


	abstract int getDeviceStatusInternal() throws JposException;


	 public String getExitCashList() throws JposException {
		logger.debug("getExitCashList()");
		logger.debug("returns getExitCashList() = \"%s\"", exitCashList);
		return exitCashList;
	}

	 /**
	  * Fails unless at least one of the four sensor capabilities is set. getFullStatusInternal
	  * returns nothing and is expected to store its result in fullStatus, which is then returned.
	  */
	 public int getFullStatus() throws JposException {
		logger.debug("getFullStatus()");

        if( !capFullSensor && !capEmptySensor &&
            !capNearEmptySensor && !capNearFullSensor) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL
					,"FullStatus not supported by device"));
		}
        getFullStatusInternal();

		logger.debug("returns getFullStatus() = \"%d\"", fullStatus);
		return fullStatus;
	}

	abstract void getFullStatusInternal() throws JposException;

	public void setPowerNotify(int notify) throws JposException {
		logger.debug("setPowerNotify(%d)", notify);

		// PowerNotify can only be changed while the device is disabled. Without power reporting,
		// only JPOS_PN_DISABLED is accepted.
		if (deviceEnabled) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "device is enabled"));
		}

		if(capPowerReporting == JposConst.JPOS_PR_NONE && notify != JposConst.JPOS_PN_DISABLED){
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "illegal PowerNotify"));
		} else
			powerNotify = notify;

		logger.debug("setPowerNotify() returns");
	}

	public int getDepositAmount() throws JposException {
		logger.debug("getDepositAmount()");
		logger.debug("returns getDepositAmount() = \"%d\"", depositAmount);
		return depositAmount;
	}


	public String getDepositCashList() throws JposException {
		logger.debug("getDepositCashList()");
		logger.debug("returns getDepositCashList() = \"%s\"", depositCashList);
		return depositCashList;
	}



	public String getDepositCodeList() throws JposException {
		logger.debug("getDepositCodeList()");
		logger.debug("returns getDepositCodeList() = \"%s\"", depositCodeList);
		return depositCodeList;
	}


	public String getDepositCounts() throws JposException {
		logger.debug("getDepositCounts()");
		logger.debug("returns getDepositCounts() = \"%s\"", depositCounts);
		return depositCounts;
	}

	public int getDepositStatus() throws JposException {
		logger.debug("getDepositStatus()");
		logger.debug("returns getDepositStatus() = \"%d\"", depositStatus);
		return depositStatus;
	}
	
	/**
	 * Rejects the call with JPOS_E_ILLEGAL.
	 */
	public void clearInput ()	throws JposException{
		logger.debug("clearInput()");
		traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported by this device service"));
		logger.debug("clearInput() returns");
	}


	/**
	 * Loads the counters from memoryFileName into moneyTypes. MoneyType.load returns null on
	 * success and a message on failure.
	 */
	protected void loadPersistentData() throws JposException {
		String Sret;
		Sret = MoneyType.load(memoryFileName, moneyTypes, false);
		logger.debug("loadPersistentData for file\"%s\" returns %s", new Object[]{memoryFileName, (Sret==null ? "OK" : Sret)});
		if(Sret==null)
			return;
		// After a failed load the service is marked out of order and moved to JPOS_S_ERROR.
		// statusChange then keeps it in error for later transitions.
		outOfOrder = true;
		statusChange(JposConst.JPOS_S_ERROR);
		// Recreates the file from the moneyTypes values currently in memory. If this save also
		// fails, the open fails with JPOS_E_FAILURE.
		Sret = MoneyType.save(memoryFileName, moneyTypes );
		logger.debug("loadPersistentData: create new persistant \"%s\" returns %s", new Object[]{memoryFileName, (Sret==null ? "OK" : Sret)});
		if (Sret != null) {
			traceAndThrowJposException(new JposException( JposConst.JPOS_E_FAILURE,
				"Can not load memoryfile: "+ memoryFileName
				+ " cannot create dummy file:" 
				+ Sret ));
		}
		// Without this option the open continues, with the new file in place and the service in
		// error state.
		if (openFailureOnDeviceDataMismatch == true) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "Can not load memoryfile:" + memoryFileName + " File was now created with dummy values" ));
		}
	}

	/**
	 * Looks up a usual counter by hopperid, not by hardwareIndex. It returns null when no entry
	 * matches.
	 */
	protected MoneyType getMoneyType(int hopper){
		for(int i=0; i<moneyTypesUsualCountersLength; i++){
			if (moneyTypes[i].hopperid == hopper){
				return moneyTypes[i];
			}
		}
		return null;
	}
	protected boolean isMapped(int origHopperid)	{
		Integer mapResult = (Integer ) mappingList.get(new Integer(origHopperid) );
		if( mapResult != null ) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Returns the mapped index, or the given id unchanged when mappingList has no entry for it.
	 */
	protected int getMappedIndex(int origHopperid)	{
		Integer mapResult = (Integer ) mappingList.get(new Integer(origHopperid) );
		if( mapResult != null ) {
			logger.debug("Index %d was mapped to %d", new Object[]{origHopperid, mapResult.intValue()} );
			return mapResult.intValue();
		} else {
			return origHopperid;
		}
	}
	/**
	 * Handles one recognised piece: it maps the hopper id, adds one to the matching type's deposit
	 * count and to the cash box piece counter, and queues a DataEvent carrying the value.
	 */
	protected void moneyAvailable(int hopperid)	{
		// The mapped number is compared with hardwareIndex below, not with hopperid.
		hopperid = getMappedIndex(hopperid);
		logger.debug("money available ; index=%d", hopperid);
		boolean found = false;
		int value = 0;
		for ( int i=0;i<moneyTypesUsualCountersLength;i++) {
			if(moneyTypes[i].hardwareIndex != hopperid)
				continue;
			found = true;
			value = moneyTypes[i].value;
			moneyTypes[i].addDepositCount(1);
			// Only the first matching usual counter is counted, because of the break after it.
			moneyTypes[moneyTypesDepositNumCoinPos].addDepositCount(1);
			break;
		}
		if(!found) {	
			logger.error("Unknown value !");
		}
		// The DataEvent is queued even when no type matched; its value is then 0.
		putEvent(new DataEvent(this,value), null); 
	}

	/**
	 * Reads the service configuration parameters. An unsupported value throws JPOS_E_ILLEGAL; a
	 * missing optional value keeps the field default.
	 */
	protected void readConfiguration() throws JposException{
		String S;

		S = serviceConfiguration.getValue("simulate");
		if(S!=null){
			if (S.equals("1") || S.equals("true"))
				conf_isSimulate = true;
			else if (S.equals("0") || S.equals("false"))
				conf_isSimulate = false;
			else
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "CONFIG parameter 'simulate="+S+"' not supported."));
		}

		// fullThresholds holds near-full first and full second, separated by commas. "12,30" sets
		// near-full 12 and full 30. A leading + or - adds the parsed number to the default, so
		// "-5" parsed as -5 turns the full default of 20 into 15.
		String thresholds = serviceConfiguration.getValue("fullThresholds");
		if (thresholds == null) {
			logger.warn("fullThresholds not configured using defaults nearFull: %d, fullThreshold: %d", new Object[]{conf_NearFullThreshold, conf_FullThreshold});
		}
		else {
			StringTokenizer tokenizer = new StringTokenizer(thresholds, ",");
			String s = null;
			int i = 0;

			if(tokenizer.hasMoreTokens())
				s = tokenizer.nextToken();
			if(s!=null) {
				boolean isRelative = false;
				s=s.trim();
				// a leading sign adjusts the default instead of replacing it
				if(s.charAt(0)=='+' || s.charAt(0)=='-')
					isRelative = true;
				// The current default is the fallback passed to Utils.string2Int.
				i = Utils.string2Int(s, conf_NearFullThreshold);
				if(!isRelative)
					conf_NearFullThreshold = i;
				else
					conf_NearFullThreshold += i;
				// Moves to the second token. It is null when there is none, which leaves the full
				// threshold at its default.
				s = (tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null);
			}

			if(s!=null) {
				boolean isRelative = false;
				s=s.trim();
				if(s.charAt(0)=='+' || s.charAt(0)=='-')
					isRelative = true;
				i = Utils.string2Int(s, conf_FullThreshold);
				if(!isRelative)
					conf_FullThreshold = i;
				else
					conf_FullThreshold += i;
				// Tokens after the second are ignored.
				if(tokenizer.hasMoreTokens())
				s = tokenizer.nextToken();
			}

			logger.debug("Using configured thresholds: %d, fullThreshold: %d", new Object[]{conf_NearFullThreshold, conf_FullThreshold});
		}

		// The three compatibility flags accept only 1, true, 0 or false.
		S = serviceConfiguration.getValue("javavendCompatible");
		if(S!=null){
			if (S.equals("1") || S.equals("true")){
				conf_javavendCompatible = true;
				logger.debug("CONFIG parameter 'javavendCompatible' is set to %b", conf_javavendCompatible);
			}
			else if (S.equals("0") || S.equals("false")){
				conf_javavendCompatible = false;
				logger.debug("CONFIG parameter 'javavendCompatible' is set to %b", conf_javavendCompatible);
			}
			else
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "CONFIG parameter 'javavendCompatible="+S+"' not supported."));
		}

		S = serviceConfiguration.getValue("javavendCompatible1");
		if(S!=null){
			if (S.equals("1") || S.equals("true")){
				conf_javavendCompatible1 = true;
				logger.debug("CONFIG parameter 'javavendCompatible1' is set to %b", conf_javavendCompatible1);
			}
			else if (S.equals("0") || S.equals("false")){
				conf_javavendCompatible1 = false;
				logger.debug("CONFIG parameter 'javavendCompatible1' is set to %b", conf_javavendCompatible1);
			}
			else
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "CONFIG parameter 'javavendCompatible1="+S+"' not supported."));
		}


		S = serviceConfiguration.getValue("javavendCompatible2");
		if(S!=null){
			if (S.equals("1") || S.equals("true")){
				conf_javavendCompatible2 = true;
				logger.debug("CONFIG parameter 'javavendCompatible2' is set to %b", conf_javavendCompatible2);
			}
			else if (S.equals("0") || S.equals("false")){
				conf_javavendCompatible2 = false;
				logger.debug("CONFIG parameter 'javavendCompatible2' is set to %b", conf_javavendCompatible2);
			}
			else
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "CONFIG parameter 'javavendCompatible2="+S+"' not supported."));
		}

		// Unlike the flags above, this parameter accepts only on or off.
		S = serviceConfiguration.getValue("getDMIInfo");
		if(S!=null){
			if (S.equals("off"))	{
				conf_getDMIInfo = false;
				logger.debug("CONFIG parameter 'getDMIInfo' is set to %b", conf_getDMIInfo);
			}else if (S.equals("on")){
				conf_getDMIInfo = true;
				logger.debug("CONFIG parameter 'getDMIInfo' is set to %b", conf_getDMIInfo);
			}
			else	{
				traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL,
						"CONFIG parameter 'getDMIInfo=" + S + "' not supported."));
			}
		}

		// A value that Integer.parseInt cannot read fails the configuration with JPOS_E_ILLEGAL.
		S = serviceConfiguration.getValue("pollingSpeed");
		if( S != null) {
			try {
				conf_PollingSpeed = Integer.parseInt(S);
				logger.debug("CONFIG parameter pollingSpeed= %d", conf_PollingSpeed);
			} catch( Exception xx ) {
				JposException je = new JposException( JposConst.JPOS_E_ILLEGAL, "CONFIG paarameter: Can not convert Pollingspeed to Integer: " + S);
				traceAndThrowJposException(je);
			}
		}


		// Entries take the form key:code and are separated by commas, and each key is stored as
		// written. Without this parameter three built-in entries are used.
		String codeList = serviceConfiguration.getValue("currencyCodes");
		if( codeList != null) {
			StringTokenizer currToken = new StringTokenizer(codeList, ",");

			while( currToken.hasMoreTokens()) {
				String act = currToken.nextToken();
				// Each entry needs a colon followed by a code. An entry without them makes
				// nextToken throw NoSuchElementException.
				StringTokenizer elToken = new StringTokenizer(act, ":");
				String index = elToken.nextToken();
				String c3letter = elToken.nextToken();
				conf_CodeList.put(index, c3letter);
				logger.debug("CONFIG parameter currencyCodes : number=%s, 3-letter-code=%s found", new Object[]{index, c3letter});
			}
		} else {
			logger.debug("CONFIG parameter currencyCodes not configured ! Setting 1978:EUR,0044:GBP,4300:GBP");
			conf_CodeList.put("1978", "EUR");
			conf_CodeList.put("0044", "GBP");
			conf_CodeList.put("4300", "GBP");
		}


		// Mandatory. This exception is thrown directly, not through traceAndThrowJposException, so
		// cc does not log it.
		memoryFileName = serviceConfiguration.getValue("memoryFile");
		if (memoryFileName == null)
			throw new JposException(JposConst.JPOS_E_FAILURE, "CONFIG parameter 'memoryFile' not configured");

		// Defaults to false when the parameter is absent.
		openFailureOnDeviceDataMismatch = serviceConfiguration.getOptionalValue("openFailureOnDeviceDataMismatch", false);
		logger.debug("CONFIG parameter 'openFailureOnDeviceDataMismatch' configured to : %b", openFailureOnDeviceDataMismatch);
	}
	/**
	 * Translates a configured numeric key to its three-letter code and appends that code to the
	 * code lists unless depositCodeList already contains it. An unknown key fails with
	 * JPOS_E_FAILURE.
	 */
	public void addCurrencyCode(String numCode) throws JposException
	{
		String cur3LetterCode=(String ) conf_CodeList.get(numCode);
		if (cur3LetterCode == null) {
			traceAndThrowJposException(new JposException(JposConst.JPOS_E_FAILURE, "Found unconfigured currencynumber: "+ numCode) );
		}
		{
			// Compares whole comma-separated entries, so "EUR" is not matched by "EURX".
			StringTokenizer currToken = new StringTokenizer(this.depositCodeList, ",");
			while( currToken.hasMoreTokens()) {
				String act = currToken.nextToken();
				if (act.equals(cur3LetterCode))
				{
					return;
				}
			}
		}
		// Reached only when the code is not yet in depositCodeList.
		addCurrencyCodeAs3LetterCode(cur3LetterCode);
	}
	/**
	 * Appends the code to depositCodeList and currencyCodeList with comma separators, for example
	 * "EUR" becomes "EUR,GBP". The first code added also becomes currencyCode. depositCodeList and
	 * currencyCode must be non-null when this is called.
	 */
	public void addCurrencyCodeAs3LetterCode(String code)
	{
		{
			if(depositCodeList.length()>0)
				depositCodeList += ",";
			depositCodeList += code;
		}
		{
			// A null currencyCodeList is treated as empty, so the first code is added without a
			// comma in front.
			if(currencyCodeList==null)
				currencyCodeList="";
			if(currencyCodeList.length()>0)
				currencyCodeList += ",";
			currencyCodeList += code;
		}
		{
			if (currencyCode.equals("")) {
				currencyCode = code;
			}
		}
           
	}
	/**
	 * Sends the firmware identify string and the two code lists with cc.update, then calls
	 * cc.commit. It sends "<not available>" and an empty configuration when dcal is null, and
	 * "<not available>" when coinHWDevice is null or identify throws.
	 */
	void CIMCollectDeviceParameters() {
		String ver = "<not available>";
		String cfg = "";
		if ( dcal != null ){
			try {
				if ( coinHWDevice != null ) {
					ver = coinHWDevice.getIdentify();
				}
			} catch( JposException e) {
			}
			cfg = "<unknown>";
		}
		cc.update( "DEVICE_FIRMWARE_VERSION", ver );
		cc.update( "DEVICE_CONFIGURATION", cfg );
		cc.update( "DEVICE_CURRENCYCODELIST", currencyCodeList );
		cc.update( "DEVICE_DEPOSITCODELIST", depositCodeList );

		cc.commit();
	}


	/**
	 * Sends one set of CASHCOUNTER_n keys per non-cash-box entry, where n is the array index plus
	 * 1. Only the two cash box entries at the configured positions are sent, as STAT_C_CASHBOX and
	 * STAT_C_CASHBOX_NUM.
	 */
	protected void CIMUpdateCounterStatistics() {
		for( int i = 0; i < moneyTypes.length; i++ ) {
			MoneyType moneyType = moneyTypes[ i ];
			if( moneyType.isCashBox ) {
				if( i == this.moneyTypesDepositAmountPos ) {
					cc.update( "STAT_C_CASHBOX", Integer.toString( moneyType.getCount() ) );
				}else if( i == this.moneyTypesDepositNumCoinPos ) {
					cc.update( "STAT_C_CASHBOX_NUM", Integer.toString( moneyType.getCount() ) );
				}
			}else {
				// An empty or null currencyCode is sent as an empty string.
				String sCurrency = "";
				if( ( currencyCode != null ) && ( currencyCode.length() > 0 ) ) {
					sCurrency = currencyCode;
				}
				// The type text lists the entry's roles in a fixed order. A dispensable recycling
				// bill gives "note dispenser recycler".
				String sType = ( moneyType.isBill ? "note" : "coin" );
				if( moneyType.dispenseable ) {
					sType += " dispenser";
				}
				if( moneyType.acceptable ) {
					sType += " acceptor";
				}
				if( moneyType.recycler ) {
					sType += " recycler";
				}
				cc.update( "CASHCOUNTER_" + ( i + 1 ) + "_VALUE", "" + moneyType.getCount() );
				cc.update( "CASHCOUNTER_" + ( i + 1 ) + "_DENOM", "" + moneyType.value );
				cc.update( "CASHCOUNTER_" + ( i + 1 ) + "_TYPE", sType );
				cc.update( "CASHCOUNTER_" + ( i + 1 ) + "_CURRENCY", sCurrency );
			}
		}
		cc.commit();
	}

	/**
	 * Counter values are sent before device statistics. Each part commits its own updates.
	 */
	protected void CIMUpdateStatistics() {
		CIMUpdateCounterStatistics();
		CIMUpdateDeviceStatistics();
	}
	
	
	/**
	 * Holds the arrays that dispenseCash has already checked, and dispenses them on the async
	 * worker.
	 */
	class DispenseCashJob extends AJavaVendBaseService.AsyncJob
	{
		private MoneyType[] dispenseTypes;
		private int[] dispenseCounts;
			
			public DispenseCashJob(MoneyType[] dispenseTypes,int[]dispenseCounts) {
				this.dispenseTypes=dispenseTypes;
				this.dispenseCounts=dispenseCounts;
			}

			
			/**
			 * Sends job status changes to the outer service's statusChange, so outOfOrder and the
			 * subclass hook also apply here.
			 */
			public void statusChangeInternal (int newStatus){
				ACashChangerBaseService.this.statusChange(newStatus);
			}
			
			/**
			 * Stores the result in asyncResultCode and asyncResultCodeExtended, then queues a
			 * StatusUpdateEvent with CHAN_STATUS_ASYNC whether the dispense succeeded or threw a
			 * JposException.
			 */
			public void execute() throws JposException {
				try {
					dispenseCashInternal(dispenseTypes, dispenseCounts);
					asyncResultCode = JposConst.JPOS_SUCCESS;
					asyncResultCodeExtended=0;
								
					putEvent(new StatusUpdateEvent(this,
								CashChangerConst.CHAN_STATUS_ASYNC), null);	
					
				} catch (JposException je)	{
					// The failure is reported only through these fields and the event; execute
					// does not throw it again.
					asyncResultCode = je.getErrorCode();
					asyncResultCodeExtended = je.getErrorCodeExtended();
					 
					putEvent(new StatusUpdateEvent(this,
						CashChangerConst.CHAN_STATUS_ASYNC), null);	
					
				}
			}
		
		}
	/**
	 * Same pattern as DispenseCashJob, but carries only the change amount that dispenseChange
	 * checked.
	 */
	class DispenseChangeJob extends AJavaVendBaseService.AsyncJob
	{
		private int amount;
		
			public DispenseChangeJob(int amount) {
				this.amount = amount;
			}

			
			public void statusChangeInternal (int newStatus){
				ACashChangerBaseService.this.statusChange(newStatus);
			}
			
			public void execute()
			{
				try
				{
					dispenseChangeInternal( amount );

					asyncResultCode = JposConst.JPOS_SUCCESS;
					asyncResultCodeExtended=0;
								
					putEvent(new StatusUpdateEvent(this, CashChangerConst.CHAN_STATUS_ASYNC), null);	
				}
				catch (JposException je)
				{
					asyncResultCode = je.getErrorCode();
					asyncResultCodeExtended = je.getErrorCodeExtended();
					putEvent(new StatusUpdateEvent(this,
						CashChangerConst.CHAN_STATUS_ASYNC), null);	

				}
			}
		
		}


	 /**
	  * Passes the exception to cc.logJposException before the base class traces and throws it.
	  * Every check in this class that uses this method is therefore logged there too.
	  */
	 protected void traceAndThrowJposException(JposException je)
	 throws JposException
	 {
		 cc.logJposException(je);
		 super.traceAndThrowJposException( je );
	 }
	 protected void traceAndThrowExceptionFromDCAL(JposException je, String addText)
	 throws JposException
	 {
		 cc.logJposException(je, addText);
		 super.traceAndThrowExceptionFromDCAL(je, addText );
	 }
	 /**
	  * Logs the event through cc and returns true in each case. preStatusUpdateEvent below does
	  * the same.
	  */
	 protected boolean preErrorEvent(Object instance, ErrorEvent e)
	 {        
		 cc.logJposErrorEvent(e, instance);
		 return true;
	 }

	 protected boolean preStatusUpdateEvent(Object instance, StatusUpdateEvent e)
	 {                     
		 cc.logJposStatusUpdateEvent(e, instance);
		 return true;
	 }

	 /**
	  * Forwards all five arguments unchanged to cc.logInternal. CIMUpdateDeviceStatistics uses it
	  * for the fraud notice.
	  */
	 protected void internalEvent(int type, int no, int index, String group, String op) {
		 cc.logInternal(type, no, index, group, op);
	 }
	 
	 public void deleteInstance ()
	{	
	}
}
