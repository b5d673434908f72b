/*
 * Runs a coin acceptor (handled by CashChangerMCSHw) and a hopper dispenser (handled by
 * CashChangerTLQHw) behind one cash changer service. readConfiguration parses the money string in
 * setHopper into hopper denominations, the moneyTypes counter array, the cash lists and the
 * acceptor enable bitmask. openInternal then creates the MCS and TLQ device interfaces, and claim
 * and setDeviceEnabledInternal claim and enable them, always MCS before TLQ. Dispensing runs from
 * dispenseChangeInternal through dispenseCashInternal into doDispense, which decrements and saves
 * the persisted counters after each hopper run. Deposits are added to two mix-box entries kept at
 * the end of moneyTypes.
 */
package com.wn.retail.jpos113.javavend;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113.sim.SimMessageBox;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashChangerService113;

/**
 * Device Service for a java vend cash changer combined device implementing the
 * interface {@link jpos.services.CashChangerService113}.<br>
 * This device is a MUX interface for the MCS coin acceptor and the Telequip hopper dispenser.
 */
public class CashChangerMUX 
		extends ACashChangerBaseService 
		implements CashChangerService113, JposConst, CashChangerConst {

	// SVN info
	/**
	 * The SVN revision of this class.
	 */
	public final static String SVN_REVISION = "$Revision: 2532 $";
	/**
	 * The SVN date of this class. May be used by the trace and log services.
	 */
	public final static String SVN_DATE     = "$LastChangedDate:: 2010-05-31 17:47:44#$";

	/**
	 * Static, so one switch controls debug output for every instance in the process.
	 */
	private static boolean debug = true; //possibly change to parameter!
	
	/**
	 * Trace module name for the service itself; the MCS and TLQ names below are passed when
	 * openInternal instantiates the two device interfaces.
	 */
	private static final String traceModuleMUX = "DS-CashChangerMUX";
	private static final String traceModuleMCS = "DS-CashChangerMCS";
	private static final String traceModuleTLQ = "DS-CashChangerTLQ";

	/**
	 * Command 999 parses the first space-separated token of each entry as the command number, so
	 * every entry must start with its number followed by a space; "13 - ..." still yields 13.
	 * Command 9999 copies the entries verbatim.
	 */
	private static final String[] directIOCmds = {
		"1 = enable", 
		"2 = disable", 
		"5 = get hardware identity", 
		"7 = rotate coin checker", 
		"11 = set coin counters", 
		"12 = reenable all hoppers", 
        "13 - return last remaining amount during dispense",
		"30 = get pollingspeed in data[0]", 
		"31 = set pollingspeed in data[0]", 
		"32 = get 'ignore low coin'  config parameter data[0] 0|1", 
		"33 = set 'ignore low coin'  config parameter data[0]", 
		"999 = query directIO commands: [0]=int[], [1]=string[]", 
		"9999 = query directIO commands: data[0]= dim; object = string array; [0]= 1st cmd, [1]=2nd cmd etc" };
	
	//reference to the data holders:
	private CashChangerMCSHw MCShwdevice; //the interface definition common devices
	/**
	 * Hopper handler; setHopper fills its hopper-to-denomination table, which getDesiredDenoms and
	 * all dispense paths read.
	 */
	private CashChangerTLQHw TLQhwdevice; //the interface definition for TLQ
	
	/** the Device MCS commumication objects for events and direct access */
	protected IRetailDevice MCSdcal = null;
	/** the Device TLQ commumication objects for events and direct access */
	protected IRetailDevice TLQdcal = null;
	
	/** the logical name of the TLQ dcal, read from the configuration entry logicalNameTLQIF */
	protected String logicalNameTLQIF = "";

	/** the logical name of the MCS dcal, read from the configuration entry logicalNameMCSIF */
	protected String logicalNameMCSIF = "";
		
	// configuration variables
	/** state variable telling if MCS is used */
	protected boolean useMCS = true;
	/** state variable telling if TLQ is used */
	protected boolean useTLQ = true;
	/** the exit cash list as currently configured from XML*/
	private String configExitCashList = "";//note: not complete for MCS
	/** counting device resets after errors */
	protected long nErrorReset = 0l;
	
	//member
	private byte[] enableBytes = new byte[4];
	
    /** configurable initialisation commands */
    public String conf_InitValues;

    /** static MUX configuration parameter:  whether MCS range modes must be reverted */
	boolean conf_ReverseMoneyStringCounting = false;
    /** static MUX configuration parameter:  whether the entry for reverting MCS range modes is given */
	boolean conf_ReverseMoneyStringCountingFound = false;
    /** config entry defines whether Low Coin device status is ignored; default=no */
	boolean conf_IgnoreDeviceLowCoinStatus = false;
    
	/** near empty status value reported: 12 in javavend compatible mode, 11 otherwise */
	int ref_CHAN_STATUS_NEAREMPTY = CHAN_STATUS_NEAREMPTY;
	
	//---- debug
	/** the static debug output method for the package
	 * @param s string to be printed if debug set to true has been done
	 */
	public static void debug(String s) { 
		// Writes to standard output only while the static debug flag is set.
		if(debug) System.out.println(s);
	}

	//Member Methode
	/**
	 * Creates the service together with the MCS and TLQ hardware handlers.
	 */
	public CashChangerMUX() {
		// The base class is built first, so its fields exist before initializeMembers overwrites
		// them with this device's defaults.
		super(traceModuleMUX, true);
		// Defaults are set before the hardware handlers are created; readConfiguration later
		// changes several of them, such as the cash lists.
		initializeMembers();
		
		// The MCS handler receives this service as its owner, so its events and calls can reach
		// the shared counters and state.
		MCShwdevice = new CashChangerMCSHw(this);
		// Registering the MCS handler as the coin hardware device is what beginDepositInternal and
		// fixDepositInternal later reach through getCoinHWDevice.
		setCoinHWDevice(MCShwdevice);
				
		// The TLQ handler exists from construction, even when the TLQ interface is configured as
		// unused, because setHopper always writes its hopper table.
		TLQhwdevice = new CashChangerTLQHw(this);
		
		//create and initialize CIM object 
		cc=new CIMConnector();
	}
		
	/** Initialize the specific members for this implementation
	 * like the initial value for state, power state etc. 
	 */
	protected void initializeMembers() {
		// Deposits are not auto-disabled, and no power reporting is offered.
		autoDisable = false;
		capPowerReporting = 0;
		checkHealthText = "unknown";
		physicalDeviceDescription = "CashChanger MUX MCS/Telequip Java Vend Device Service, (C) WN 2004-2010";
		physicalDeviceName = "Wincor Nixdorf MUX CoinChanger";
		powerNotify = 0;
		// Power state stays unknown until setDeviceEnabledInternal(true) sets it online.
		powerState = JPOS_PS_UNKNOWN;
		// Starts closed; the base class is expected to change the state on open.
		state = JPOS_S_CLOSED;
		
		asyncMode = false;
		asyncResultCode = JPOS_SUCCESS;
		asyncResultCodeExtended = 0;
		// Deposit capabilities start on; openInternal clears capDeposit and capPauseDeposit when
		// the MCS interface is configured as unused.
		capDeposit = true;
		capDepositDataEvent = true;
		capDiscrepancy = false;
		capEmptySensor = false;
		// The full and near-full sensors are virtual and come from the coin counters in
		// getFullStatusInternal, not from hardware.
		capFullSensor = true;
		capNearEmptySensor = true;
		capNearFullSensor = false;
		capPauseDeposit = true;
		capRepayDeposit = false;
		currencyCashList = "";
		
		currencyCode = "";
		// One exit only: every hopper dispenses through the same exit.
		currentExit = 1;
		depositAmount = 0;
		depositCashList = "";
		depositCodeList = "";
		depositCounts = "";
		// No deposit is in progress at start; setDeviceEnabledInternal(false) checks this value
		// before aborting a deposit.
		depositStatus = CHAN_STATUS_DEPOSIT_END; 
		deviceExits = 1;
		// The version comes from the jar manifest of this class, with a fixed fallback when the
		// reader returns 0.
		int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
		if( dsVersion == 0) dsVersion = 1013000;
		deviceServiceVersion = dsVersion;
		// Builds the description from the version and the class revision and date strings; the
		// same pair is repeated for each part.
		deviceServiceDescription = "Cash Changer MUX Service Driver, V "+deviceServiceVersion+", MUX("+Utils.getDateAndSVNRevision(SVN_DATE,SVN_REVISION)+"), " +
				"TLQHw("+Utils.getDateAndSVNRevision(SVN_DATE,SVN_REVISION)+"), "+
				"MCSHw("+Utils.getDateAndSVNRevision(SVN_DATE,SVN_REVISION)+"), "+
				"MCS("+Utils.getDateAndSVNRevision(SVN_DATE,SVN_REVISION)+") , (C) 2007-2010 Wincor Nixdorf, RSS";
		// Device status starts as success; setDeviceEnabledInternal sets it to -1 while it enables
		// the TLQ hoppers.
		deviceStatus=JPOS_SUCCESS;
		exitCashList = "";
		fullStatus = JPOS_SUCCESS;
		// Deposit state counter starts at zero, meaning no deposit step is active.
		depositState = 0;
	
	}

	/**
	 * Strict variant: no denomination substitution, so an empty hopper ends the dispense with an
	 * error.
	 */
	protected void dispenseCashInternal(MoneyType[] dispenseItems, int[] dispenseCounts) throws JposException {
		dispenseCashInternal(dispenseItems, dispenseCounts, false);
	}
	
	/**
	 * Dispenses the requested coins one denomination at a time, from the highest to the lowest.
	 * When substitution is allowed, an empty hopper, a disabled denomination or a counter too
	 * small for the request moves the missing amount onto lower denominations. Passes repeat until
	 * the full amount is paid or a pass finds no enabled hopper. Each failure stores the unpaid
	 * amount in lastDispenseRemainingAmount, which directIO 13 returns.
	 */
	private void dispenseCashInternal(MoneyType[] dispenseItems, int[] dispenseCounts, boolean useOtherDenominationIfEmpty) throws JposException {

		//reset dispense remaining amount
		lastDispenseRemainingAmount = 0;
		
		//compute amount
		int requestedAmount = 0;
		// Requested total is the sum of value times count; for example 3 x 10 and 3 x 1 give 33.
		int i;
		for (i = 0; i < dispenseItems.length; i++) {
			requestedAmount += (dispenseItems[i].value * dispenseCounts[i]);
		}
		
		// Running total of coins actually paid; it is compared with requestedAmount to end the
		// loop and to compute the remaining amount in errors.
		int dispensedAmount = 0;
		
		// check if given denoms supported
		for (i=0; i<dispenseItems.length; i++) {
			// Every denomination is checked before anything is paid, so an unsupported value fails
			// without moving any coins.
			if (logger.isTraceEnabled()) {
				logger.trace("Trying to dispense %d coins with denomination %d", new Object[] {dispenseCounts[i], dispenseItems[i].value});
			}
			if (!TLQhwdevice.hasDenomination(dispenseItems[i].value)) {
				// An unsupported denomination is reported as an illegal argument rather than as an
				// over-dispense.
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"Unsupported denomination "+dispenseItems[i].value));
			}
		}
		
		//compute denoms(=coins)
		int[] desiredDenoms = getDesiredDenoms();
		
		// Counts are rearranged into the order of desiredDenoms, and repeated denominations are
		// summed. Example: items 1 and 10 with counts 3 and 3, against denominations 20, 10, 5, 1,
		// give counts 0, 3, 0, 3.
		int[] desiredCounts = new int[desiredDenoms.length];
		for (i = 0; i < desiredCounts.length; i++) {
			desiredCounts[i] = 0;
			for (int j=0; j<dispenseCounts.length; j++) {
				if (desiredDenoms[i] == dispenseItems[j].value) {
					desiredCounts[i] += dispenseCounts[j];
				}
			}
		}

		// One-element array used as an output parameter: doDispense writes the number of coins
		// actually paid into payed[0].
		int[] payed = new int[1];
		// allEmpty turns false as soon as one pass reaches an enabled hopper. A pass that sees
		// only disabled hoppers, or no non-zero amount, ends the loop with allEmpty still true,
		// which raises the error after the loop.
		boolean allEmpty = false;
		while ( (dispensedAmount < requestedAmount) && !allEmpty) {
			allEmpty = true;
			// denomIndex is decremented further down to repeat the same denomination; the loop
			// increment then brings it back to that index.
			for (int denomIndex=0; denomIndex<desiredCounts.length; denomIndex++) {
				int currentDenom  = desiredDenoms[denomIndex];
				int currentCounts = desiredCounts[denomIndex];
				
				// Zero when this denomination has nothing left to pay, either from the start or
				// after its count was shifted away or paid.
				int currentAmount = (currentCounts * currentDenom); 
				
				// Denominations with nothing left to pay are skipped, so allEmpty is not cleared
				// by them.
				if (currentAmount != 0) {
					payed[0] = 0;
					int result = 0;

					// check for empty/disabled hopper
					if (TLQhwdevice.isHopperDenomDisabled(currentDenom)) {

						// Message text shared by the error branches below.
						String errS = "";
						
						// return error
						if (!useOtherDenominationIfEmpty) {
							// Strict mode: the first empty hopper stops the dispense, and the
							// unpaid amount is reported.
							errS = "Amount could not be dispensed , hopper with denom " + currentDenom + " empty, remaining amount = " +
							(requestedAmount - dispensedAmount);
							// Stored before throwing so that directIO 13 can report it later.
							lastDispenseRemainingAmount = requestedAmount - dispensedAmount;
							cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
							// javavend-compatible mode reports the remaining amount as the
							// exception's extended code; otherwise the standard over-dispense code
							// is used.
							if (conf_javavendCompatible) {
								traceAndThrowJposException(new JposException(12345, lastDispenseRemainingAmount, errS));
							}else {
								traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
							}
						} else  {
							
							// if lowest denomination then throw exception
							if (denomIndex >= desiredCounts.length-1) {
								// The last entry is the lowest denomination, so nothing lower can
								// take its amount; the dispense ends with the unpaid rest.
								lastDispenseRemainingAmount = (requestedAmount - dispensedAmount);
								errS = "Amount could not be dispensed, hopper with lowest denom " + currentDenom + " empty, remaining amount = " +
									lastDispenseRemainingAmount;
								cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
								if (conf_javavendCompatible) {
									traceAndThrowJposException(new JposException(12345, (requestedAmount - dispensedAmount), errS));
								}else {
									traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
								}
							} else {
								
								// split 
								int restAmount = currentAmount;
								// Logs the split before it is made, so the trace shows the amount
								// moved off the empty hopper.
								logger.trace("dispenseCashInternal(): since hopper empty : splitting denom=%d * count=%d", 
										new Object[] {currentDenom, currentCounts});
	
								// Greedy split of this denomination's whole amount onto the
								// following denominations. Example: 2 x 20 = 40 with 10 and 5
								// following gives 4 x 10 and a rest of 0. The count of the empty
								// denomination is cleared afterwards, so a later pass does not
								// split it again.
								for (int splitIndex=denomIndex+1; splitIndex<desiredCounts.length; splitIndex++) {
									int nextCount = restAmount / desiredDenoms[splitIndex];
									desiredCounts[splitIndex] += nextCount;
									restAmount -= nextCount * desiredDenoms[splitIndex];
									logger.trace("                she:   has been  splitted to denom=%d * count=%d",  
											new Object[] {desiredDenoms[splitIndex], nextCount});
									if (restAmount == 0) {
										break;
									}
								}
								// A rest is left when the lower denominations cannot represent the
								// amount exactly; for example, one coin of 5 with only 2 below it
								// leaves 1.
								if (restAmount > 0) {
									// we should not get here
									errS = "Amount could not be dispensed , hopper with denom " + currentDenom + 
									" empty, splittig with other coins not possible, remaining amount = " + (requestedAmount-dispensedAmount);
									lastDispenseRemainingAmount = requestedAmount-dispensedAmount;
									cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
									if (conf_javavendCompatible) {
										traceAndThrowJposException(new JposException(12345, lastDispenseRemainingAmount, errS));
									}else {
										traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
									}
								}
								desiredCounts[denomIndex] = 0;
							}
						}						
					} else {
						
						// hopper exists and is enabled..

						allEmpty = false;
						// mfound shows whether a usual counter exists for this value; mshifted
						// shows that the count was reduced here and must be re-evaluated before
						// paying.
						boolean mfound = false;
						boolean mshifted = false;
						
						// Only the usual counters are searched; the two mix-box entries behind
						// them are never dispense targets.
						for (int j=0; j<moneyTypesUsualCountersLength; j++) {
							// use counters to compare:
							if (currentDenom == moneyTypes[j].value) {
								
								// Coins the persisted counter believes are in the hopper for this
								// value; only the first matching entry is consulted because of the
								// break below.
								int cnt = moneyTypes[j].getCount();
								
								mfound = true;
								// check for disabled ?
								if (!moneyTypes[j].dispenseable) {
									// A non-dispensable denomination gives up its whole requested
									// amount to lower denominations, with the same greedy split as
									// for an empty hopper.
									mshifted = true;
									int restAmount = currentCounts * currentDenom;

									// coin box/denomination has been disabled. now shift hopper count from this deno to others
									logger.trace("dispenseCashInternal(): since denom disabled : leaving denom=%d * count=%d, splitting denom=%d * count=%d", 
											new Object[] {currentDenom, cnt, currentDenom, currentCounts});
		
									for (int splitIndex=denomIndex+1; splitIndex<desiredCounts.length; splitIndex++) {
										int nextCount = restAmount / desiredDenoms[splitIndex];
										desiredCounts[splitIndex] += nextCount;
										restAmount -= nextCount * desiredDenoms[splitIndex];
										logger.trace("                sce:   has been  splitted to denom=%d * count=%d",  
												new Object[] {desiredDenoms[splitIndex], nextCount});
										if (restAmount == 0) {
											break;
										}
									}
									// Both the stored and the local count are cleared, so this
									// denomination is neither paid nor revisited in this pass.
									desiredCounts[denomIndex] = 0;
									currentCounts = 0;
									
								} else if (cnt<currentCounts) {
									// Counter smaller than the request: the counted coins stay
									// here and only the shortfall is split. Example: 5 x 20
									// requested with a counter of 3 keeps 3 x 20 and moves 40 onto
									// lower denominations.
									mshifted = true;

									int restCount = currentCounts - cnt;
									int restAmount = restCount * currentDenom; 
									//coin box not empty ,  but less counts than requested: shift count from this deno to others
									logger.trace("dispenseCashInternal(): since counter empty : leaving denom=%d * count=%d, splitting denom=%d * count=%d", 
											new Object[] {currentDenom, cnt, currentDenom, restCount});
										
									for (int splitIndex=denomIndex+1; splitIndex<desiredCounts.length; splitIndex++) {
										int nextCount = restAmount / desiredDenoms[splitIndex];
										desiredCounts[splitIndex] += nextCount;
										restAmount -= nextCount * desiredDenoms[splitIndex];
										logger.trace("                sce:   has been  splitted to denom=%d * count=%d",  
												new Object[] {desiredDenoms[splitIndex], nextCount});
										if (restAmount == 0) {
											break;
										}
									}
									// The count is capped at the counter value, so the revisit of
									// this index dispenses only coins the counter says exist.
									desiredCounts[denomIndex] = cnt;
								}
								// Stops at the first entry with this value; later entries with the
								// same value are not consulted.
								break;
							}
						}
						
						// No counter entry for a hopper denomination means its coins cannot be
						// tracked, so the dispense stops and statistics are refreshed before the
						// error.
						if (!mfound ) {
							String errS = "Amount could not be dispensed , hopper with denom " + currentDenom + " counter empty, remaining amount = " +
							(requestedAmount - dispensedAmount);
							lastDispenseRemainingAmount = requestedAmount - dispensedAmount;
							cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
							updateStatistics();
							
							if (conf_javavendCompatible) {
								traceAndThrowJposException(new JposException(12345, lastDispenseRemainingAmount, errS));
							}else {
								traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
							}
						}
						
						if (currentCounts != 0) {
							
							// After a shift the same index is visited again, where the reduced
							// count is dispensed without a further shift.
							if (mshifted) { 
								//try without increment denomIndex
								denomIndex--;
							} else {
								// Pays this denomination; doDispense may throw, after it has
								// updated the counters, when the device reports an error.
								doDispense(currentDenom, currentCounts, payed, requestedAmount, dispensedAmount);
								
								if (payed[0] > 0) {
									// Only coins actually paid are added and removed from the
									// outstanding count; the rest stays for a retry or a later
									// split.
									dispensedAmount += (payed[0] * currentDenom);
									logger.trace("dispenseCashInternal(): denom=%d * %d coins dispensed...",  new Object[] {currentDenom, payed[0] });
									desiredCounts[denomIndex] -= payed[0];
								}
								
								// A short payment keeps the remaining count at this index for
								// another attempt. If the hopper has been disabled meanwhile, that
								// attempt takes the empty-hopper path instead.
								if (payed[0] < currentCounts) {
									// not all coins dispensed, in most cases the hopper was empty:
									// restore index to try again
									denomIndex--;
								}
							}
						}
					}
				}
			}
		}
		
		// Statistics are refreshed after every dispense, whether it succeeded or is about to
		// report an error.
		updateStatistics();
		// In simulation mode, prints whether the loop ended because no enabled hopper was left.
		if (conf_isSimulate) System.out.println(this.getClass().getName() + " end, allEmpty="+allEmpty);
		// Loop ended with money still owed: reports the unpaid difference as an over-dispense.
		if (allEmpty) {
			lastDispenseRemainingAmount = (requestedAmount - dispensedAmount);
			String errS = "Amount could not be dispensed completely, is now empty, remaining amount = " +
			lastDispenseRemainingAmount;
			cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
			updateStatistics();
			if (conf_javavendCompatible) {
				traceAndThrowJposException(new JposException(12345, lastDispenseRemainingAmount, errS));
			}else {
				traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
			}
		}
	}
	
	/** dispense a number of pieces of a given denominiation
	 * @param currentDenom the denomination, e.g 10
	 * @param currentCounts the number of pieces to be dispensed, e.g. 3 (number of the requested denominatio) 
	 * @param payed the output reference (oputput parameter) that is set with the number of pieces actually dispensed before a 
	 * malfunctioning or empty dispenser occurs 
	 * @param completeRequestedAmount input parameter specifying what the complete requested dispense amount was, 
	 * e.g. 33 in case of 3 EUR 10 and 3 EUR 1. Only used when an exception is thrown to report the remaining amount 
	 * @param completeDispensedAmount input parameter specifying what the total amount was which was already dispensed. 
	 * Only used when an exception is thrown to report the remaining amount 
	 * @throws JposException an exception when the dispenser cannot be accessed
	 */
	private void doDispense(int currentDenom, int currentCounts, int[] payed, int completeRequestedAmount, int completeDispensedAmount) throws JposException {
		// Result of the hopper run: this method treats 1 as a dispense problem, a negative value
		// as a device error and 0 as success.
		int result = 0;
		// A caught exception is held until the counters are updated, so coins already paid are
		// never lost from the persisted counts.
		JposException ef = null;

		try {
			// The reverse-counting flag comes from configuration or from the currency rule applied
			// in setDeviceEnabledInternal.
			result = TLQhwdevice.dispenseOneBin(currentDenom, currentCounts, payed, conf_ReverseMoneyStringCounting);

			/* dispense problems ? */
			if (result == 1 && !TLQhwdevice.isHopperDenomDisabled(currentDenom)) {
				//dispense problems but denom is still enabled --> may try again with same denom
				logger.trace("doDispense() try next hopper with same denom...");

				//reset error
				TLQhwdevice.readAndClearError();
				
			} else if (conf_isSimulate) {
				// Simulation mode
				SimMessageBox box = new SimMessageBox();
				// The simulator pre-fills the dialog with the requested count, so confirming
				// without an edit simulates a full payment.
				JTextField txt1 = new JTextField(""+currentCounts);
				JComponent[] components = new JComponent[] { new JLabel("payed coins:"), txt1 };
				// The dialog's return flags pick the outcome: one flag marks the hopper empty and
				// disables it, another simulates a device error, and anything else counts as
				// success.
				int ret = box.doShow("CashMuxDispenser TLQ Simulator: Press CANCEL=error, YES=OK -but  hopper empty", 
						"Dispense denom=" + currentDenom + " * count=" + currentCounts + " number of coins. ", 
						components, 7);
				// Simulated empty hopper: disabling it sends the caller's next pass into the
				// empty-hopper path.
				if ((ret & 4) != 0) {
					TLQhwdevice.disableDenomHopper(currentDenom);
					result = 1;
				} else if ((ret & 2) != 0) {
					result = -1;
				} else {
					result = 0;
				}
				// The paid count is read from the text field; text that cannot be parsed counts as
				// 0 coins.
				payed[0] = Utils.string2Int(txt1.getText(), 0);
				System.out.println(this.getClass().getName() + " dispenseCashInternal()isSimulate: denom=" + currentDenom + " * " 
						+ payed[0] + " coins dispensed...");
			}
		} catch (JposException e) {
			//catch error for general reset
			logger.warn("Got exception from dispensing -> soft reboot (%s)", e.getMessage());
			// Kept so that a device reset and the counter update run before the error is passed
			// on.
			ef = e;
		}

		// try to read/reset errors again
		if (result == 1) {
			// Clears the device's error state after a problem result, so the next hopper run
			// starts without a pending error.
			TLQhwdevice.readAndClearError();
		} 
		
		/* other errors */
		if (ef != null || result < 0) {
			// Device errors trigger a soft reboot plus an error clear on real hardware; the
			// simulator only shows a message.
			if (!conf_isSimulate) {
				// perform general reset
				if (TLQdcal != null) TLQhwdevice.softReboot();
				TLQhwdevice.readAndClearError();
			} else new SimMessageBox().doShow("CashMuxDispenser Simulator: ", "due to error: Device Reset");
			// nErrorReset counts every such reset and is committed as a running statistic.
			cc.commit("STAT_C_RESET", Long.toString(++nErrorReset));
		}

		//update the counters for the dispensed coins
		if (payed[0] > 0) {
			
			// Changes only the local copy: the remaining amount reported in an error below then
			// includes coins paid in this run. Example: 33 requested, 30 already paid, 2 of 3 ones
			// paid here gives a remaining 1.
			completeDispensedAmount += (payed[0] * currentDenom);
			
			boolean changed = false;
			// Decrements the first usual counter with this value whose count is above zero;
			// entries with a count of 0 are passed over.
			for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
				if (currentDenom == moneyTypes[i].value) {
					int lastCount = moneyTypes[i].getCount();
					if (lastCount > 0) {
						logger.debug("Update counter: denom=%d last=%d disp=%d", new Object[] {currentDenom, lastCount, payed[0] });
						moneyTypes[i].setCount0(lastCount - payed[0]);
						changed = true;
						break;
					}
				}
			}
			if (changed) {
				// The counters are written to the memory file at once, so a crash after payment
				// keeps the new counts; save returns null on success, otherwise an error text.
				String Sret = MoneyType.save(memoryFileName, moneyTypes);
				CIMUpdateCounterStatistics();
				if (Sret != null) {
					// A failed save leaves the counters inconsistent with the file, so the device
					// is taken out of order before the failure is raised.
					goOutOfOrder();
					traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "FATAL ERROR: Can not save memoryfile: " 
							+ memoryFileName + ":" + Sret));
				}
			}
		}
		
		// The device error is raised only now, after the counters and the memory file reflect the
		// coins that were paid.
		if (ef != null || result < 0) {
			lastDispenseRemainingAmount = (completeRequestedAmount - completeDispensedAmount);
			String errS = "Amount could not be dispensed error,  remaining amount = " +
			lastDispenseRemainingAmount;
			if (conf_javavendCompatible) {
				traceAndThrowJposException(new JposException(12345, lastDispenseRemainingAmount, errS));
			}else {
				traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
			}
		}

	}
	

	/**
	 * Greedy change algorithm: takes as many coins of the highest hopper denomination as fit, then
	 * continues with the next lower one. Example: 70 with denominations 50, 20, 10, 5 gives 1 x 50
	 * and 1 x 20. The result is passed to dispenseCashInternal with substitution enabled.
	 */
	protected void dispenseChangeInternal(int requestedAmount) throws JposException {
		/*
		 * dispense computation strategy: 
		 * 	  1. the dispenser should output the amount as many as possible of coins with the highest denomination 
		 * 	  2. rest coins with next smaller denominiations thereafter 
		 * optimal coins = number needed
		 * 
		 */

		logger.debug("dispenseCashInternal(): trying to dispense %d <currency>....",  requestedAmount);

		// Reduced as each denomination takes its share; any value left over means the amount
		// cannot be represented.
		int remainingAmount = requestedAmount;
		
		//compute denoms(=coins)
		int[] desiredDenoms = getDesiredDenoms();
		
		int[] desiredCounts = new int[desiredDenoms.length];
		int num = 0;
		int i;
		for (i = 0; i < desiredCounts.length; i++) {
			// Integer division takes the largest whole number of coins; the remainder carries over
			// to the next lower denomination.
			desiredCounts[i] = remainingAmount / desiredDenoms[i];
			remainingAmount -= desiredCounts[i] * desiredDenoms[i];
			logger.trace("        splitted into denom=%d * count=%d.",  new Object[] {desiredDenoms[i], desiredCounts[i]});
			// num counts the denominations actually used, which sizes the arrays built below.
			if (desiredCounts[i] > 0) num++;
		}
		// Nothing is paid when a rest remains; for example, 73 with 5 as the lowest denomination
		// leaves 3, and the whole 73 is reported as remaining.
		if (remainingAmount > 0) {
			String errS = "Amount could not be dispensed , total amount of " + requestedAmount + " could not be distributed to available denominations; remaining rest is "+remainingAmount;
			lastDispenseRemainingAmount = requestedAmount;
			cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
			if (conf_javavendCompatible) {
				traceAndThrowJposException(new JposException(12345, requestedAmount, errS));
			}else {
				traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
			}
		}

		// An amount of 0 produces no denominations and returns without touching the hardware.
		if (num == 0) {
			// this could occur, for instance, if amount is empty
			logger.warn("dispenseCashInternal(): no denoms found, amount empty?? ");
			return;
		}
		
		MoneyType[] dispenseTypesArray = new MoneyType[num];
		int[] dispenseCountsArray = new int[num];
		// num is reused as the fill position of the two arrays.
		num = 0;
		for (i = 0; i < desiredCounts.length; i++) {
			if (desiredCounts[i] != 0) {
				// find hopper
				for (int j = 0; j < moneyTypesUsualCountersLength; j++) {
					// Pairs each used denomination with its first moneyTypes entry of that value,
					// which dispenseCashInternal needs for its value field.
					if (moneyTypes[j].value == desiredDenoms[i]) {
						dispenseTypesArray[num] = moneyTypes[j];
						dispenseCountsArray[num] = desiredCounts[i];
						num++;
						break;
					}
				}
			}
		}
		
		// we are using internal dispense routine which takes denoms
		dispenseCashInternal(dispenseTypesArray, dispenseCountsArray, true);
		
		logger.debug("dispenseCashInternal(): returns");
	}
	
	/**
	 * @return all coin denoms which are not 0 and unique
	 */
	private int[] getDesiredDenoms() {
		// this should be put to attribute... 
		int[] desiredDenoms = null;
		
		// One slot per hopper; hoppers without a configured denomination hold 0.
		int[] hopperDenoms = new int[TLQhwdevice.getHopperNumber()];
		int i;
		for (i = 0; i < hopperDenoms.length; i++) {
			hopperDenoms[i] = TLQhwdevice.getHopperDenomByIndex(i);
		}
		
		// dispenseCashInternal treats the last entry as the lowest denomination and splits toward
		// higher indexes, so this list is expected in descending order.
		int[] sortedDenoms = Utils.sortIntArray(hopperDenoms, false);
		
		// find out how many denoms we have and then create the denominations list
		
		int cnt = 0;
		// First pass counts distinct non-zero values; comparing only with the previous entry works
		// because sorting puts equal values next to each other. Example: hoppers 10, 0, 50, 10
		// give 50, 10.
		for (i = 0; i < sortedDenoms.length; i++) {
			if (sortedDenoms[i] != 0) {
				if ( (i<=0) || (sortedDenoms[i-1] != sortedDenoms[i])) {
					cnt++;
				}
			}
		}
		// The second pass repeats the same test to fill the array sized by the first.
		desiredDenoms = new int[cnt];
		cnt = 0;
		for (i = 0; i < sortedDenoms.length; i++) {
			if (sortedDenoms[i] != 0) {
				if ( (i<=0) || (sortedDenoms[i-1] != sortedDenoms[i])) {
					desiredDenoms[cnt++] = sortedDenoms[i];
				}
			}
		}
		return desiredDenoms;
	}

	protected void checkHealthInternal(int level) throws JposException {
		switch (level) {
		// Only the internal level is supported; it queries each configured device and builds
		// checkHealthText.
		case JPOS_CH_INTERNAL: //local
			try {
				String statusStrMCS = "";
				String statusStrTLQ = "";
				
				if (MCSdcal != null) { // check general MCS states
					// MCS general status 0 means ok, 1 means at least one hopper is low, and any
					// other value is reported as a hardware error.
					int resultMCS = MCShwdevice.getGeneralStatus();
					if (resultMCS == 0) {
						statusStrMCS = "ok";

					} else if (resultMCS == 1) {
						statusStrMCS = "ok, but at least one hopper at low level";
					} else {
						statusStrMCS = "hardware Error";
					}
				}

				if (TLQdcal != null) {
					// Stays 0 if the status read throws, so only the text "device error" is
					// reported and no status bits are decoded.
					int resultTLQ = 0; // if enabled
					// use low level access to get the status bits
					try {
						resultTLQ = TLQhwdevice.getGeneralStatus();
						statusStrTLQ = "";
					} catch (JposException e) {
						nErrors++;
						statusStrTLQ = "device error";
					}

					logger.trace("TLQ status %d", resultTLQ);
					
					// Status bits as decoded here: 0x10 low coin, 2 function error, 1 parity
					// error, 4 possible jam; the same bits are used by getDeviceStatusInternal and
					// CIMUpdateDeviceStatistics.
					boolean lowcoin    = (resultTLQ & 0x10) == 0x10;
					boolean funct      = (resultTLQ & 2) == 2; 
					boolean parity     = (resultTLQ & 1) == 1;
					boolean jam        = (resultTLQ & 4) == 4;

					if (parity) statusStrTLQ += "parity error ";
					if (funct) statusStrTLQ += "function error ";
					if (lowcoin) statusStrTLQ += "low coin alarm ";
					if (jam) statusStrTLQ += "likely jam ";

					// No bit set and no read error means the hopper reports ok.
					if (statusStrTLQ.length() == 0) {
						statusStrTLQ = "ok";
					}
				}
				// Only configured devices appear in the text; with neither present it is empty.
				if ((MCSdcal != null) && (TLQdcal != null)) {
					checkHealthText = "MCS: " + statusStrMCS + " / TLQ: " + statusStrTLQ;
				} else if (MCSdcal != null) {
					checkHealthText = "MCS: " + statusStrMCS;
				} else if (TLQdcal != null) {
					checkHealthText = "TLQ: " + statusStrTLQ;
				} else {
					checkHealthText = "";
				}
				logger.debug("checkHealth: %s", checkHealthText);
				
			} catch (JposException e) {
				// The text is kept for the health-check property and the exception is still passed
				// to the caller.
				checkHealthText = "Error during CheckHealthTest:\nOccured Exception: " + e.toString();
				throw e;
			}
			break;
		case JPOS_CH_EXTERNAL:
		case JPOS_CH_INTERACTIVE:
			// External and interactive checks are rejected with an illegal-argument error, as are
			// unknown levels below.
			checkHealthText = "this health check level for WNCashChanger is not supported";
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
			break;
		default:
			checkHealthText = "unknown level for health check";
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "unknown level"));
			break;
		}
	}
	
	/**
	 * @param command supported directIO command numbers: "1 = enable", "2 = disable", "5 = get hardware identity", "7 = rotate coin checker", 
	 * 		"11 = set coin counters", "12 = reenable all hoppers", "13 = return last remaining amount during dispense", 
	 * 		"30 = get pollingspeed in data[0]", "31 = set pollingspeed in data[0]", 
	 * 		"32 = get 'ignore low coin'  config parameter data[0] 0|1", "33 = set 'ignore low coin'  config parameter data[0]", 
	 * 		"999 / 9999 = query directIO commands"
	 * @param data Integer array for direct IO 
	 * @param object some item for extended DirectIO
	 * @throws JposException when an error occurs in direct I/O command execution 
	 */
	public void directIOInternal(int command, int[] data, Object object) throws JposException {
		
		// Commands that act on the hardware need a claimed device; 8 and 9 pass these checks but
		// then end in the default case.
		if ((command == 1) || (command == 2) || 
				(command == 5) || (command == 7) || 
				(command == 8) || (command == 9) ) {
			
			if (claimed == false) {
				traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED,"device not claimed"));
			}
		}

		// Identity and motor commands also need the device enabled.
		if ((command == 5) || (command == 7) || 
				(command == 8) || (command == 9) ) {
			if (deviceEnabled == false) {
				traceAndThrowJposException(new JposException(JPOS_E_DISABLED,"device not enabled"));
			}
		}

		switch (command) {
		// Enables only the devices whose interfaces exist; an unused MCS or TLQ is skipped.
		case 1: // enable
			if (MCSdcal != null) {
				MCShwdevice.enable();
			}
			if (TLQdcal != null) {
				TLQhwdevice.enable();
			}
			break;
		case 2: // disable
			if (MCSdcal != null) {
				MCShwdevice.disable();
			}
			if (TLQdcal != null) {
				TLQhwdevice.disable();
			}
			break;
		
		case 5: // get hardware identity
			
			/*	data[0] is set to 1
				object[0] is set to the identification strings of MCS and TLQ
			*/

			if ((data == null) || (object == null)) {
				// Identity needs both an int array and an Object array, each with at least one
				// slot; the string goes into the first slot of the Object array.
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+"=GetIdent): illegal argument:  'data' or 'object' is null"));
			}
			if (data.length  < 1) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+"=GetIdent): illegal argument:  'data[]' is less than 1"));
			}
			if (((Object[])object).length  < 1) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+"=GetIdent): illegal argument:  'object[]' is less than 1"));
			}
			// data[0] = 1 signals that one identity string was returned.
			data[0] = 1;
			String mcs = "not enabled";
			String tlq = "not enabled";
			if (MCSdcal != null) {
				mcs = MCShwdevice.getIdentify();
			}
			if (TLQdcal != null) {
				tlq = TLQhwdevice.getIdentifier();
			}
			((Object[])object)[0] = "MCS: ["+mcs+"] / TLQ: ["+tlq+"]["+TLQhwdevice.tmp_lastCanisterConfig+"]";
			break;
			
		case 7: // rotate coin checker
			/*
				data	not used */
			
			if (MCSdcal != null) {
				// Only acts when the MCS interface exists; a hardware rejection is passed on as an
				// exception.
				MCShwdevice.moveMotor(); //if invalid command exception may be passed
			}
			break;
		case 11: // set coin counters
			// data contains data to update the cash counters
			if (data == null) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+"=GetIdent): illegal argument:  'data' is null"));
			}
			// data is copied by position into moneyTypes, including the two mix-box entries;
			// positions beyond data are left unchanged.
			for (int i = 0; i < moneyTypes.length; i++) {
				if (i < data.length) {
					// Writing the mix-box amount resets the mix-box coin count to 0. Because the
					// coin-count slot comes next, a data array that reaches it overwrites that 0
					// with the given value.
					if (i == moneyTypesDepositAmountPos) {
						logger.trace("Update amount  of MIX BOX to %d", data[i]);
						moneyTypes[i].setCount0(data[i]);
						logger.trace("Update coin# of MIX BOX to 0");
						moneyTypes[moneyTypesDepositNumCoinPos].setCount0(0);
					} else if (i == moneyTypesDepositNumCoinPos) {
						logger.trace("Update coin# of MIX BOX to %d", data[i]);
						moneyTypes[i].setCount0(data[i]);
					} else {
						logger.trace("Update counter %d: %d", new Object[] {i, data[i]});
						moneyTypes[i].setCount0(data[i]);
					}
				}
			}
			// The new counts are saved before the hoppers are re-enabled, so a save failure is
			// reported without changing the hardware state.
			String Sret = MoneyType.save(memoryFileName, moneyTypes);
			CIMUpdateCounterStatistics();
			if (Sret != null) {
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "FATAL ERROR:. Can not save memoryfile: "+memoryFileName+":"+Sret));
			}
			
            // refilled: reenable the hoppers and recheck the box
            if (TLQdcal != null) {
                // Counters were set after a refill, so hoppers disabled as empty are re-enabled.
                TLQhwdevice.enableAllHopper();
            }
            if (MCSdcal != null) {
            	// The box check takes the extra argument false when the device is not both claimed
            	// and enabled.
            	if (this.claimed && this.deviceEnabled) {
            		MCShwdevice.checkBox(true);
            	} else {
            		MCShwdevice.checkBox(true, false);
            	}
            }
			CIMUpdateCounterStatistics();
			
            
			// Records the refill time as a statistic in year-month-day hour:minute form.
			Date now = new Date();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			cc.commit("STAT_D_REFILL", f.format(now));
			cc.logHintCommon("Cash counters of dispenser updated by application");
			
			break;
		case 12: // reenable all hoppers
			if (TLQdcal != null) {
				TLQhwdevice.enableAllHopper();
			}
			cc.logHintCommon("all dispenser hoppers reenabled by application");
			break;
		
        case 13: // return last remaining amount during dispense
            /* data = output value[0] = int lastDispenseRemainingAmount
             * object not needed
             *  returns the amount the last dispense could not deliver, 
             *  e.g. "Amount could not be dispensed , hopper with denom 20 empty, remaining amount = 40"
             * */
            if ((data == null)) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ "=GetIdent): illegal argument:  'data' or 'object' is null"));
            }
            if (data.length  < 1) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ "=GetIdent): illegal argument:  'data[]' is less than 1"));
            }
            // Value of the last failed dispense; setDeviceEnabledInternal(true) resets it to 0.
            data[0] = lastDispenseRemainingAmount;
            break;
 
         case 30: //get pollingspeed in data[0]
		case 31: //set pollingspeed in data[0]
			// The previous value is returned in data[0] by the set command, so a caller can
			// restore it.
			int oldvalue = conf_PollingSpeed;
			if ((data == null) || (data.length < 1)) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd=" + command 
						+ "= get/set polling speed : 2nd argument data element is wrong!"));
			}
			if (command == 30) {
				data[0] = conf_PollingSpeed;
			} else 	if (command == 31) {
				// Values below 500 are raised to 500; for example, 100 becomes 500.
				if (data[0] < 500) {
					conf_PollingSpeed = 500;
				} else {
					conf_PollingSpeed =  data[0];
				}
				logger.debug("directIO (cmd=%d=Set Polling speed to %d", new Object[] {command,conf_PollingSpeed});
				data[0] = oldvalue;
			}
			break;
			
		case 32: //get "ignore low coin" config parameter
		case 33: //set "ignore low coin" config parameter
			// The flag is exchanged as 1 or 0 in data[0].
			oldvalue = (conf_IgnoreDeviceLowCoinStatus) ? 1 : 0;
			if ((data == null) || (data.length < 1)) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd=" + command 
						+ "= get/set polling speed : 2nd argument data element is wrong!"));
			}
			if (command == 32) { 
				data[0] = oldvalue;
			} else 	if (command == 33) {
				// Any non-zero value turns the flag on; the previous setting is returned in
				// data[0].
				conf_IgnoreDeviceLowCoinStatus =  (data[0] != 0);
				logger.debug("directIO (cmd=%d=Set Polling speed to %d", new Object[] {command,conf_PollingSpeed});
				data[0] = oldvalue;
			}
			break;
			
		case 999: // return int[dim], String[] of commands
			if (object == null) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ "=GetIdent): illegal argument:  or 'object' is null"));
			}
			if (!(object instanceof Object[])) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ "=GetIdent): illegal argument:  'object' is not an object array"));
			}
			// Caller supplies an array of at least two slots; slot 0 receives the command numbers
			// and slot 1 the descriptions.
			Object[] objs = (Object[]) object;
			if (objs.length < 2) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ "=GetIdent): illegal argument:  obj array dimension less than 2 "));
			}

			int obj_a[] = new int[directIOCmds.length]; 
			String obj_s[] = new String[directIOCmds.length]; 
			objs[0] = obj_a;
			objs[1] = obj_s;
			for (int i = 0; i<directIOCmds.length; i++) {
				StringTokenizer st = new StringTokenizer(directIOCmds[i], " ");   
				obj_a[i] = 0;
				if (st.hasMoreTokens()) {
					// A leading token that is not a number yields 0 for that entry.
					obj_a[i] = Utils.string2Int(st.nextToken(), 0);
				}
				
				obj_s[i] = directIOCmds[i];				
			}
			break;
		case 9999 : // return string[] of commands
			if ((data == null) || (data.length < 1)) {
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+ 
						"=GetIdent): illegal argument:  data either null or 'data[]' is less than 1"));
			}
			// data[0] always receives the number of commands; the strings are copied only up to
			// the length of the caller's array.
			data[0] = directIOCmds.length;
			if (object != null) {
				if (!(object instanceof Object[])) {
					traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO (cmd="+command+
							"=GetIdent): illegal argument:  'object' is not an object array"));
				}
				Object[] objs1 = (Object[]) object;
				for (int i = 0; (i<directIOCmds.length) && (i<objs1.length); i++) {
					objs1[i] = directIOCmds[i];
				}
			}
			break;
			
		default:
			// Unknown commands, including 8 and 9, are rejected with an illegal-argument error.
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL,"directIO command not defined"));
			break;
		}
	}
	
	
	protected void setDeviceEnabledInternal(boolean deviceEnabled) throws JposException {
		if (deviceEnabled) {
			// Enabling requires the claim; disabling has no such check.
			if (claimed == false) {
				traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));				
			}

            /* optional MCS handling begin*/
			if (MCSdcal != null) {
				try {
					// The listener is added before the interface is enabled, so no event from the
					// device arrives without a handler.
					MCSdcal.addEventListener(MCShwdevice);
					MCSdcal.enable();
					// Resets the acceptor with the initRegs values and the coin enable bitmask
					// built by setHopper.
					MCShwdevice.reset(conf_InitValues, enableBytes,0, null, null); 
					// -1 matches no real full status, so the next status evaluation is treated as
					// a change.
					MCShwdevice.lastChangerFullStatus = -1; //ensure switching to normal mode
                    
                    MCShwdevice.checkBox(true, false);
                    
				} catch (JposException je) {
					// Rolls back enable and listener; errors during the rollback are dropped so
					// the original failure is the one reported.
					try {
						if (MCSdcal.isEnabled()) MCSdcal.disable();
						MCSdcal.removeEventListener(MCShwdevice);
					} catch (JposException e) {
					}
					this.deviceEnabled = false;
					traceAndThrowExceptionFromDCAL(je, "Could not enable MCS dcal during setDeviceEnabledInternal: " + je);
					je.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without an acceptor, a currency code is still needed: it is taken from the text
				// after "unused:", for example "unused:GBP" gives GBP, and defaults to EUR. It is
				// added only when no currency code list exists yet.
				if (logicalNameMCSIF.startsWith("unused")) {
					// we can use separate currency spec?
					if (currencyCodeList == null) {
						String threeLetterCurrency = "EUR";
						if (logicalNameMCSIF.startsWith("unused:")) {
							threeLetterCurrency = logicalNameMCSIF.substring(7); //currency code follows the prefix
						}
						addCurrencyCodeAs3LetterCode(threeLetterCurrency);
					}
				}
			}
			if (TLQdcal != null) {
				try {
					// Same order as for MCS: listener first, then enable, then any pending device
					// error is cleared.
					TLQdcal.addEventListener(TLQhwdevice);
					TLQdcal.enable();
					TLQhwdevice.readAndClearError();
					
					//enable hoppers because of maybe even "unused functions"
					deviceStatus=-1;
					TLQhwdevice.enable();
					
					// The exit cash list now comes from the hopper hardware; the configured list
					// is restored on disable or failure.
					exitCashList = TLQhwdevice.getExitCashList();
					
				} catch (JposException je) {
					// A TLQ failure also disables the already enabled MCS, so the service is never
					// left half enabled.
					try {
						if (TLQdcal.isEnabled()) TLQdcal.disable();
						TLQdcal.removeEventListener(TLQhwdevice);
						exitCashList = configExitCashList;
						if (MCSdcal != null) {
							if (MCSdcal.isEnabled()) MCSdcal.disable();
							MCSdcal.removeEventListener(MCShwdevice);
						}
					} catch (JposException e) {
					}
					this.deviceEnabled = false;
					traceAndThrowExceptionFromDCAL(je, "Could not enable TLQ dcal during setDeviceEnabledInternal "+ je);
					je.printStackTrace();
				}
			}

			powerState = JPOS_PS_ONLINE;
            //reset remaining counter which may remain after dispense Error
            lastDispenseRemainingAmount = 0;
            
            cc.logHint(JposConst.JPOS_SUCCESS,3, "Coin Acceptor/Dispenser "+logicalname+" is enabled", "");
        	cc.logPowerState(powerState, "CashChanger enabled");
			
        	CIMCollectDeviceParameters();
			CIMUpdateCounterStatistics();

			//MAGIC: currency specific setting for mixed box operation... 
			if ( (!conf_ReverseMoneyStringCountingFound) && ("EUR, CZK, HUF, LVL, LTL".indexOf(currencyCode) >= 0)) {
				conf_ReverseMoneyStringCounting = true;
			}
			
		} else {
			try {
				// An open deposit is aborted first; its failure is only printed so the devices are
				// still disabled.
				if (depositStatus != CHAN_STATUS_DEPOSIT_END) abortDeposit();  //abortDeposit may throw exception   
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (MCSdcal != null) {
				MCSdcal.disable();
				MCSdcal.removeEventListener(MCShwdevice);
			}
			if (TLQdcal != null) {
				TLQdcal.disable();
				TLQdcal.removeEventListener(TLQhwdevice);
				// Restores the exit cash list read from configuration, replacing the one the
				// hopper hardware reported.
				exitCashList = configExitCashList; //restore XML config
			}
			powerState = JPOS_PS_UNKNOWN;
			cc.logHint(JposConst.JPOS_SUCCESS,4, "Coin Acceptor/Dispenser "+logicalname+" is disabled", "");
        	cc.logPowerState(powerState, "CashChanger disabled");
		}
	}
	
	protected String statusChangeInternal(int status) {
		// Extra status text is built only for the error state; all other states return an empty
		// string.
		if (status != JPOS_S_ERROR) {
			// nothing to do
			return "";
		} else {
			// Each status is read separately and stays -1 if its read fails, so one broken device
			// does not hide the other's status.
			int generalStatusMCS = -1;
			try { 
				generalStatusMCS = MCShwdevice.getGeneralStatus();
			} catch (Exception e){
			}
			int detailStatusMCS = -1;
			try {
				detailStatusMCS = MCShwdevice.getDetailStatus();
			} catch (Exception e){
			}
			int generalStatusTLQ = -1;
			try {
				generalStatusTLQ = TLQhwdevice.getGeneralStatus();
			} catch (Exception e) {
			}
			return "MCS general status: " + generalStatusMCS + " MCS detailed status: " + detailStatusMCS + " / TLQ general status: " + generalStatusTLQ;
		}
	}

	protected void readConfiguration() throws JposException {
		logger.debug("readConfiguration() start{");
		// Defaults for the virtual full sensor, set before the base class reads the rest; near
		// full is 50 below full, so 2000 gives 1950.
		conf_FullThreshold = 2000;
		conf_NearFullThreshold = conf_FullThreshold - 50; //use margin for NearFull 
		super.readConfiguration();

		//specialty for MCS:
		if (conf_javavendCompatible) {
			// Outside javavend-compatible mode, low coin is reported as CHAN_STATUS_EMPTY instead
			// of CHAN_STATUS_NEAREMPTY.
			ref_CHAN_STATUS_NEAREMPTY = CHAN_STATUS_NEAREMPTY;
		} else {
			ref_CHAN_STATUS_NEAREMPTY = CHAN_STATUS_EMPTY;
		}

		//setup local specials like REVERSE COUNTING FLAG: 
		String sValue = serviceConfiguration.getValue("invertDispenseInMoneyConfigEntry");
		if (sValue != null) {
			// The entry must parse to a non-negative integer: 1 turns reverse counting on, and any
			// other non-negative value turns it off.
			int iValue = Utils.string2Int(sValue.trim(), -1);
			if (iValue < 0 ) {
				logger.debug("invertDispenseInMoneyConfigEntry: config entry ignored since not 0 or 1");
			} else {
				conf_ReverseMoneyStringCounting = (iValue == 1) ? true: false;
				// Marking the entry as found stops the currency rule in setDeviceEnabledInternal
				// from overriding it.
				conf_ReverseMoneyStringCountingFound = true;
				logger.debug("invertDispenseInMoneyConfigEntry: config entry found; set %d", iValue);
			}
		} else {
			logger.warn("invertDispenseInMoneyConfigEntry config entry not found; using default 0 (except GBP, LVL,LTL, CZK, HUF)");
		}
		
		sValue = serviceConfiguration.getValue("ignoreDeviceLowCoinStatus");
		if (sValue != null) {
			// Same parsing as above: 1 means ignore, other non-negative values mean do not ignore,
			// and invalid text keeps the default.
			int iValue = Utils.string2Int(sValue.trim(), -1);
			if (iValue < 0 ) {
				logger.warn("ignoreDeviceLowCoinStatus: config entry ignored since not 0 or 1");
			} else {
				conf_IgnoreDeviceLowCoinStatus = (iValue == 1) ? true: false;
				logger.debug("ignoreDeviceLowCoinStatus: config entry found; set %d", iValue);
			}
		} else {
			logger.warn("ignoreDeviceLowCoinStatus config entry not found; using default 0 (except GBP, LVL,LTL, CZK, HUF)");
		}
		
		//read specific configuration entries from xml file:
		String hopperStr = serviceConfiguration.getValue("money");
		// The money string is required; without it no hoppers or counters can be built.
		if (hopperStr == null) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration is missing"));
		}
		logger.debug("Money-configuration is: %s", hopperStr);
		// Builds the hopper table, counters and cash lists; the exit list it produces is then kept
		// as configExitCashList for later restores.
		setHopper(hopperStr);
		
		//specialty: keep exit cashlist for later restore:
		configExitCashList = exitCashList;

		conf_InitValues = serviceConfiguration.getValue("initRegs");
		if (conf_InitValues == null) {
			// Default acceptor init values used when the entry is absent; they are passed to the
			// MCS reset in setDeviceEnabledInternal.
			conf_InitValues = "6:6";
			logger.warn("initRegs config entry not found; using initRegs= %s", conf_InitValues);
		} else {
			logger.debug("initRegs= %s", conf_InitValues);
		}
				
		logicalNameMCSIF = serviceConfiguration.getValue("logicalNameMCSIF");
		// Both logical names are mandatory; a device is switched off by naming it "unused", which
		// openInternal checks.
		if (logicalNameMCSIF == null) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "logical name of MCS interface is missing"));
		}
		logger.debug("logical Name of MCS interface was set to  %s", logicalNameMCSIF);

		logicalNameTLQIF = serviceConfiguration.getValue("logicalNameTLQIF");
		if (logicalNameTLQIF == null) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "logical name of TLQ interface is missing"));
		}
		logger.debug("logical Name of TLQ interface was set to  %s", logicalNameTLQIF);
        
        // Called after setHopper, so moneyTypes already has its final size and layout.
        loadPersistentData();
		logger.debug("readConfiguration() }end");
	}
	
	/**
	 * Parses the money string, via Utils.splitString, into entries of at least three numbers:
	 * value, dispenser hopper number (0 means none) and acceptor index (negative means not
	 * accepted). It validates conflicts, assigns hopper denominations, builds moneyTypes, the
	 * exit, currency and deposit lists and the 32-bit acceptor enable mask.
	 */
	protected void setHopper(String hopperXMLString) throws JposException {

		// Maps each value to the acceptor index of its first counted entry, for automatic mapping
		// of later entries with the same value.
		Hashtable rememberValues = new Hashtable();
		// Reset so that a repeated call does not keep bits from an earlier configuration.
		enableBytes = new byte[4];
		int[][] xmlValues = Utils.splitString(hopperXMLString);
		int numberValues = 0;

		// set hoppers to 0
		for (int i = TLQhwdevice.getHopperNumber()-1; i >= 0; i--) {
			TLQhwdevice.setHopperDenom(i, 0);
		} 		

		// Every entry is checked before any state is built, so a malformed entry fails before
		// later steps begin.
		for (int i = 0; i < xmlValues.length; i++) {
			if ((xmlValues[i] == null) || (xmlValues[i].length < 3)) {
				throw new JposException(JPOS_E_FAILURE, " configuration error in money string!! entry#" + i + " of comma separated entries");
			}
		}

		// check if same denom or same hopper is used twice 
		for (int i = 0; i < xmlValues.length; i++) {
			int value = xmlValues[i][0];
			int hopperNr = xmlValues[i][1];
			int index = xmlValues[i][2];
			for (int j = 0; j < xmlValues.length; j++) {
				if (i != j) {
					int xvalue = xmlValues[j][0];
					int xhopperNr = xmlValues[j][1];
					int xindex = xmlValues[j][2];
					if ((xhopperNr == hopperNr) && (hopperNr != 0) && (xvalue != value)) {
						traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration error:" 
								+ "for Dispenser hopper no " + xhopperNr + " there are two denoms " + value + " " + xvalue + " assigned!"));
					}
					if ((xindex == index) && (xindex >= 0) && (xvalue != value)) {
						traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration error:" 
								+ "for Acceptor index " + index + " there are two denoms " + value + " " + xvalue + " assigned!"));
					}
				}
			}
		}

		for (int i = 0; i < xmlValues.length; i++) {
			if ((xmlValues[i] == null) || (xmlValues[i].length < 3)) {
				throw new JposException(JPOS_E_FAILURE, " configuration error in money string!! entry#" + i + " of comma separated entries");
			}
			int value = xmlValues[i][0];
			int hopperNr = xmlValues[i][1];
			int index = xmlValues[i][2];

			// check if money could be mapped
			Integer rememberIndex = (Integer) rememberValues.get(new Integer(value));
			if (rememberIndex != null) {
				logger.debug("Automatic mapping. Adding: %d:%d", new Object[] {index, rememberIndex});
				mappingList.put(new Integer(index), rememberIndex);
			}

			// Only entries that are not mapped get their own counter and count toward
			// numberValues.
			if (!isMapped(index)) {
				numberValues++;
				rememberValues.put(new Integer(value), new Integer(index));
			}
			
			if (hopperNr > 0) {
				// value is offset
				int idx = hopperNr - 1;
				if (TLQhwdevice.getHopperDenomByIndex(idx) == 0) {
					TLQhwdevice.setHopperDenom(idx, value);
				}
			}
		}

		// initialize
		depositCounts = "";
		depositCashList = "";
		exitCashList = "";
		currencyCashList = "";
		int j = 0;
		// Layout: numberValues usual counters, then the mix-box amount and the mix-box coin count.
		// Example: 4 counters give an array of 6 with the amount at 4 and the coin count at 5.
		moneyTypes = new MoneyType[numberValues + 2];
		moneyTypesUsualCountersLength = numberValues;
		moneyTypesDepositAmountPos = numberValues;
		moneyTypesDepositNumCoinPos = moneyTypesDepositAmountPos + 1;		

		
		for (int i = 0; i < xmlValues.length; i++) {
			int value = xmlValues[i][0];
			int hopperNr = xmlValues[i][1];
			int index = xmlValues[i][2];

			if (logger.isDebugEnabled()) {
				String sV = "" + value;
				// Pads the value to three characters so the debug lines align.
				if (sV.length() < 3) {
					sV = sV + " ";
				}
				if (sV.length() < 3) {
					sV = sV + " ";
				}
				logger.debug("Set Money value: %s Hopper: %d Index: %d", new Object[] {sV, hopperNr, index});
			}
			
			// handle attach of more hopper counter for the same denom
			// just do action for values that are not in deposit
			if ((index < 0) && (value > 0)) {
				// we just have to consider values which are not deposits
				int k = 0;
				for (k = 0; k < j; k++) {
					if (moneyTypes[k].value == value) {
						// now update hopper...
						if (moneyTypes[k].hopperid == 0) {
							moneyTypes[k].hopperid = hopperNr;
						} else if (moneyTypes[k].hopperid2 == 0) {
							moneyTypes[k].hopperid2 = hopperNr;
						} else if (moneyTypes[k].hopperid3 == 0) {
							moneyTypes[k].hopperid3 = hopperNr;
						} else {
							throw new JposException(JPOS_E_FAILURE, " configuration error in money string!! entry#" + i 
									+ " too many hopper for same denom defined (max=3)");
						}
					}
				}
			}

			// check if the following needs to be done
			if (!isMapped(index) || !isMappedIndexFound(index)) {
				moneyTypes[j++] = new MoneyType(value, 0, hopperNr, false, index);
	
				// Each list is comma-separated; entries whose hardware index already appears in an
				// earlier counter are not added again.
				if (hopperNr > 0) {
					if (exitCashList.equals("")) {
						exitCashList = "" + value;
					} else {
						if (!isIndexFound(index, j-1)) {
							exitCashList += "," + value;
						}
					}
				}
	
				if (index >= 0) {
					if (depositCounts.equals("")) {
						depositCounts = "" + value + ":0";
					} else {
						if (!isIndexFound(index, j-1)) {
							depositCounts += "," + value + ":0";
						}
					}
				}
				if (currencyCashList.equals("")) {
					currencyCashList = "" + value;
				} else {
					if (!isIndexFound(index, j-1)) {
						currencyCashList += "," + value;
					}
				}
	
				if (index >= 0) {
					if (depositCashList.equals("")) {
						depositCashList = "" + value;
					} else {
						if (!isIndexFound(index, j-1)) {
							depositCashList += "," + value;
						}
					}
				}
			}
			
			// One bit per acceptor index across four bytes, lowest byte first: index 3 adds 8 to
			// byte 0, index 10 adds 4 to byte 1, index 25 adds 2 to byte 3.
			if (index >= 0) {
				if (!isIndexFound(index, j-1)) {
					// coin enable
					if (index < 8) {
						this.enableBytes[0] += (byte) (Math.pow(2,index));
					} else if (index < 16) {
						this.enableBytes[1] += (byte)(Math.pow(2,(index-8)));
					} else if (index < 24) {
						this.enableBytes[2] += (byte)(Math.pow(2,(index-16)));
					} else {
						this.enableBytes[3] += (byte)(Math.pow(2,(index-24)));
					}
				}
			}
		}

		// Value 1 makes the mix-box amount counter count currency units directly; the coin-count
		// entry has value 0 and holds only the number of coins.
		moneyTypes[moneyTypesDepositAmountPos] = new MoneyType(1, 0, 0, false, 0);
		moneyTypes[moneyTypesDepositNumCoinPos] = new MoneyType(0, 0, 0, false, 0);
		moneyTypes[moneyTypesDepositAmountPos].setCashBox();
		moneyTypes[moneyTypesDepositNumCoinPos].setCashBox();
	
		if (logger.isTraceEnabled()) {
			for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
				MoneyType m = moneyTypes[i];
				if (moneyTypes[i] == null) {
					logger.trace("#### moneyTypes["+i+"] --");
				}  else {
					logger.trace("moneyTypes[%d]: " + moneyTypes[i], i);
				}
			}
			// Bytes are logged from highest to lowest, so the output reads as one 32-bit mask.
			logger.trace(" enabledBytes: 0x%s 0x%s 0x%s 0x%s", new Object[] {
					Integer.toHexString(this.enableBytes[3]&0xff),					
					Integer.toHexString(this.enableBytes[2]&0xff),					
					Integer.toHexString(this.enableBytes[1]&0xff),					
					Integer.toHexString(this.enableBytes[0]&0xff),					
					});
		}

		logger.debug("Resulting exitCashList: %s", exitCashList);
		logger.debug("Resulting currencyCashList: %s", currencyCashList);
		logger.debug("Resulting depositCashList: %s", depositCashList);
	}

	/**
	 * True only when the index has a mapping target and a usual counter with that hardware index
	 * exists; slots not yet filled are null during setHopper and are skipped.
	 */
	private boolean isMappedIndexFound(int index) {
		Integer dest = (Integer) mappingList.get(new Integer(index));
		if (dest == null) {
			return false;
		}
		for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
			if ((moneyTypes[i] != null) && (moneyTypes[i].hardwareIndex == dest.intValue())) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Searches only the slots before pos, so the entry just created is not compared with itself.
	 */
	private boolean isIndexFound(int index, int pos) {
		for (int i = 0; i < pos; i++) {
			if ((moneyTypes[i] != null) && (moneyTypes[i].hardwareIndex == index)) {
				return true;
			}
		}
		return false;
	}

	protected int getDeviceStatusInternal() throws JposException {
	
		// With no enabled TLQ interface the status stays 0, which reports success.
		int status = 0;
		
		if (TLQdcal != null && TLQdcal.isEnabled()) {
			try {
				status = TLQhwdevice.getGeneralStatus();
			}catch (Exception e) {
				// Any failure reading the hopper status is raised as a communications failure.
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE,"Communications Error", e));
			}
		} 
		
		// low coin bit
		if ((status & 0x10) == 0x10) {
			// Only the low-coin bit is reported; other hopper error bits do not change the device
			// status.
			return ref_CHAN_STATUS_NEAREMPTY;
		} else {
			return 0; //JPOS_SUCCESS
		}
	}

	protected void openInternal() throws JposException {
		cc.open("JavaPOS_CashChanger", logicalname, conf_getDMIInfo);  
		
		// Configuration is read first because the logical names decide which interfaces are
		// created below.
		readConfiguration();
		
		// MCS counts as unused for any name starting with "unused", which also allows "unused:"
		// followed by a currency code; TLQ needs exactly "unused".
		if (logicalNameMCSIF.startsWith("unused")) {
			useMCS = false;
			// adjust capabilities because mode is not supported without the MCS!
			capDeposit = false;
			capPauseDeposit = false;
		}
		if (logicalNameTLQIF.equalsIgnoreCase("unused")) {
			useTLQ = false;
			// adjust capabilities because mode is not supported without the TLQ!
			internalDispenseAllowed = false;
		}
		
		// An interface is created only when it is in use and not already present; closeInternal
		// sets the fields to null so a reopen creates new ones.
		if ((MCSdcal == null) && (useMCS)) {
			try {
				// The device interface is looked up by "CashChanger." followed by the configured
				// logical name.
				MCSdcal = TraceRetailDevice.instanciateRetailDevice("CashChanger." 
						+ logicalNameMCSIF, traceModuleMCS);
			} catch (Exception e) {
				logger.warn("Warning ! MCS-Dcal could not be started or wasn`t configured !");
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot create MCS device instance"));
			}
			// The handler receives the new interface before any claim or enable uses it.
			MCShwdevice.setDCAL(MCSdcal);
		}
		if ((TLQdcal == null) && (useTLQ)) {
			try {
				TLQdcal = TraceRetailDevice.instanciateRetailDevice("CashChanger." + logicalNameTLQIF, traceModuleTLQ);
			} catch (Exception e) {
				logger.warn("Warning ! TLQ-Dcal could not be started or wasn`t configured !");
				e.printStackTrace(System.out);
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot create TLQ device instance"));
			}
			TLQhwdevice.setDCAL(TLQdcal);
		}
		
        cc.logHint(JPOS_SUCCESS,1, "Coin Acceptor/Dispenser "+logicalname+" is opened ", "");
        // Configuration statistics are collected after the interfaces exist, so their descriptions
        // can be included.
        CIMCollectConfigParameters();
		CIMUpdateCounterStatistics();
	}

	protected void closeInternal() throws JposException {
		logger.debug("Closing Internal CashChanger MUX");
		// Closes each interface and clears its reference, so no later call reaches a closed
		// device.
		if (MCSdcal != null) {
			MCSdcal.close();
			MCSdcal = null; 
		}

		if (TLQdcal != null) {
			TLQdcal.close();
			TLQdcal = null;
		}
        
        cc.logHint(JPOS_SUCCESS,2, "Coin Acceptor/Dispenser "+logicalname+" is closed ", "");
		cc.close();
	}

	protected void beginDepositInternal() throws JposException {

		// Mix-box coins already stored plus coins of the running deposit; with a threshold of
		// 2000, 1990 stored and 10 pending already count as full.
		int cc = moneyTypes[moneyTypesDepositNumCoinPos].getCount() + getCurrentDepositPieces();
		if (cc >= conf_FullThreshold) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, 1001, 
					" MIX BOX of Coin Acceptor is full (virtual sensor,more than "+conf_FullThreshold+" coins)"));
		}
		// Enabling the acceptor is what starts coin intake; fixDepositInternal disables it again.
		getCoinHWDevice().enable();
	}

	public void fixDepositInternal() throws JposException {
		getCoinHWDevice().disable();
	}

	/**
	 * Pausing needs no device action here.
	 */
	protected void pauseDepositInternal(int control) throws JposException {
		// do nothing
	}
	
	protected void endDepositInternal(int success) throws JposException {
		switch (success) {
		// Change and repay both add the deposited coins to the mix box: for each counter, amount
		// increases by depositCount times value and the coin count by depositCount. Example: two
		// 50s and one 20 add 120 and 3.
		case CHAN_DEPOSIT_CHANGE:
		case CHAN_DEPOSIT_REPAY:		
			// update cashbox!!!
			for (int i = 0; i < moneyTypesUsualCountersLength; i++) {
				moneyTypes[moneyTypesDepositAmountPos].setCount0(moneyTypes[moneyTypesDepositAmountPos].getCount() + (moneyTypes[i].depositCount * moneyTypes[i].value));
				moneyTypes[moneyTypesDepositNumCoinPos].setCount0(moneyTypes[moneyTypesDepositNumCoinPos].getCount() + moneyTypes[i].depositCount);
			}
			// The mix-box totals are saved before any error is raised, so the stored coins are
			// recorded even when a repay is refused.
			String Sret = MoneyType.save(memoryFileName, moneyTypes);
			CIMUpdateCounterStatistics();
			if (Sret != null) {
				traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not save memoryfile: " + memoryFileName + ":" + Sret));
			}
			
			CIMUpdateStatistics(); 

			// deposit ended by reset: report that the money cannot be given back
			if (success == CHAN_DEPOSIT_REPAY) { 
				// The deposit is ended first, then the repay is refused because coins in the mix
				// box cannot be returned.
				depositStatus = CHAN_STATUS_DEPOSIT_END;
				traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "May not get back money by reset; possibly setDeviceEnabled(false) called without previously called endDeposit()! !"));
			}
			break;
		default:
			break;
		}
	}
		
	public void claim(int timeout) throws JposException {
		logger.debug("claim(timeout = %d)", timeout); 
		if (!opened) {
			traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "device not opened"));
		}
		// Negative timeouts other than JPOS_FOREVER are rejected.
		if (timeout < 0 && timeout != JPOS_FOREVER) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
		}

		JposException ex = null;
		IOException ex2;

		// the following is not thread save!		
		if (claimed == false) {
			long start = System.currentTimeMillis();
			// Retries every 100 ms until both interfaces are claimed or the timeout expires; a
			// timeout of 0 makes a single attempt because the condition is checked after the body.
			do {
				try {
					if (claimed == false) {
						// Already claimed interfaces are skipped, so a retry after a TLQ failure
						// does not claim the MCS twice.
						if ((useMCS) && (MCSdcal != null)) {
							logger.info("Claiming MCS device");
							if (!MCSdcal.isClaimed()) {
								MCSdcal.claim();
							}
						}
						if ((useTLQ) && (TLQdcal != null)) {
							logger.info("Claiming TLQ device");
							if (!TLQdcal.isClaimed()) {
								TLQdcal.claim();
							}
						}
						claimed = true;
					} else {
						return;
					}
					break;
				} catch (JposException eo) {
					ex = eo;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (timeout == JPOS_FOREVER || (System.currentTimeMillis() - start) < timeout);
		}
		// On timeout, any interface claimed so far is released before the error, so no partial
		// claim remains.
		if (claimed == false) {
			if ((useMCS) && (MCSdcal != null)) {
				try {
					if (MCSdcal.isClaimed()) {
						MCSdcal.release();
					}
				} catch (JposException eo) {
				}
			}
			if ((useTLQ) && (TLQdcal != null)) {
				try {
					if (TLQdcal.isClaimed()) {
						TLQdcal.release();
					}
				} catch (JposException eo) {
				}
			}
			traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "Service could not be claimed within timeouttime: " + ex));
		}
		// Events queued before this claim are discarded.
		clearAllEvents();
		logger.debug("claim() returns");
	}

	public void release() throws JposException {
		logger.debug("release()");
		if (!opened) {
			traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "device not opened"));
		}
		if (claimed == false) {
			traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));
		}

		JposException e1 = null;
		JposException e2 = null;
		
		// Disables first, which aborts an open deposit and removes the event listeners before the
		// interfaces are released.
		setDeviceEnabled(false); //fixme eventually separate shutdown from normal enable(false)
		
		// Both interfaces are released even if the first release fails; the errors are collected
		// and raised together afterwards.
		if ((useMCS) && (MCSdcal != null)) {
			try {
				if (MCSdcal.isClaimed()) {
					MCSdcal.release();
				}
			} catch (JposException eo) {
				e1 = eo;
			}
		}
		if ((useTLQ) && (TLQdcal != null)) {
			try {
				if (TLQdcal.isClaimed()) {
					TLQdcal.release();
				}
			} catch (JposException eo) {
				e2 = eo;
			}
		}
		// The service counts as released even when an interface release failed.
		claimed = false;
		if ((e1 != null) || (e2 != null)) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Error during release : [" 
					+ (e1 != null ? e1.getMessage() : "") + "], [" + (e2 != null ? e2.getMessage() : "") + "]"));
		}
		logger.debug("release() returns");
	}

	/**
	 * Computes the full status of the mix box from the coin counters.
	 *
	 * @exception JposException  when the status cannot be determined
	 */
	public void getFullStatusInternal() throws JposException {
		// Uses the same count as beginDepositInternal. With thresholds 1950 and 2000, 1960 coins
		// give near full and 2000 give full.
		fullStatus = JPOS_SUCCESS;
		int cc = moneyTypes[moneyTypesDepositNumCoinPos].getCount() + getCurrentDepositPieces();
		if (cc >= conf_NearFullThreshold) {
			fullStatus = CHAN_STATUS_NEARFULL;
		}
		if (cc >= conf_FullThreshold) {
        	fullStatus = CHAN_STATUS_FULL;
		}
	}
	
	public void goOutOfOrder() throws JposException {
		logger.error("Fatal device error, going out of order");
		// The flag is set before the status change, so listeners see the device already out of
		// order.
		outOfOrder = true;
		cc.logError(JPOS_E_OFFLINE, 0, "Dispenser goes into out-of-order mode  (device reopen required)", "");
		statusChange(JPOS_S_ERROR); 
	}

	//CIM collector methodes
    // called when the device is opened
	private void CIMCollectConfigParameters() {
			
		// Collected once at open; CIMCollectDeviceParameters adds the hardware details on each
		// enable.
		cc.update("CONF_OPENNAME", logicalname);
		cc.update("CONF_SERVICECLASS", this.getClass().getName());
		cc.update("CONF_CATEGORY", "CashChanger");
		cc.update("CONF_DESCRIPTION", physicalDeviceDescription);
		cc.update("CONF_DRIVER_VERSION", Integer.toString(deviceServiceVersion));
		cc.update("CONF_DRIVER_DESCRIPTION", deviceServiceDescription);
		String portConfig = "";
		String portConfigExt = "";
		// Without an MCS interface the configured logical name is shown instead of the device
		// description.
		if (MCSdcal == null) {
			portConfig += "MCS:{"+logicalNameMCSIF+"}";
			portConfigExt += "MCS:{"+logicalNameMCSIF+"}";
		} else {
			portConfig += "/MCS:{"+MCSdcal.getDescription(0)+"}";
			OSServiceConfiguration osc = MCSdcal.getOSServiceConfiguration();
			if (osc == null) {
				portConfigExt += "/MCS:{unused}";
			} else {
				// Shows the serial line settings setRTS, setDTR and dsrControl from the
				// interface's OS configuration.
				portConfigExt += "/MCS:{setRTS="+osc.getValue("setRTS")+" / setDTR="+osc.getValue("setDTR")+" / dsrControl="+osc.getValue("dsrControl")+"}";
			}
		}
		if (TLQdcal == null) {
			portConfig += " /TLQ:{unused}"; 
			portConfigExt += " /TLQ:{unused}"; 
		} else {
			portConfig += "/TLQ:{"+TLQdcal.getDescription(0)+"}"; 
			OSServiceConfiguration osc = TLQdcal.getOSServiceConfiguration();
			if (osc == null) {
				portConfigExt += "/TLQ:{unused}";
			} else {
				portConfigExt += "/TLQ:{setRTS="+osc.getValue("setRTS")+" / setDTR="+osc.getValue("setDTR")+" / dsrControl="+osc.getValue("dsrControl")+"}";
			}
		}
		
		cc.update("CONF_CONNECTION", portConfig);
		cc.update("CONF_ADDITIONALCONNECTION", portConfigExt);
		
		String money = serviceConfiguration.getValue("money");
		
		cc.update("CONF_CASHTYPES", money);
		cc.update("CONF_INITREGS", conf_InitValues);
		cc.update("CONF_POLLINGSPEED", Integer.toString(conf_PollingSpeed));
		cc.update("CONF_DISPENSERTYPE", "hopper"); 
		cc.update("CONF_DISPENSEALGORITHM", "Hardware"); 
		cc.update("CONF_EXITCASHLIST", exitCashList);
		cc.update("CONF_CURRENCYCASHLIST", currencyCashList);
		cc.update("CONF_DEPOSITCASHLIST", depositCashList);
		String cl = conf_CodeList.toString();
		// Drops the first and last characters of the code list's text form, such as its enclosing
		// brackets.
		cc.update("CONF_CURRENCYCODES", cl.substring(1, cl.length()-1));
		cc.update("CONF_MEMORYFILE", memoryFileName);
		cc.update("CONF_FULLTHRESHOLD", ""+conf_FullThreshold);
		cc.update("CONF_NEARFULLTHRESHOLD", ""+conf_NearFullThreshold);
		
		cc.commit();
	}
	
	//every time when the device is enabled:
	@Override
	void CIMCollectDeviceParameters() {
		// Builds firmware and configuration texts from the present devices only, separated by a
		// comma when both exist.
		String ver = "";
		String cfg = "";
		if (MCSdcal != null) {
			try {
				ver = "MCS:["+MCShwdevice.getIdentify()+"]";
			}catch (JposException ex) {
				// An identify failure is shown as not available instead of stopping the update.
				ver = "MCS:[<not available>]";
			}
			cfg = "MCS:[<unknown>]";
		}
		
		if (TLQdcal != null) {
			if (ver.length() > 0) {
				ver += ", ";
				cfg += ", ";
			}
			ver += "TLQ:["+TLQhwdevice.getIdentifier() +"]["+TLQhwdevice.tmp_lastCanisterConfig+"]";
			cfg += "TLQ:["+TLQhwdevice.getCIMCanisterConfig()+"]";
		}
		
		cc.update("DEVICE_FIRMWARE_VERSION", ver);
		cc.update("DEVICE_CONFIGURATION", cfg);
		cc.update("DEVICE_CURRENCYCODELIST", currencyCodeList);
		cc.update("DEVICE_DEPOSITCODELIST", depositCodeList);
		cc.update("CONF_EXITCASHLIST", exitCashList);

		cc.commit();
		
	}

	//CIM collector and controller methodes

	protected void updateStatistics() {
		// Counter statistics first, then device status statistics.
		CIMUpdateCounterStatistics();
		CIMUpdateDeviceStatistics();
	}
	
	private void CIMUpdateDeviceStatistics() {
		int currentEmptySensor;
		
		try {
			if (TLQdcal != null && TLQdcal.isEnabled()) {
				// The empty-slot counter rises each time the low-coin status is seen, so repeated
				// queries of one low hopper count more than once.
				currentEmptySensor = getDeviceStatusInternal();
				if (currentEmptySensor == ref_CHAN_STATUS_NEAREMPTY) {
					cc.update("STAT_C_EMPTY", Long.toString(++nEmptySlots));					
				}
			}
		} catch (Exception e) {
		}

		try {
			if ((MCSdcal != null) &&  (MCSdcal.isEnabled())) {
				// Any non-zero MCS detail status counts as an error, and status 1 is also recorded
				// as a fraud event with its time.
				int stat = MCShwdevice.getDetailStatus();
				if (stat != 0) {
					nErrors++;
				}
				if (stat == 1) {
					//fraud detection data: 
					Date now = new Date();
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					cc.commit("STAT_D_FRAUD", f.format(now));
					cc.update("STAT_C_FRAUD", Long.toString(++nFraud));
					cc.logNotice(0, 0, "Fraud detected", "");
				}
			}
			
			if ((TLQdcal != null) && (TLQdcal.isEnabled())) {
				int stat = TLQhwdevice.getGeneralStatus();
				// function error or parity error
				if ((stat & 3) != 0) {
					nErrors++;
				}
				cc.update("STAT_C_DEVERRORS", Long.toString(nErrors));
			}
		} catch (Exception e) {
			// A failed status read also counts as a device error.
			nErrors++;
			cc.update("STAT_C_DEVERRORS", Long.toString(nErrors));
		}
		cc.commit();

	}
}
