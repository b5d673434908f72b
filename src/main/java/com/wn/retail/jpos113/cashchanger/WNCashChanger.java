package com.wn.retail.jpos113.cashchanger;

import com.wn.log.WNLogger;
import com.wn.retail.dal.c1010.utils.Denominator;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.IBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashChangerService113;

/**
 * Cash changer service class. Delegates the device specific work to an {@link IWNCashChangerDeviceAdapter}.
 */
public final class WNCashChanger extends WNCommonDevice implements CashChangerService113, IBaseService {

    /** Version Control Revision information for VCS. */
    public static final String SVN_REVISION = "$Revision: 36177 $";

    /** Version Control Date information for VCS. */
    public static final String SVN_DATE = "$LastChangedDate:: 2017-02-27 14:03:00#$";

    /**
     * Extended states.
     */
    public enum ExtendedState {
        /**
         * Each constant pairs the event number with the text that
         * onDeviceSpecificEventOccurred(ExtendedState) sends as a DirectIOEvent; the two output
         * tray constants also set isOutputTrayFull, while the four overflow box constants are only
         * forwarded.
         */
        OUTPUT_TRAY_FULL(1000, "output tray is full"),
        OUTPUT_TRAY_NOT_FULL(1001, "output tray is not full"),
        OVERFLOW_BOX_FULL(1002, "overflow box is full"),
        OVERFLOW_BOX_NOT_FULL(1003, "overflow box is not full"),
        OVERFLOW_BOX_MISSING(1004, "overflow box missing"),
        OVERFLOW_BOX_PRESENT(1005, "overflow box present");

        /**
         * Read directly by BackReference as the DirectIOEvent event number, and exposed to callers
         * outside the enum through code().
         */
        private final int jposCode;
        /**
         * Passed as the string argument of the DirectIOEvent, so a listener receives this
         * human-readable text together with the code.
         */
        private final String description;

        private ExtendedState(int jposCode, String description) {
            this.jposCode = jposCode;
            this.description = description;
        }

        public int code() {
            return jposCode;
        }
    }


    /**
     * Private class for supported directIO commands.
     */
    private static enum DIOCMD {

        /**
         * The number is the directIO command code matched in directIO(); the third argument is a
         * sample of the parameter object a caller must pass and is published unchanged by
         * directIO999(). A one-element array marks a command that reads and/or writes element 0, a
         * plain String marks text input only, and null marks an optional argument.
         */
        QUERY_LAST_DISPENSE_DELTA(20, "Query last dispense delta", new String[]{""}),


        /**
         * Both cash box queries use the one-element String array for output; QUERY_CASHBOX_TYPE
         * also reads the cash box name from element 0 before overwriting it with the result.
         */
        QUERY_CASHBOX_NAMES(1028, "Query cash box names", new String[]{""}),
        QUERY_CASHBOX_TYPE(1029, "Query cash box type", new String[]{""}),
        
        /**
         * The parameter is one String of the form name:counter that directIO() splits at the first
         * colon before handing both parts to setCashBoxCounter.
         */
        SET_CASHBOX_COUNTER(1030, "Set cash box counter", new String("<name>:<counter>")),
        /**
         * Element 0 carries the cash box name in and the text from getCashBoxContents out, for the
         * currently selected currency.
         */
        QUERY_CASHBOX_COUNTER(1031, "Query cash box counter", new String[]{""}),
        
        QUERY_CASHBOX_THRESHOLDS(1032, "Query cash box thresholds", new String[]{""}),
        /**
         * Same name:value splitting as SET_CASHBOX_COUNTER; the threshold text after the first
         * colon is passed on to the adapter unparsed.
         */
        SET_CASHBOX_THRESHOLDS(1033, "Set cash box thresholds", new String("<name>:<thresholds>")),

        /**
         * Returns the summed dispensable counts of the selected currency, grouped as coins, then
         * bills after a semicolon.
         */
        QUERY_DISPENSER_CASHCOUNTS(1040, "Query dispenser cashCounts", new String[]{""}),

        /**
         * The String parameter is either a comma separated list of cash box names or ALL, as
         * interpreted by emptyCashBoxes.
         */
        EMPTY_CASHBOXES(1050, "Empty cash boxes", new String("")),

        /**
         * The three PayIn-PayOut commands: a capability query filling a Boolean[1], a start taking
         * an Integer amount, and an abort taking null or a RejectMoney=true/false string.
         */
        QUERY_PAY_IN_PAY_OUT_SUPPORTED(1051, "PayIn-PayOut Query Support", new Boolean[1]),
        PAY_IN_PAY_OUT(1052, "PayIn-PayOut", new Integer(0)),
        PAY_IN_PAY_OUT_ABORT(1053, "PayIn-PayOut Abort", null);

        private final int cmd;
        private final String description;
        /**
         * Set to true by the only constructor, so directIO999 lists every constant of this enum.
         */
        private final boolean isPublic;
        /**
         * Left null and passed as the data part of each published DirectIOCommandDescriptor.
         */
        private final int data[] = null;
        /**
         * Sample parameter object published to callers; directIO() itself never reads it and
         * checks the real argument by casting.
         */
        private final Object requiredObject;

        private DIOCMD(int cmd, String description, Object requiredObject) {
            this.cmd = cmd;
            this.description = description;
            this.isPublic = true;
            this.requiredObject = requiredObject;
        }
    }


    /** ICommon and IInputDevice implementation */
    private final CashChangerAbstraction cashChangerAbstraction = new CashChangerAbstraction();

    /** Output is not supported */
    private final IOutputDevice outputDeviceAbstracion = new NonFunctionalOutputDevice();

    /** Firmware not supported */
    private final IFirmware firmwareAbstraction = new NonFunctionalFirmwareDevice();

    /** Statistics not supported */
    private final IStatistics statisticsAbstraction = new NonFunctionalStatisticsDevice();

    /**
     * Default in milliseconds for how long disabling waits for a running dispense to end and how
     * long close waits for the worker thread; the configuration key dispenseAbortWaitTimeout
     * overrides it.
     */
    private static final int ABORT_DISPENSE_WAIT_TIMEOUT = 5000;

    /* Configuration properties from Open */
    private int confJobProcessorJoinTimeout = ABORT_DISPENSE_WAIT_TIMEOUT;
    /**
     * Used by CurrencyCodeList only when some cash box supports this code; otherwise the first
     * code found in the cash boxes is selected.
     */
    private String confInitialCurrencyCode = "EUR";
    /**
     * Passed to the adapter's payInPayOutAbort when the device is disabled while a PayIn-PayOut
     * operation is still running.
     */
    private boolean confPayInPayOutRejectMoneyWhenDisabling = true;

    /**
     * Reset to false on open; each dispense, change or empty request copies the current value into
     * its job, so a change affects only later requests.
     */
    private boolean asyncMode = false;
    private boolean capJamSensor = false;
    private boolean capDeposit = false;
    /**
     * Forced to false when capDeposit is false; checked before a PayIn-PayOut start or abort is
     * passed to the adapter.
     */
    private boolean capPayInPayOutSupported = false;
    /**
     * Maps the 1-based JavaPOS exit number to the adapter's dispense target; rebuilt on open and
     * never empty afterwards because getValidatedDeviceExitMap adds a placeholder.
     */
    private Map<Integer, IDispenseTarget> deviceExits = new HashMap<>();
    /**
     * Cached snapshot of the adapter's cash boxes, refreshed on open and on every enable; counters
     * and thresholds written through directIO only show up here after the next refresh.
     */
    private final CashBoxList cashBoxes = new CashBoxList();
    /**
     * 1-based key into deviceExits; reset to 1 on open and changed only through setCurrentExit
     * within range.
     */
    private int currentExit = 1;
    /**
     * Null until the first successful initCashBoxRelatedProperties; rebuilt on every enable, which
     * also resets the selected currency.
     */
    private CurrencyCodeList currencyCodeList = null;
    /**
     * Zero or the last reported full or near-full status, written by
     * BackReference.onFullStatusChanged while enabled or enabling.
     */
    private int fullStatus = 0;

    /**
     * Written by BackReference from jam and empty status changes; a jam takes precedence over
     * empty states until it clears.
     */
    private int deviceStatus = 0;
    private boolean capNearFullSensor = false;
    private boolean capNearEmptySensor = false;
    private boolean capFullSensor = false;
    private boolean capEmptySensor = false;
    /**
     * Set to false by open and not changed elsewhere in this class, so readCashCounts reports no
     * discrepancy.
     */
    private boolean capDiscrepancy = false;
    /**
     * Both async result fields are copied from the int[2] attached to CHAN_STATUS_ASYNC events in
     * preEventDelivery, right before the application receives that event.
     */
    private int asyncResultCode = 0;
    private int asyncResultCodeExtended = 0;
    private boolean capRepayDeposit = false;
    private boolean capPauseDeposit = false;
    private boolean capDepositDataEvent = false;
    /**
     * Forced to false unless capRealTimeData; the current value is passed to the adapter at each
     * beginDeposit and read by the PayIn-PayOut thread when it starts.
     */
    private boolean realTimeDataEnabled = true;
    private boolean capRealTimeData = false;
    /**
     * Shared dispense/deposit state, notified by the dispense, deposit and PayIn-PayOut paths and
     * queried for busy and in-progress checks from several threads.
     */
    private DispenseDepositStatus dispenseDepositState = new DispenseDepositStatus();
    /**
     * Sorted comma separated currency codes of the accepting cash boxes, built in
     * initCashBoxRelatedProperties and left empty when capDeposit is false.
     */
    private String depositCodeList = "";
    /**
     * Written by BackReference.onDeviceSpecificEventOccurred(ExtendedState) for the two output
     * tray states.
     */
    private Boolean isOutputTrayFull = null; // null if unclear
    /**
     * Created and started at the end of a successful open and stopped in close; dispense requests
     * and disabling go through it.
     */
    private DispenseExecutor dispenseExecutor = null;

    /** positive once enableDevice() was successfully called, negative once disableDevice() was called internally or externally */
    private volatile boolean isEnabledOrEnabling = false;

    /** used by IWNCashChangerDeviceAdapter implementations to push events to this JavaPOS service */
    private final BackReference backReference = new BackReference();




    /**
     * Status update event groups of this service: jam, full and empty.
     */
    private static final List<List<Integer>> createCashChangerSUEGroups() {

        // Three groups of mutually related status codes, one each for jam, full and empty, which
        // are handed to the WNCommonDevice constructor.
        List<List<Integer>> ret = new ArrayList<List<Integer>>();

        List<Integer> jamGroup = new ArrayList<Integer>();
        jamGroup.add(CashChangerConst.CHAN_STATUS_JAM);
        jamGroup.add(CashChangerConst.CHAN_STATUS_JAMOK);
        ret.add(jamGroup);

        List<Integer> fullGroup = new ArrayList<Integer>();
        fullGroup.add(CashChangerConst.CHAN_STATUS_NEARFULL);
        fullGroup.add(CashChangerConst.CHAN_STATUS_FULL);
        fullGroup.add(CashChangerConst.CHAN_STATUS_FULLOK);
        ret.add(fullGroup);

        List<Integer> emptyGroup = new ArrayList<Integer>();
        emptyGroup.add(CashChangerConst.CHAN_STATUS_NEAREMPTY);
        emptyGroup.add(CashChangerConst.CHAN_STATUS_EMPTY);
        emptyGroup.add(CashChangerConst.CHAN_STATUS_EMPTYOK);
        ret.add(emptyGroup);

        return ret;
    }


    /**
     * Builds the status groups for the superclass first, then installs the adapter and gives it
     * the BackReference at once, so the adapter can report status before open; a null adapter
     * fails here with a NullPointerException.
     */
    public WNCashChanger(IWNCashChangerDeviceAdapter deviceAdapter, WNLogger logger) {
        super(createCashChangerSUEGroups(), logger);

        this.cashChangerAbstraction.device = deviceAdapter;
        this.cashChangerAbstraction.device.setWNCashChangerBackReference(backReference);
    }


    /**
     * implementation of ICommon and IInputDevice
     */
    private final class CashChangerAbstraction implements ICommon, IInputDevice {

        /**
         * Set during enabling and cleared on disable or failed enable;
         * BackReference.createInitialEvents reads it to decide whether the last power status is
         * replayed.
         */
        private boolean isPowerNotificationEnabled = false;
        /**
         * The device adapter, assigned once by the outer constructor; every hardware operation of
         * this service goes through it.
         */
        private IWNCashChangerDeviceAdapter device;

        /*
         * ICommon implementation
         */

        @Override
        public int getCapPowerReporting() {
            // Passes the adapter's power reporting capability through unchanged.
            return this.device.getCapPowerReporting();
        }

        @Override
        public String getPhysicalDeviceDescription() {
            // A null or empty description from the adapter is logged and replaced by "not
            // available", so callers never receive null here.
            String s = this.device.getPhysicalDeviceDescription();
            if (s == null || s.length() < 1) {
                getLogger().error("device adapter returned invalid physical device description");
                s = "not available";
            }

            return s;
        }

        @Override
        public String getPhysicalDeviceName() {
            // Same null-or-empty fallback to "not available" as the description, applied to the
            // device name.
            String s = this.device.getPhysicalDeviceName();
            if (s == null || s.length() < 1) {
                getLogger().error("device adapter returned invalid physical device name");
                s = "not available";
            }

            return s;
        }

        @Override
        public void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException {

            // The flag is raised first so that status events the adapter pushes during
            // enableDevice are not dropped by BackReference's isEnabledOrEnabling checks.
            WNCashChanger.this.isEnabledOrEnabling = true;// first: if this is invoked, then we are enabling

            this.isPowerNotificationEnabled = powerNotifyEnabled;

            try {
                // Clearing the replay flags before createInitialEvents lets each last known status
                // be queued again once per enable, before the adapter is enabled.
                backReference.resetFlags();
                backReference.createInitialEvents();
                this.device.enableDevice(powerNotifyEnabled);

                try {
                    // If refreshing the cash boxes fails, the adapter is disabled again; an error
                    // from that disable is only logged so the original exception reaches the
                    // caller.
                    this.initCashBoxRelatedProperties();
                } catch (JposException je) {
                    try {
                        this.device.disableDevice();
                    } catch (JposException je2) {
                        getLogger().warn("disableDevice() after unsuccessful initCashBoxRelatedProperties() failed due to "
                                + je2.getMessage(), je2);
                    }
                    throw je;
                }


                // Reached only when the adapter is enabled and the cash box refresh succeeded.
                dispenseDepositState.onDeviceEnabled();

            } catch (JposException je) {
                // On any failure both flags are cleared, so BackReference ignores later events as
                // if the device had never been enabled.
                this.isPowerNotificationEnabled = false;
                WNCashChanger.this.isEnabledOrEnabling = false;
                throw je;
            }

        }


        @Override
        public void setDeviceEnabledFalse() throws JposException {

            // Flags are cleared first so events arriving during teardown are ignored; a running
            // PayIn-PayOut is aborted with the configured reject flag, then abortDispense waits up
            // to confJobProcessorJoinTimeout ms before the adapter is disabled.
            this.isPowerNotificationEnabled = false;
            WNCashChanger.this.isEnabledOrEnabling = false;

            if (dispenseDepositState.isPayInPayOutInProgress()) {
                this.device.payInPayOutAbort(confPayInPayOutRejectMoneyWhenDisabling);
            }
            dispenseExecutor.abortDispense(confJobProcessorJoinTimeout);

            this.device.disableDevice();
        }


        @Override
        public void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException {

            // Configuration is read before the adapter is opened, so an unparsable boolean or int
            // value fails open with JPOS_E_NOSERVICE without touching the hardware.
            confJobProcessorJoinTimeout = getOptionalConfigValue(deviceConfiguration, "dispenseAbortWaitTimeout", ABORT_DISPENSE_WAIT_TIMEOUT);
            confInitialCurrencyCode = getOptionalConfigValue(deviceConfiguration, "initialCurrencyCode", "EUR");
            confPayInPayOutRejectMoneyWhenDisabling = getOptionalConfigValue(deviceConfiguration, "payInPayOutRejectMoneyWhenDisabling",
                    true);
            // Only takes effect when the adapter reports real-time data support; otherwise
            // realTimeDataEnabled is forced to false below.
            boolean confInitialRealTimeDataEnabled = getOptionalConfigValue(deviceConfiguration, "initialRealTimeDataEnabled", true);

            /*
             * open with adapter and query initial properties from the cash changer hardware
             */
            this.device.open(logicalName, deviceConfiguration);

            // Capabilities are chained: without capDeposit the PayIn-PayOut, deposit data event,
            // pause and repay capabilities are all false without asking the adapter, and real-time
            // data additionally needs capDepositDataEvent. Example: capDeposit true,
            // capDepositDataEvent false gives capRealTimeData false and realTimeDataEnabled false
            // regardless of configuration.
            try {
                asyncMode = false;
                capDiscrepancy = false;
                capEmptySensor = this.device.getCapEmptySensor();
                capNearEmptySensor = this.device.getCapNearEmptySensor();
                capFullSensor = this.device.getCapFullSensor();
                capNearFullSensor = this.device.getCapNearFullSensor();
                capJamSensor = this.device.getCapJamSensor();
                capDeposit = this.device.getCapDeposit();
                capPayInPayOutSupported = capDeposit ? this.device.getCapPayInPayOut() : false;
                capDepositDataEvent = capDeposit ? this.device.getCapDepositDataEvent() : false;
                capPauseDeposit = capDeposit ? this.device.getCapPauseDeposit() : false;
                capRepayDeposit = capDeposit ? this.device.getCapRepayDeposit() : false;
                capRealTimeData = capDepositDataEvent ? this.device.getCapRealTimeData() : false;
                realTimeDataEnabled = capRealTimeData ? confInitialRealTimeDataEnabled : false;

                // Exits are renumbered from the adapter's current list and the current exit goes
                // back to the first one on every open.
                deviceExits = this.getValidatedDeviceExitMap(this.device.getDispenseTargets());
                currentExit = 1;

                // Both deltas are cleared so deposit amounts and the last dispense delta start
                // empty after open.
                cashChangerAbstraction.device.resetDepositDelta();
                cashChangerAbstraction.device.resetDispenseDelta();

                this.initCashBoxRelatedProperties();

            } catch (JposException je) {
                // On any failure after the adapter opened, it is closed again (a close error is
                // only logged) and the original exception is rethrown; the worker thread is not
                // created in that case.
                try {
                    this.device.close();
                } catch (JposException je2) {
                    getLogger().warn("close() after unsuccessful open() failed due to " + je2.getMessage(), je2);
                }
                throw je;
            }
            
            // The worker thread is started only after a fully successful open, so close and
            // disable expect a non-null executor.
            dispenseExecutor = new DispenseExecutor(getLogger());
            dispenseExecutor.start();
        }


        private void initCashBoxRelatedProperties() throws JposException {
            getLogger().debug("going to query cash boxes...");
            // Replaces the cached cash box list with the adapter's current one, then derives the
            // deposit currency list and a new CurrencyCodeList from it, so the selected currency
            // is reset to the configured or first supported code on every call.
            cashBoxes.update(this.device.getCashBoxList()); // update cashBoxes list

            List<String> currencyCodes = cashBoxes.getAcceptorCurrencyCodes();
            // Example: accepting boxes holding CHF and EUR denominations give "CHF,EUR"; a device
            // without deposit capability keeps an empty list.
            depositCodeList = capDeposit ? Utils.toSortedCommaSeparatedList(currencyCodes) : "";

            currencyCodeList = new CurrencyCodeList(cashBoxes, confInitialCurrencyCode); // depends on CashBoxes...

            getLogger().debug("query cash boxes returns.");
            
        }


        private Map<Integer, IDispenseTarget> getValidatedDeviceExitMap(List<IDispenseTarget> list) {

            // Non-null targets are numbered from 1 in list order with no gaps for skipped nulls;
            // example [A, null, B] gives {1=A, 2=B}. A null or all-null list yields a single
            // external placeholder named UNKNOWN under exit 1.
            Map<Integer, IDispenseTarget> ret = new HashMap<Integer, IDispenseTarget>();
            Integer i = 1;
            if (list != null) {
                for (IDispenseTarget t : list) {
                    if (t != null) {
                        ret.put(i++, t);
                    }
                }
            }
            if (ret.size() == 0) {
                getLogger().error("device adapter returned invalid DeviceExits");
                ret.put(i++, new IDispenseTarget() {

                    @Override
                    public String name() {
                        return "UNKNOWN";
                    }


                    @Override
                    public boolean isExternal() {
                        return true;
                    }
                });
            }
            return ret;
        }


        @Override
        public void close() throws JposException {

            // The worker thread is told to finish and joined for at most
            // confJobProcessorJoinTimeout ms before the adapter is closed.
            dispenseExecutor.stop(confJobProcessorJoinTimeout);

            this.device.close();
        }


        @Override
        public void claim(int timeout) throws JposException {
            // Claim, release and the three health checks pass straight through to the adapter
            // without extra state.
            this.device.claimDevice(timeout);
        }


        @Override
        public void release() throws JposException {
            this.device.releaseDevice();
        }


        @Override
        public String checkHealthInternal() throws JposException {
            return this.device.checkHealthInternal();
        }


        @Override
        public String checkHealthExternal() throws JposException {
            return this.device.checkHealthExternal();
        }


        @Override
        public String checkHealthInteractive() throws JposException {
            return this.device.checkHealthInteractive();
        }


        @Override
        public List<DirectIOCommandDescriptor> directIO999() {

            // Lists every DIOCMD first, then appends the adapter's own descriptors; a null adapter
            // list is ignored and any Throwable from the adapter is logged, so the service's own
            // commands are still returned.
            List<DirectIOCommandDescriptor> supportedDirectIOCommands = new ArrayList<DirectIOCommandDescriptor>();

            for (DIOCMD cmd : DIOCMD.values()) {
                if (cmd.isPublic) {
                    supportedDirectIOCommands.add(new DirectIOCommandDescriptor(cmd.cmd, cmd.description, cmd.data, cmd.requiredObject));
                }
            }

            try {
                List<DirectIOCommandDescriptor> supportedAdapterDirectIOCommands = new ArrayList<>();
                supportedAdapterDirectIOCommands = this.device.directIO999();
                if (supportedAdapterDirectIOCommands != null)
                    supportedDirectIOCommands.addAll(supportedAdapterDirectIOCommands);
            } catch (Throwable t) {
               getLogger().warn("query supported device-adapter directIO's failed", t);
            }
            return supportedDirectIOCommands;
        }


        @Override
        public void directIO(int command, int[] data, Object obj) throws JposException {

            // Commands whose number matches a DIOCMD are handled here and return; any other number
            // falls through to the adapter, so the adapter cannot take over these command numbers.
            for (DIOCMD diocmd : DIOCMD.values()) {

                if (command == diocmd.cmd) {
                    switch (diocmd) {
                        case QUERY_LAST_DISPENSE_DELTA:
                            /*
                             * Several cash boxes may hold the same denomination, so the counts
                             * are summed up per currencycode:denomination key.
                             */
                            Map<IDenomination, Integer> dispenseDelta = cashChangerAbstraction.device.getDispenseDelta();
                            // Entries are summed per currency:value key separately for coins and
                            // bills; keys are strings, so sorting is lexical. Example: two boxes
                            // giving EUR coin 20 counts 2 and 1 plus EUR coin 100 count 1 yield
                            // "EUR:100:1,EUR:20:3".
                            Map<String, Integer> tmpCoins = new HashMap<>();
                            Map<String, Integer> tmpNotes = new HashMap<>();

                            if (dispenseDelta != null) {
                                // gehe ueber alle dispensedDeltas
                                for (Map.Entry<IDenomination, Integer> entry : dispenseDelta.entrySet()) {
                                    IDenomination denom = entry.getKey();
                                    Integer count = entry.getValue();
                                    
                                    // Entries with a null denomination, null currency, null count
                                    // or a count of zero or less are skipped; denominations that
                                    // are neither COIN nor BILL fall into neither map.
                                    if (denom != null && denom.getCurrencyCode() != null && (count != null && count > 0) ) {
                                        String key = denom.getCurrencyCode() + ":" + denom.getValue();
                                        int newCount = count;

                                        if (denom.getType() == IDenomination.Type.COIN) {
                                            if (tmpCoins.containsKey(key)) {
                                                newCount += tmpCoins.get(key);
                                            }
                                            tmpCoins.put(key, newCount);
                                        } else if (denom.getType() == IDenomination.Type.BILL) {
                                            if (tmpNotes.containsKey(key)) {
                                                newCount += tmpNotes.get(key);
                                            }
                                            tmpNotes.put(key, newCount);
                                        }
                                    }
                                }
                            }

                            // Coins come first; the semicolon and bill part are added only when
                            // there are bills, so a coin-only result has no semicolon.
                            StringBuilder sb = new StringBuilder();
                            sb.append(Utils.toSortedCommaSeparatedList(tmpCoins, ":"));
                            if (tmpNotes.size() > 0) {
                                sb.append(";");
                                sb.append(Utils.toSortedCommaSeparatedList(tmpNotes, ":"));
                            }

                            // and return the list
                            try {
                                ((String[]) obj)[0] = sb.toString();
                            } catch (Exception e) {
                                // Any failure writing the result, such as a null object, a
                                // non-String[] object or an empty array, is reported as
                                // JPOS_E_FAILURE.
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }

                            break;


                        case QUERY_CASHBOX_NAMES:
                            // Names are sorted and comma joined; the open, claimed and enabled
                            // checks happen inside getAllCashBoxNames.
                            List<String> cashBoxNames = getAllCashBoxNames();
                            String names = Utils.toSortedCommaSeparatedList(cashBoxNames);
                            try {
                                ((String[]) obj)[0] = names;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }
                            break;
                            
                        case QUERY_CASHBOX_TYPE:
                            // Element 0 carries the cash box name in and receives the type name
                            // Recycler, Acceptor, Dispenser or Unknown on the way out.
                            String cashBoxName = "";
                            try {
                                cashBoxName = ((String[]) obj)[0];
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO failed due to invalid Object parameter (requiring String[1])");
                            }

                            String type = getCashBoxType(cashBoxName);
                            try {
                                ((String[]) obj)[0] = type;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }

                            break;

                        case QUERY_CASHBOX_COUNTER:
                            // The counter text covers only the currently selected currency, read
                            // directly from currencyCodeList.
                            String cashBoxName2 = "";
                            try {
                                cashBoxName2 = ((String[]) obj)[0];
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO failed due to invalid Object parameter (requiring String[1])");
                            }

                            String counter = getCashBoxContents(cashBoxName2, currencyCodeList.selectedCurrencyCode);
                            try {
                                ((String[]) obj)[0] = counter;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }
                            break;

                        case SET_CASHBOX_COUNTER:
                            // Split at the first colon, so "box1:a:b" gives the name box1 and the
                            // counter a:b; without any colon substring throws, which is reported
                            // as JPOS_E_FAILURE.
                            String cashBoxName3 = "";
                            String counter2 = "";
                            try {
                                String tmp = (String)obj; // gen <name>:<counter>
                                cashBoxName3 = tmp.substring(0, tmp.indexOf(":"));
                                counter2 = tmp.substring(tmp.indexOf(":")+1);
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO failed due to invalid Object parameter (requiring String of format <cashboxName>:<counter>)");
                            }

                            setCashBoxCounter(cashBoxName3, counter2);
                            break;
                            
                        case QUERY_CASHBOX_THRESHOLDS:
                            // The name is matched case-insensitively in
                            // CashBoxList.getCashBoxThresholds, unlike the other cash box lookups,
                            // which compare exactly.
                            String cashBoxName4 = "";
                            try {
                                cashBoxName4 = ((String[]) obj)[0];
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO failed due to invalid Object parameter (requiring String[1])");
                            }

                            String thresholds4 = getCashBoxThresholds(cashBoxName4);
                            try {
                                ((String[]) obj)[0] = thresholds4;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }
                            break;

                        case SET_CASHBOX_THRESHOLDS:
                            // Same first-colon split as SET_CASHBOX_COUNTER; the name is then
                            // checked against the cached names with exact case in
                            // setCashBoxThresholds.
                            String cashBoxName5 = "";
                            String thresholds5 = "";
                            try {
                                String tmp = (String)obj; // gen <name>:<thresholds>
                                cashBoxName5 = tmp.substring(0, tmp.indexOf(":"));
                                thresholds5 = tmp.substring(tmp.indexOf(":")+1);
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO failed due to invalid Object parameter (requiring String of format <cashboxName>:<thresholds>)");
                            }

                            setCashBoxThresholds(cashBoxName5, thresholds5);
                            break;

                        case QUERY_DISPENSER_CASHCOUNTS:
                            // Returns positive dispensable counts of the selected currency summed
                            // across cash boxes, in the coins;bills form.
                            String cashCounts = readDispenserCashCounts();
                            try {
                                ((String[]) obj)[0] = cashCounts;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "return directIO result failed due to invalid Object parameter (requiring String[1])");
                            }

                            break;

                        case EMPTY_CASHBOXES:
                            // A non-String argument fails the cast and is reported as
                            // JPOS_E_FAILURE; null passes here and is rejected by emptyCashBoxes
                            // because no names result.
                            String cashBoxesToEmpty = null;
                            try {
                                cashBoxesToEmpty = (String)obj;
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "parse directIO Object parameter failed (requiring String)");
                            }
                            emptyCashBoxes(cashBoxesToEmpty);
                            break;

                        case QUERY_PAY_IN_PAY_OUT_SUPPORTED:
                            // Reports the capability value that open derived, which is false
                            // whenever capDeposit is false.
                            try {
                                ((Boolean[]) obj)[0] = new Boolean(capPayInPayOutSupported);
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE,
                                        "return directIO result failed due to invalid Object parameter (requiring Boolean[1])");
                            }
                            break;
                            
                        case PAY_IN_PAY_OUT:
                            // The argument must be an Integer; null or another type is reported as
                            // JPOS_E_FAILURE before any state is changed.
                            int amount = 0;
                            try {
                                amount = ((Integer)obj).intValue();
                            } catch (Exception e) {
                                throw new JposException(JposConst.JPOS_E_FAILURE, "parse directIO Object parameter failed (requiring Integer)");
                            }
                            asynchronousPayInPayOut(amount);
                            break;

                        case PAY_IN_PAY_OUT_ABORT:
                            // A null argument means rejecting the inserted money; otherwise the
                            // object's toString must equal RejectMoney=true or RejectMoney=false
                            // ignoring case.
                            boolean rejectMoneyIncl = true;
                            if (obj != null) {
                                if (obj.toString().equalsIgnoreCase("RejectMoney=false")) {
                                    rejectMoneyIncl = false;
                                } else if (!obj.toString().equalsIgnoreCase("RejectMoney=true")) {
                                    throw new JposException(JposConst.JPOS_E_FAILURE,
                                            "parse directIO Object parameter failed (requiring String, valid values are [RejectMoney=true|RejectMoney=false])");
                                }
                            }
                            payInPayOutAbort(rejectMoneyIncl);
                            break ;
                            
                        default:
                            // Each DIOCMD constant has a case above, so this branch is reached
                            // only if a constant is added without its handling.
                            throw new JposException(JposConst.JPOS_E_FAILURE, "InternalError: missing switch-case for directIO command " + diocmd);
                    }
                    // A matched command ends here so it is never passed on to the adapter as well.
                    return;
                }
            }
            /*
             * delegate to the device adapter
             */
            this.device.directIO(command, data, obj);
        }


        /**
         * The DirectIO, ErrorEvent and DataEvent hooks need no service-side preparation or
         * cleanup, so they are left empty.
         */
        @Override
        public void preEventDelivery(DirectIOEvent e, Object additionalData) {
            // do nothing
        }


        @Override
        public void postEventDelivery(DirectIOEvent e, Object additionalData) {
            // do nothing
        }


        @Override
        public void preEventDelivery(StatusUpdateEvent e, Object additionalData) {

            // For asynchronous result events the worker and PayIn-PayOut threads attach an int[2]
            // of error code and extended code; copying it into the async result fields before
            // delivery lets the listener read values that match the event. Other statuses are
            // ignored, and malformed data is logged with the previous values kept.
            if (e.getStatus() == CashChangerConst.CHAN_STATUS_ASYNC) {

                try {
                    int[] result = (int[]) additionalData;
                    asyncResultCode = result[0];
                    asyncResultCodeExtended = result[1];
                } catch (Exception ex) {
                    getLogger().warn("cannot set async result properties: " + ex.getMessage());
                }
            }
        }


        @Override
        public void postEventDelivery(StatusUpdateEvent e, Object additionalData) {
            // do nothing
        }


        @Override
        public void preEventDelivery(ErrorEvent e, Object additionalData) {
            // do nothing
        }


        @Override
        public void postEventDelivery(ErrorEvent e, Object additionalData) {
            // do nothing
        }


        /*
         * IInputDevice implementation
         */

        @Override
        public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
            // nothing to do
        }


        @Override
        public void clearInput() throws JposException {
            // nothing to do
        }


        @Override
        public void clearInputProperties() throws JposException {
            // nothing to do
        }


        @Override
        public void preEventDelivery(DataEvent e, Object additionalData) {
            // nothing to do
        }


        @Override
        public void postEventDelivery(DataEvent e, Object additionalData) {
            // nothing to do
        }


        @Override
        public boolean isBusy() {
            // Busy is reported exactly while the shared dispense/deposit state says an
            // asynchronous operation is running.
            return dispenseDepositState.isAsyncOperationInProgress();
        }

    } // class CashChangerAbstraction


    public void adjustCashCounts(String cashCounts) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        Utils.toDenominationCounterMap(cashCounts, currencyCodeList.getSelectedCurrencyCode());

        dispenseDepositState.onAdjustCashCountsCalled();

        throw new JposException(JposConst.JPOS_E_ILLEGAL, "NOT YET SUPPORTED");
    }


    /**
     * inner class
     */
    private static final class CurrencyCodeList {

        /**
         * Codes are kept in first-found order for choosing a fallback, while the string form is
         * sorted once for getCurrencyCodeList.
         */
        private final List<String> supportedCurrencyCodes = new ArrayList<>();
        private final String supportedCurrencyCodeList;
        private String selectedCurrencyCode = null;


        /**
         * Selection order: the configured code if the cash boxes support it, else the first code
         * found, else an empty selection. Example: boxes listing CHF before EUR and a configured
         * USD select CHF.
         */
        private CurrencyCodeList(CashBoxList cashBoxes, String initialCurrencyCode) throws JposException {
            if (cashBoxes == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "InternalError: CashBox enumeration must not be null");
            }

            supportedCurrencyCodes.addAll(cashBoxes.getAllSupportedCurrencyCodes());
            supportedCurrencyCodeList = Utils.toSortedCommaSeparatedList(supportedCurrencyCodes);

            // initalize selectedCurrencyCode
            if (initialCurrencyCode != null && supportedCurrencyCodes.contains(initialCurrencyCode)) {
                // initial code comes from the configuration
                selectedCurrencyCode = initialCurrencyCode;
            } else if (supportedCurrencyCodes.size() > 0) {
                // initial currency is first of list
                selectedCurrencyCode = supportedCurrencyCodes.get(0);
            } else {
                // system is not configured properly
                selectedCurrencyCode = "";
            }
        }


        @Override
        public String toString() {
            // Returns the sorted list computed when the object was built; it does not change when
            // another currency is selected.
            return supportedCurrencyCodeList;
        }


        public String getSelectedCurrencyCode() {
            return selectedCurrencyCode;
        }


        /**
         * Accepts only a code from the supported list, compared with exact case; null or an
         * unknown code fails with JPOS_E_ILLEGAL and keeps the old selection.
         */
        public void setSelectedCurrencyCode(String currencyCode) throws JposException {
            if (currencyCode != null && supportedCurrencyCodes.contains(currencyCode)) {
                selectedCurrencyCode = currencyCode;
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported or invalid parameter currencyCode = " + currencyCode);
            }
        }

    } // class CurrencyCodeList


    /** inner class */
    private final class DispenseJobDescriptor {

        /**
         * One descriptor type for three kinds of job: isDispenseAmount marks an amount, isEmpty
         * marks emptying named boxes, and both false mean a map of denomination counts.
         */
        private final boolean isAsynchronous;
        private final boolean isDispenseAmount;
        private final boolean isEmpty;
        private final int amount;
        private final String currencyCode;
        private final IDispenseTarget exit;
        /**
         * The counter entries and box names are copied into the job, so later changes to the
         * caller's map or list do not reach a queued job.
         */
        private final Map<IDenomination, Integer> counter = new HashMap<IDenomination, Integer>();
        private final List<String> cashBoxesToEmpty = new ArrayList<>();


        /**
         * Used by dispenseCash; the counter map must not be null since its entries are copied at
         * once.
         */
        private DispenseJobDescriptor(boolean isAsynchronous, java.util.Map<IDenomination, Integer> counter, IDispenseTarget exit) {
            this.isAsynchronous = isAsynchronous;
            this.isDispenseAmount = false;
            this.isEmpty = false;
            this.exit = exit;
            this.amount = 0;
            this.currencyCode = null;
            this.counter.putAll(counter);
        }


        /**
         * Used by dispenseChange; the currency is fixed at creation time, so a later currency
         * change does not affect this job.
         */
        private DispenseJobDescriptor(boolean isAsynchronous, int amount, IDispenseTarget exit, String currencyCode) {
            this.isAsynchronous = isAsynchronous;
            this.isDispenseAmount = true;
            this.isEmpty = false;
            this.exit = exit;
            this.amount = amount;
            this.currencyCode = currencyCode;
        }


        /**
         * Used by emptyCashBoxes; the names are already validated as known dispensers by the
         * caller.
         */
        public DispenseJobDescriptor(boolean isAsynchronous, List<String> cashBoxNames, IDispenseTarget exit) {
            this.isAsynchronous = isAsynchronous;
            this.isDispenseAmount = false;
            this.isEmpty = true;
            this.exit = exit;
            this.amount = 0;
            this.currencyCode = null;
            this.cashBoxesToEmpty.addAll(cashBoxNames);
        }

    }


    /**
     * inner class
     */
    private class DispenseExecutor extends Thread {

        /**
         * Read without a lock by run, hence volatile; once set the loop ends after its current
         * turn.
         */
        private volatile boolean shouldFinish = false;
        private final WNLogger log;
        /**
         * Single slot for the pending asynchronous job, guarded by syncWaitForDispenseDone and
         * cleared when the job ends.
         */
        private DispenseJobDescriptor asyncJob = null;
        /**
         * Lock and wait/notify monitor shared by scheduling, the worker loop, synchronous
         * completion and abortDispense.
         */
        private final Object syncWaitForDispenseDone = new Object();


        public DispenseExecutor(WNLogger logger) {
            this.log = logger;
        }


        /**
         * if asynchronous, hands the job over to the executor thread and returns immediately,
         * else executes the invocation in the current thread.
         */
        public void dispense(DispenseJobDescriptor job) throws JposException {

            // The state is told under the lock before anything runs, so if
            // onStartDispenseRequested throws, the job is neither scheduled nor run; an
            // asynchronous job is placed in the slot and the worker is woken.
            synchronized (syncWaitForDispenseDone) {

                dispenseDepositState.onStartDispenseRequested(job.isAsynchronous);

                if (job.isAsynchronous) {
                    /*
                     * schedule asyncJob asyncronously and return
                     */
                    asyncJob = job;
                    syncWaitForDispenseDone.notifyAll();
                }
            }

            /*
             * do synchronous invocation
             */
            if (!job.isAsynchronous) {
                // A synchronous job runs in the caller's thread outside the lock so abortDispense
                // can take the lock meanwhile; the finally block reports completion and wakes
                // waiters even when the adapter throws, and the exception reaches the caller
                // directly without an asynchronous event.
                try {
                    if (job.isDispenseAmount) {
                        cashChangerAbstraction.device.dispenseAmount(job.currencyCode, job.amount, job.exit);
                    }  else if (job.isEmpty) {
                        cashChangerAbstraction.device.emptyCashBoxes(job.cashBoxesToEmpty, job.exit);
                    } else {
                        cashChangerAbstraction.device.dispenseCash(job.counter, job.exit);
                    }
                } finally {
                    synchronized (syncWaitForDispenseDone) {
                        dispenseDepositState.onDispenseDone();
                        syncWaitForDispenseDone.notifyAll();
                    }
                }
            }
        }


        /**
         * Asks the device adapter to abort processing and waits up to <code>joinTimeout</code> ms for a running
         * dispense to finish.
         */
        public void abortDispense(int joinTimeout) {

            // Asks the adapter to abort first; any exception from it is logged and ignored so the
            // wait below still happens.
            log.warn("DispenseExecutor.abortDispense() requested...");

            try {
                cashChangerAbstraction.device.abortProcessing();
            } catch (Exception e) {
                log.error(
                        "DispenseExecutor.abortDispense() caught and ignored the following unexpected exception thrown by deviceAdapter.abortProcessing()",
                        e);
            }

            synchronized (syncWaitForDispenseDone) {
                // Waits in slices until no dispense is in progress or the budget ends. Example:
                // joinTimeout 5000, woken after 1200 ms with a dispense still running, the next
                // wait is 3800 ms; if the clock shows the stop time passed or jumped back, the
                // loop stops.
                long remainingTimeout = joinTimeout;
                long stopTime = System.currentTimeMillis() + remainingTimeout;
                while (dispenseDepositState.isDispenseInProgress() && remainingTimeout > 0) {
                    try {
                        log.debug("DispenseExecutor.abortDispense() waits for abortion, remainingTimeout=" + remainingTimeout);
                        this.syncWaitForDispenseDone.wait(remainingTimeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    if (!dispenseDepositState.isDispenseInProgress()) {
                        break;
                    }

                    final long newRemainingTimeout = stopTime - System.currentTimeMillis(); // recalculate wait timeout
                    if (newRemainingTimeout < 0 || newRemainingTimeout > remainingTimeout) {
                        // if abort timeout has fully elapsed or the system clock was adjusted, simply break loop
                        break;
                    }

                    remainingTimeout = newRemainingTimeout;
                    continue;
                }
            }

            log.debug("DispenseExecutor.abortDispense() returns, abortSuccessful=" + !dispenseDepositState.isDispenseInProgress());
        }


        /**
         * Sets the finish flag, wakes the worker from its wait so it need not sit out its 10
         * second timeout, then joins it for at most joinTimeout ms.
         */
        public void stop(int joinTimeout) {
            log.debug("DispenseExecutor.stop() requested...");

            shouldFinish = true;

            synchronized (this.syncWaitForDispenseDone) {
                this.syncWaitForDispenseDone.notifyAll();
            }

            synchronized (this) {
                try {
                    this.join(joinTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }


        @Override
        public void run() {

            // Each turn waits at most 10 seconds for a job, then re-checks shouldFinish; the job
            // itself runs outside the lock so new requests and aborts can take the lock meanwhile.
            while (!shouldFinish) {

                synchronized (syncWaitForDispenseDone) {
                    if (asyncJob == null) {
                        try {
                            syncWaitForDispenseDone.wait(10_000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    if (asyncJob == null) {
                        continue;
                    }
                }

                /*
                 * run async job
                 */
                try {

                    /*
                     * perform dispense, dispenseCash or empty cash boxes
                     */
                    try {
                        // Chooses the adapter operation from the job flags exactly as the
                        // synchronous path in dispense does.
                        if (asyncJob.isDispenseAmount) {
                            cashChangerAbstraction.device.dispenseAmount(asyncJob.currencyCode,
                                    asyncJob.amount,
                                    asyncJob.exit);
                        } else if (asyncJob.isEmpty) {
                            cashChangerAbstraction.device.emptyCashBoxes(asyncJob.cashBoxesToEmpty, asyncJob.exit);
                        } else {
                            cashChangerAbstraction.device.dispenseCash(asyncJob.counter, asyncJob.exit);
                        }

                        log.debug("AsynchronousDispenseExecutor: asynchronous operation returns successfully");
                        // Success is reported as {0, 0}, a JposException as its error and extended
                        // codes, and any other Throwable as JPOS_E_FAILURE with 0;
                        // preEventDelivery copies these pairs into the async result fields.
                        addStatusUpdateEventToQueue(CashChangerConst.CHAN_STATUS_ASYNC, new int[] {0, 0});
                    } catch (JposException je) {
                        log.info("AsynchronousDispenseExecutor: asynchronous operation failed: "+je.getMessage(), je);
                        addStatusUpdateEventToQueue(CashChangerConst.CHAN_STATUS_ASYNC, new int[] {je.getErrorCode(), je.getErrorCodeExtended()});
                    } catch (Throwable t) {
                        log.fatal("AsynchronousDispenseExecutor: asynchronous operation failed with unexpected exception: "+t.getMessage(), t);
                        addStatusUpdateEventToQueue(CashChangerConst.CHAN_STATUS_ASYNC, new int[] {JposConst.JPOS_E_FAILURE, 0});
                    }

                } finally {
                    // Completion is reported under the lock, the slot is cleared for the next job,
                    // and any thread in abortDispense is woken.
                    synchronized (syncWaitForDispenseDone) {
                        log.debug("DispenseExecutor.dispense() has done");
                        dispenseDepositState.onDispenseDone();
                        asyncJob = null;
                        syncWaitForDispenseDone.notifyAll();
                    }
                }
            }

        } // run()

    } // DispenseExecutor


    /**
     * Requires open, claimed and enabled; an unknown or null name fails with JPOS_E_ILLEGAL from
     * CashBoxList.
     */
    public String getCashBoxThresholds(String name) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return cashBoxes.getCashBoxThresholds(name);
    }


    /**
     * Returns total:<amount>;<coins>[;<bills>] for the named box in the given currency, as built
     * by CashBoxList.getCashBoxContents.
     */
    public String getCashBoxContents(String cashBoxName, String currencyCode) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return cashBoxes.getCashBoxContents(cashBoxName, currencyCode);
    }

    
    /**
     * Returns the enum constant's name; Recycler wins when a box both accepts and dispenses.
     */
    private String getCashBoxType(String cashBoxName) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return cashBoxes.getCashBoxType(cashBoxName).name();
    }

    
    /**
     * The name must match a cached cash box name exactly; the counter text goes to the adapter
     * unparsed, and the cached cash boxes stay unchanged until the next enable refreshes them.
     */
    private void setCashBoxCounter(String cashBoxName, String counter) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (cashBoxName == null || !cashBoxes.getCashBoxNames().contains(cashBoxName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cash box name = " + cashBoxName);
        }

        if (counter == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid counter");
        }

        cashChangerAbstraction.device.setCashBoxCounter(cashBoxName, counter);
    }

    
    /**
     * Same name and null checks as setCashBoxCounter; the cached thresholds also change only after
     * the next refresh of the cash boxes.
     */
    private void setCashBoxThresholds(String cashBoxName, String thresholds) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (cashBoxName == null || !cashBoxes.getCashBoxNames().contains(cashBoxName)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cash box name = " + cashBoxName);
        }

        if (thresholds == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid thresholds");
        }

        cashChangerAbstraction.device.setCashBoxThresholds(cashBoxName, thresholds);
    }
    
    
    /**
     * Returns the cached names in cash box order; the directIO handler sorts them.
     */
    private List<String> getAllCashBoxNames() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return cashBoxes.getCashBoxNames();
    }


    /** @see jpos.services.CashChangerService113#getCapJamSensor() */
    public boolean getCapJamSensor() throws JposException {
        // Capability getters require only an open service, since open already fetched all
        // capabilities from the adapter.
        checkIsOpen();

        return capJamSensor;
    }


    /** @see jpos.services.CashChangerService113#getCapRealTimeData() */
    public boolean getCapRealTimeData() throws JposException {
        checkIsOpen();

        return capRealTimeData;
    }


    /** @see jpos.services.CashChangerService113#getCurrentService() */
    public int getCurrentService() throws JposException {
        checkIsOpen();
        // The service hosts no sub-services, so index and count are reported as zero.
        return 0; // this service does not utilize other JavaPOS services
    }


    /** @see jpos.services.CashChangerService113#getRealTimeDataEnabled() */
    public boolean getRealTimeDataEnabled() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return realTimeDataEnabled;
    }


    /** @see jpos.services.CashChangerService113#getServiceCount() */
    public int getServiceCount() throws JposException {
        checkIsOpen();
        return 0; // this does not host other JavaPOS services
    }


    /** @see jpos.services.CashChangerService113#getServiceIndex() */
    public int getServiceIndex() throws JposException {
        checkIsOpen();
        return 0; // this does not host other JavaPOS services
    }


    /** @see jpos.services.CashChangerService113#setCurrentService(int) */
    public void setCurrentService(int currentService) throws JposException {
        checkIsOpen();
        // Zero is the only valid index because no sub-services exist.
        if (currentService != 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid service index (this service does not utilize other services)");
        }
    }


    /** @see jpos.services.CashChangerService113#setRealTimeDataEnabled(boolean) */
    public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        // Enabling needs capRealTimeData, while disabling is always accepted; the value takes
        // effect on the next beginDeposit or PayIn-PayOut start.
        if (!capRealTimeData && realTimeDataEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "setRealTimeDataEnabled(true) is not supported by this service");
        }
        this.realTimeDataEnabled = realTimeDataEnabled;
    }


    /**
     * Starts a PayIn-PayOut operation of the device adapter in a separate thread; the result is delivered
     * as asynchronous result status update event.
     */
    private void asynchronousPayInPayOut(final int amountToDeposit) throws JposException {
        // The deposit and dispense deltas are cleared before the capability and amount checks, so
        // even a rejected call leaves the deltas empty.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        /* clear dispense & deposit delta values when appliciable */
        cashChangerAbstraction.device.resetDepositDelta();
        cashChangerAbstraction.device.resetDispenseDelta();


        if (!capPayInPayOutSupported) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "PayIn-PayOut operation not supported by device adapter");
        }
        if (amountToDeposit <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid depositAmount specified");
        }

        // The exit is captured now, while the selected currency and realTimeDataEnabled are read
        // only when the new thread calls the adapter.
        final IDispenseTarget dispenseTarget = deviceExits.get(currentExit);

        // The state is told before the thread starts, so isBusy and the in-progress checks see the
        // operation at once.
        dispenseDepositState.onPayInPayOutCalled();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // The result pair starts as {0, 0} and is replaced by the exception's codes or
                // JPOS_E_FAILURE; the finally block updates the state before queuing the
                // asynchronous event, so the state change precedes the event.
                int asyncResult[] = new int[] {0, 0};
                try {
                    cashChangerAbstraction.device.payInPayOut(amountToDeposit,
                            currencyCodeList.getSelectedCurrencyCode(), dispenseTarget, realTimeDataEnabled);
                } catch (JposException je) {
                    asyncResult[0] = je.getErrorCode();
                    asyncResult[1] = je.getErrorCodeExtended();
                    getLogger().warn("PayInPayOut failed: " + je.getMessage(), je);
                } catch (Throwable t) {
                    asyncResult[0] = JposConst.JPOS_E_FAILURE;
                    asyncResult[1] = 0;
                    getLogger().warn("PayInPayOut failed with unchecked Exception: " + t.getMessage(), t);
                } finally {
                    dispenseDepositState.onPayInPayOutReturns();
                    addStatusUpdateEventToQueue(CashChangerConst.CHAN_STATUS_ASYNC, asyncResult);
                }
            }
        });
        // Each call runs on a new thread separate from the dispense worker; the caller returns
        // immediately.
        t.start();
    }


    private void payInPayOutAbort(boolean rejectMoney) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        // Without PayIn-PayOut support the abort fails with JPOS_E_FAILURE; otherwise the reject
        // flag is passed to the adapter unchanged.
        if (!capPayInPayOutSupported) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "PayIn-PayOut operation not supported by service");
        }
        cashChangerAbstraction.device.payInPayOutAbort(rejectMoney);
    }


    /** @see jpos.services.CashChangerService113#beginDeposit() */
    public void beginDeposit() throws JposException {
        // The deposit delta is cleared before the capability check; the state is told before the
        // adapter call and told again with the outcome, and a failure is rethrown after that.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        cashChangerAbstraction.device.resetDepositDelta();

        if (capDeposit == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "cash acceptance is not supported");
        }

        dispenseDepositState.onBeginDepositCalled();

        try {
            cashChangerAbstraction.device.beginDeposit(realTimeDataEnabled);
            dispenseDepositState.onBeginDepositReturned(true);
        } catch (JposException je) {
            dispenseDepositState.onBeginDepositReturned(false);
            throw je;
        }
    }


    /** @see jpos.services.CashChangerService113#fixDeposit() */
    public void fixDeposit() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        // Passes the fix step to the adapter's stopDeposit after telling the state.
        if (capDeposit == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "cash acceptance is not supported");
        }

        dispenseDepositState.onFixDepositCalled();

        cashChangerAbstraction.device.stopDeposit();
    }


    /** @see jpos.services.CashChangerService113#endDeposit(int) */
    public void endDeposit(int success) throws JposException {
        // Checks run in this order: deposit support, a valid success value, then repay support
        // when REPAY is requested.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (capDeposit == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "cash acceptance is not supported (capDeposit==false)");
        }
        if (success != CashChangerConst.CHAN_DEPOSIT_CHANGE && success != CashChangerConst.CHAN_DEPOSIT_NOCHANGE && success != CashChangerConst.CHAN_DEPOSIT_REPAY) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'success'");
        }
        if (capRepayDeposit == false && success == CashChangerConst.CHAN_DEPOSIT_REPAY) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "repay deposit is not supported by this service (CapRepayDeposit==false)");
        }

        dispenseDepositState.onEndDepositCalled();

        // CHANGE and NOCHANGE both finalize without repaying; only REPAY asks the adapter to
        // return the deposited cash.
        if (success == CashChangerConst.CHAN_DEPOSIT_CHANGE || success == CashChangerConst.CHAN_DEPOSIT_NOCHANGE) {
            cashChangerAbstraction.device.finalizeDeposit(false);
        } else {
            cashChangerAbstraction.device.finalizeDeposit(true);
        }

        // Reached only when finalizeDeposit returned normally; if it throws, only the earlier
        // notification has been made.
        dispenseDepositState.onEndDepositCalled(true);
    }


    /** @see jpos.services.CashChangerService113#getCapDeposit() */
    public boolean getCapDeposit() throws JposException {
        checkIsOpen();
        return capDeposit;
    }


    /** @see jpos.services.CashChangerService113#getCapDepositDataEvent() */
    public boolean getCapDepositDataEvent() throws JposException {
        checkIsOpen();
        return capDepositDataEvent;
    }


    /** @see jpos.services.CashChangerService113#getCapPauseDeposit() */
    public boolean getCapPauseDeposit() throws JposException {
        checkIsOpen();
        return capPauseDeposit;
    }


    /** @see jpos.services.CashChangerService113#getCapRepayDeposit() */
    public boolean getCapRepayDeposit() throws JposException {
        checkIsOpen();
        return capRepayDeposit;
    }


    /**
     * @see jpos.services.CashChangerService113#getDepositAmount()
     */
    public int getDepositAmount() throws JposException {
        // Sums value times count over the adapter's deposit delta for the selected currency.
        // Example: EUR 50×3 and EUR 200×1 give 350; entries in other currencies are skipped and a
        // null map gives 0.
        checkIsOpen();

        if (!capDeposit) {
            return 0;
        }

        int amount = 0;
        String currentCurrencyCode = getCurrencyCode();

        Map<IDenomination, Integer> map = cashChangerAbstraction.device.getDepositDelta();

        if (map != null) {

            for (Map.Entry<IDenomination, Integer> entry : map.entrySet()) {
                if (entry.getKey().getCurrencyCode().equals(currentCurrencyCode)) {
                    amount += entry.getKey().getValue() * entry.getValue();
                }
            }
        }

        return amount;
    }


    /**
     * @see jpos.services.CashChangerService113#getDepositCashList()
     */
    public String getDepositCashList() throws JposException {
        checkIsOpen();

        if (capDeposit) {
            return cashBoxes.getSortedAcceptedDenominationValues(currencyCodeList.getSelectedCurrencyCode());
        } else {
            return "";
        }
    }


    /**
     * @see jpos.services.CashChangerService113#getDepositCodeList()
     */
    public String getDepositCodeList() throws JposException {
        checkIsOpen();

        if (capDeposit) {
            return this.depositCodeList;
        } else {
            return "";
        }
    }


    /**
     * @see jpos.services.CashChangerService113#getDepositCounts()
     */
    public String getDepositCounts() throws JposException {
        // Merges counts per value across denomination variants, coins then bills. Example: coins
        // {50:3}, bills {500:1} give "50:3;500:1"; without bills the result has no semicolon, and
        // denominations of another type are skipped.
        checkIsOpen();

        if (capDeposit) {

            Map<Integer, Integer> coinCounts = new HashMap<>();
            Map<Integer, Integer> billCounts = new HashMap<>();
            String currentCurrencyCode = getCurrencyCode();

            Map<IDenomination, Integer> map = cashChangerAbstraction.device.getDepositDelta();

            if (map != null) {

                for (Map.Entry<IDenomination, Integer> entry : map.entrySet()) {

                    IDenomination denom = entry.getKey();
                    Map<Integer, Integer> denomCounts = null;

                    if (denom.getCurrencyCode().equals(currentCurrencyCode)) {

                        if (denom.getType() == IDenomination.Type.COIN) {
                            denomCounts = coinCounts;
                        } else if (denom.getType() == IDenomination.Type.BILL) {
                            denomCounts = billCounts;
                        } else {
                            continue;
                        }

                        if (denomCounts.containsKey(denom.getValue())) {
                            denomCounts.put(denom.getValue(), entry.getValue() + denomCounts.get(denom.getValue()));
                        } else {
                            denomCounts.put(denom.getValue(), entry.getValue());
                        }
                    }
                }
            }

            // Integer keys sort numerically, so 500 comes after 50 and 200 here.
            return Utils.toSortedCommaSeparatedList(coinCounts, ":") + (billCounts.size() > 0 ? ";" : "")
                    + Utils.toSortedCommaSeparatedList(billCounts, ":");

        } else {
            return "";
        }
    }


    /**
     * @see jpos.services.CashChangerService113#getDepositStatus()
     */
    public int getDepositStatus() throws JposException {
        // Without deposit support the status is CHAN_STATUS_DEPOSIT_NONE; otherwise the state's
        // status is used unless the adapter reports a deposit jam, which overrides it.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        int value = CashChangerConst.CHAN_STATUS_DEPOSIT_NONE;
        if (capDeposit) {
            value = dispenseDepositState.getJposDepositStatus();
            if (cashChangerAbstraction.device.isDepositJam()) {
                value = CashChangerConst.CHAN_STATUS_DEPOSIT_JAM;
            }
        }
        return value;
    }


    /** @see jpos.services.CashChangerService113#pauseDeposit(int) */
    public void pauseDeposit(int control) throws JposException {
        // Checks run in order: deposit support, a valid control value, then pause support.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        if (capDeposit == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "cash acceptance is not supported");
        }
        if (control != CashChangerConst.CHAN_DEPOSIT_PAUSE && control != CashChangerConst.CHAN_DEPOSIT_RESTART) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal control");
        }
        if (capPauseDeposit == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "pause deposit is not supported (capPauseDeposit==false)");
        }

        // 11 pauses, 12 restarts the deposit
        if (control == CashChangerConst.CHAN_DEPOSIT_PAUSE) {
            // Both branches tell the state before and after the adapter call, passing the outcome,
            // and rethrow a failure.
            dispenseDepositState.onDepositPauseCalled();
            try {
                cashChangerAbstraction.device.pauseDeposit();
                dispenseDepositState.onDepositPauseReturns(true);
            } catch (JposException je) {
                dispenseDepositState.onDepositPauseReturns(false);
                throw je;
            }
        } else {
            dispenseDepositState.onDepositResumeCalled();
            try {
                cashChangerAbstraction.device.restartPausedDeposit();
                dispenseDepositState.onDepositResumeReturned(true);
            } catch (JposException je) {
                dispenseDepositState.onDepositResumeReturned(false);
                throw je;
            }
        }
    }



    /**
     * Empties the given comma separated cash boxes, or all dispensers for "ALL".
     */
    private void emptyCashBoxes(String cashBoxesToEmpty) throws JposException {

        // The dispense delta is cleared and the exit captured before the deposit check, so a
        // rejected call still clears the delta.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        cashChangerAbstraction.device.resetDispenseDelta();
        
        IDispenseTarget t = deviceExits.get(currentExit);

        if (dispenseDepositState.isDepositInProgress()) { 
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while cash acceptance is in progress");
        }

        List<String> cashBoxNames = cashBoxes.getCashBoxNames();
        List<String> names = new ArrayList<>();
        if (cashBoxesToEmpty != null) {
            // ALL, trimmed and in any case, selects every cash box with dispensable denominations;
            // other text is split on commas without trimming, so "a, b" looks for a box named " b"
            // and fails with an unknown name.
            if (cashBoxesToEmpty.trim().equalsIgnoreCase("ALL")) {
                for (String name : cashBoxNames) {
                    if (cashBoxes.isDispenser(name)) {
                        names.add(name);
                    }
                }
            } else {
                String[] in = cashBoxesToEmpty.split(",");
                for (String s : in) {
                    names.add(s);
                }
            }
        }

        if (names.size() == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "no cash boxes to empty specified");
        }

        // Every listed name must be known and must have dispensable denominations, or the whole
        // request fails before the job is built.
        for (String name : names) {
            if (!cashBoxNames.contains(name)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown cash box name '" + name + "'");
            }
            if (!cashBoxes.isDispenser(name)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "cannot dispense from cash box '" + name + "'");
            }
        }

        // The job records asyncMode at this moment, which decides whether dispense runs it on the
        // worker thread or in this thread.
        DispenseJobDescriptor job = new DispenseJobDescriptor(asyncMode, names, t);

        // executes job synchronously or asynchronously depending on JavaPOS::asyncMode
        dispenseExecutor.dispense(job);

    }

    /**
     * @see jpos.services.CashChangerService113#dispenseCash(String)
     */
    public void dispenseCash(String cashCounts) throws JposException {

        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        cashChangerAbstraction.device.resetDispenseDelta();

        // The string is parsed into the selected currency before the deposit check, so a malformed
        // string fails with JPOS_E_ILLEGAL even while a deposit runs.
        Map<IDenomination, Integer> map = Utils.toDenominationCounterMap(cashCounts, currencyCodeList.getSelectedCurrencyCode());
        IDispenseTarget t = deviceExits.get(currentExit);

        if (dispenseDepositState.isDepositInProgress()) { 
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while cash acceptance is in progress");
        }

        DispenseJobDescriptor job = new DispenseJobDescriptor(asyncMode, map, t);

        // Validation uses the cached counters of boxes that reach the current exit, before the
        // adapter sees the job.
        cashBoxes.validateDispenseRequest(job);

        // executes job synchronously or asynchronously depending on JavaPOS::asyncMode
        dispenseExecutor.dispense(job);

    }


    /**
     * @see jpos.services.CashChangerService113#dispenseChange(int)
     */
    public void dispenseChange(int amount) throws JposException {

        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        cashChangerAbstraction.device.resetDispenseDelta();

        // Zero or negative amounts are rejected after the dispense delta has been cleared.
        if (amount <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid amount");
        }

        if (dispenseDepositState.isDepositInProgress()) { 
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while cash acceptance is in progress");
        }

        final IDispenseTarget t = deviceExits.get(currentExit);
        DispenseJobDescriptor job = new DispenseJobDescriptor(asyncMode, amount, t, currencyCodeList.getSelectedCurrencyCode());

        // An amount that canDenominate cannot cover from the exit's boxes fails with
        // JPOS_E_EXTENDED and JPOS_ECHAN_OVERDISPENSE.
        cashBoxes.validateDispenseRequest(job);

        dispenseExecutor.dispense(job);

    }


    public static final class Utils {

        private Utils() {
            // no instantiation allowed (utility class)
        }


        /**
         * Creates "key&lt;separator&gt;value" entries, sorted ascending by key and separated by commas.
         */
        public static <T extends Comparable<? super T>> String toSortedCommaSeparatedList(java.util.Map<T, Integer> map, String keyValueSeparator) {

            // Keys are sorted by their natural order and joined as key, separator, count. Example:
            // {200=1, 50=3} with ":" gives "50:3,200:1"; an empty map gives an empty string.
            final List<T> list = new ArrayList<T>();
            list.addAll(map.keySet());
            Collections.sort(list);

            StringBuilder sb = new StringBuilder();
            for (final T key : list) {
                sb.append( (sb.length() > 0 ? "," : "") ).append(key).append(keyValueSeparator).append(map.get(key));
            }
            return sb.toString();
        }


        /**
         * Sorts a copy so the caller's list keeps its order, then joins without spaces; example
         * [200, 50] gives "50,200".
         */
        public static <T extends Comparable<? super T>> String toSortedCommaSeparatedList(List<T> list) {
            List<T> tmpList = new ArrayList<>();
            tmpList.addAll(list);
            Collections.sort(tmpList);
            return toCommaSeparatedList(tmpList);
        }


        /**
         * A comma is added before each element except the first, so the result has no leading or
         * trailing comma.
         */
        private static String toCommaSeparatedList(List<?> list) {
            StringBuilder sb = new StringBuilder();
            for (Object i : list) {
                sb.append( (sb.length() > 0 ? "," : "") ).append(i);
            }
            return sb.toString();
        }


        /**
         * Parses coins;bills, each part holding value:count pairs separated by commas, all in the
         * given currency. Example: "50:2,100:1;500:3" gives coins 50×2 and 100×1 and bill 500×3. A
         * value repeated within a part adds to the count already stored for an equal key.
         */
        private static Map<IDenomination, Integer> toDenominationCounterMap(String s, String currencyCode) throws JposException {

            Map<IDenomination, Integer> ret = new HashMap<>();
            if (s == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "cashCounts string must not be null");
            }

            // Everything before the first semicolon is coins and everything after it is bills; a
            // second semicolon ends up inside the bill tokens and fails to parse.
            String coins = (s.indexOf(";") >= 0 ? s.substring(0, s.indexOf(";")) : s);
            String bills = (s.indexOf(";") >= 0 ? s.substring(s.indexOf(";") + 1) : "");

            if (coins.length() > 0) {
                for (String token : coins.split(",")) {
                    if (token.indexOf(":") < 0) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashCounts string \"" + s + "\"");
                    }
                    String value = token.substring(0, token.indexOf(":")).trim();
                    String count = token.substring(token.indexOf(":") + 1).trim();
                    try {
                        Denomination denom = new Denomination(IDenomination.Type.COIN, currencyCode, Integer.parseInt(value));
                        int parsedCount = Integer.parseInt(count);
                        if (ret.containsKey(denom)) {
                            parsedCount += ret.get(denom);
                        }
                        ret.put(denom, parsedCount);
                    } catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashCounts string \"" + s + "\"");
                    }
                }
            }

            if (bills.length() > 0) {
                for (String token : bills.split(",")) {
                    if (token.indexOf(":") < 0) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashCounts string \"" + s + "\"");
                    }
                    String value = token.substring(0, token.indexOf(":")).trim();
                    String count = token.substring(token.indexOf(":") + 1).trim();
                    try {
                        Denomination denom = new Denomination(IDenomination.Type.BILL, currencyCode, Integer.parseInt(value));
                        int parsedCount = Integer.parseInt(count);
                        if (ret.containsKey(denom)) {
                            parsedCount += ret.get(denom);
                        }
                        ret.put(denom, parsedCount);
                    } catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashCounts string \"" + s + "\"");
                    }
                }
            }

            // An input with no pairs at all, such as a lone semicolon, fails like a malformed
            // token; every error quotes the whole input string.
            if (ret.size() == 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashCounts string \"" + s + "\"");
            }

            return ret;
        }
    }


    /** @see jpos.services.CashChangerService113#getAsyncResultCode() */
    public int getAsyncResultCode() throws JposException {
        // Both async result getters return the values copied from the latest delivered
        // asynchronous StatusUpdateEvent.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return asyncResultCode;
    }


    /** @see jpos.services.CashChangerService113#getAsyncResultCodeExtended() */
    public int getAsyncResultCodeExtended() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return asyncResultCodeExtended;
    }


    /** @see jpos.services.CashChangerService113#getCapDiscrepancy() */
    public boolean getCapDiscrepancy() throws JposException {
        checkIsOpen();
        return capDiscrepancy;
    }


    /** @see jpos.services.CashChangerService113#getCapEmptySensor() */
    public boolean getCapEmptySensor() throws JposException {
        checkIsOpen();
        return capEmptySensor;
    }


    /** @see jpos.services.CashChangerService113#getCapFullSensor() */
    public boolean getCapFullSensor() throws JposException {
        checkIsOpen();
        return capFullSensor;
    }


    /** @see jpos.services.CashChangerService113#getCapNearEmptySensor() */
    public boolean getCapNearEmptySensor() throws JposException {
        checkIsOpen();
        return capNearEmptySensor;
    }


    /** @see jpos.services.CashChangerService113#getCapNearFullSensor() */
    public boolean getCapNearFullSensor() throws JposException {
        checkIsOpen();
        return capNearFullSensor;
    }


    /**
     * @see jpos.services.CashChangerService113#getCurrencyCashList()
     */
    public String getCurrencyCashList() throws JposException {
        checkIsOpen();
        // Lists all dispensable values of all cash boxes regardless of currency or exit, coins
        // then bills.
        return cashBoxes.getSortedDispenserDenominationValues();
    }


    /** @see jpos.services.CashChangerService113#getCurrencyCode() */
    public String getCurrencyCode() throws JposException {
        checkIsOpen();
        // Returns an empty string until open has built the currency list.
        return (currencyCodeList == null ? "" : currencyCodeList.getSelectedCurrencyCode());
    }


    /** @see jpos.services.CashChangerService113#getCurrencyCodeList() */
    public String getCurrencyCodeList() throws JposException {
        checkIsOpen();
        return (currencyCodeList == null ? "" : currencyCodeList.toString());
    }


    /** @see jpos.services.CashChangerService113#getCurrentExit() */
    public int getCurrentExit() throws JposException {
        checkIsOpen();
        return currentExit;
    }


    /** @see jpos.services.CashChangerService113#getDeviceExits() */
    public int getDeviceExits() throws JposException {
        checkIsOpen();
        // At least 1 after a successful open, because an empty adapter list is replaced by a
        // placeholder exit.
        return deviceExits.size();
    }


    /** @see jpos.services.CashChangerService113#getDeviceStatus() */
    public int getDeviceStatus() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        return deviceStatus;
    }


    /** @see jpos.services.CashChangerService113#getExitCashList() */
    public String getExitCashList() throws JposException {
        checkIsOpen();

        // Only boxes whose dispense targets contain the current exit contribute values.
        return cashBoxes.getDispenserDenominations(deviceExits.get(currentExit));
    }


    /** @see jpos.services.CashChangerService113#getFullStatus() */
    public int getFullStatus() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        return fullStatus;
    }


    /**
     * @see jpos.services.CashChangerService113#readCashCounts(String[], boolean[])
     */
    @Override
    public void readCashCounts(String[] cashCounts, boolean[] discrepancy) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        // Both output arrays need at least one element; they are checked before the busy check.
        if (cashCounts == null || cashCounts.length < 1) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'cashCounts'");
        }

        if (discrepancy == null || discrepancy.length < 1) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid parameter 'discrepancy'");
        }

        // Reading counts during an asynchronous operation fails with JPOS_E_BUSY.
        if (dispenseDepositState.isAsyncOperationInProgress()) {
            throw new JposException(JposConst.JPOS_E_BUSY, "must not be called while asynchronous operation is in progress");
        }

        String currentCurrencyCode = currencyCodeList.getSelectedCurrencyCode();
        // The inventory is built from a list freshly fetched from the adapter rather than the
        // cached cash boxes.
        cashCounts[0] = cashBoxes.getCurrentDenominationwiseInventory(currentCurrencyCode);

        boolean[] tmpDiscrepancy = new boolean[1];
        boolean retB = (capDiscrepancy ? tmpDiscrepancy[0] : false);

        // Only evaluated when capDiscrepancy is set; it compares each box's reported total with
        // its counters.
        if (capDiscrepancy && cashBoxes.isInventoryDiscrepancy(currentCurrencyCode)) {
            retB = true;
        }

        discrepancy[0] = retB;
    }

    
    /**
     * Returns the dispensable cash counts of the selected currency.
     */
    private String readDispenserCashCounts() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();

        // Same busy rule as readCashCounts, but based on the cached dispensable counters of the
        // selected currency.
        if (dispenseDepositState.isAsyncOperationInProgress()) {
            throw new JposException(JposConst.JPOS_E_BUSY, "must not be called while asynchronous operation is in progress");
        }

        String currentCurrencyCode = currencyCodeList.getSelectedCurrencyCode();
        return cashBoxes.getDispenserCashCounts(currentCurrencyCode);
    }

    
    
    /** @see jpos.services.CashChangerService113#setCurrencyCode(String) */
    public void setCurrencyCode(String currencyCode) throws JposException {
        checkIsOpen();

        // Selection is checked against the supported codes and reset to the default on the next
        // enable.
        currencyCodeList.setSelectedCurrencyCode(currencyCode);
    }


    /** @see jpos.services.CashChangerService113#setCurrentExit(int) */
    public void setCurrentExit(int currentExit) throws JposException {
        checkIsOpen();
        // Valid exits run from 1 to the number of mapped exits; the new exit applies to later
        // requests only.
        if (currentExit < 1 || currentExit > deviceExits.size()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid device exit");
        }

        this.currentExit = currentExit;
    }


    @Override
    public final void deleteInstance() throws JposException {
        // at this layer we do nothing
    }


    @Override
    protected final ICommon getCommon() {
        // The abstraction serves as both the common and the input part, while output, firmware and
        // statistics use fixed non-functional objects.
        return this.cashChangerAbstraction;
    }


    @Override
    protected final IOutputDevice getOutputDevice() {
        return this.outputDeviceAbstracion;
    }


    @Override
    protected final IInputDevice getInputDevice() {
        return this.cashChangerAbstraction;
    }


    @Override
    protected final IFirmware getFirmware() {
        return this.firmwareAbstraction;
    }


    @Override
    protected final IStatistics getStatistics() {
        return this.statisticsAbstraction;
    }


    /** @see jpos.services.CashChangerService113#getAsyncMode() */
    public boolean getAsyncMode() throws JposException {
        super.checkIsOpen();
        // Reads and writes need only an open service; the value is copied into each new dispense
        // job.
        return this.asyncMode;
    }


    /** @see jpos.services.CashChangerService113#setAsyncMode(boolean) */
    public void setAsyncMode(boolean asyncMode) throws JposException {
        super.checkIsOpen();
        this.asyncMode = asyncMode;
    }


    @Override
    protected Class<?> getClassForDeviceServiceVersionDetermination() {
        // The version is determined from the adapter's class, not from this service class.
        return this.cashChangerAbstraction.device.getClass();
    }


    /**
     * Interface to be implemented by the device adapters used by this service.
     */
    public interface IWNCashChangerDeviceAdapter {

        /** sets a backreference for calling back to the JPOS service */
        void setWNCashChangerBackReference(BackReference ref);


        /* common */

        int getCapPowerReporting();


        /**
         * Null or empty names and descriptions are replaced with "not available" by the service.
         */
        String getPhysicalDeviceDescription();


        String getPhysicalDeviceName();


        void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException;


        void close() throws JposException;


        void claimDevice(int timeout) throws JposException;


        void releaseDevice() throws JposException;


        /**
         * Called during enabling after the initial status events are queued; a failure aborts
         * enabling.
         */
        void enableDevice(boolean powerNotifyEnabled) throws JposException;


        void disableDevice() throws JposException;


        String checkHealthInternal() throws JposException;


        String checkHealthExternal() throws JposException;


        String checkHealthInteractive() throws JposException;


        /**
         * Receives every directIO command whose number is not one of the service's own DIOCMD
         * numbers.
         */
        void directIO(int command, int[] data, Object obj) throws JposException;


        /**
         * Returns the directIO commands supported by the device adapter.
         */
        List<DirectIOCommandDescriptor> directIO999();



        /* IInputDevice */

        /* capabilities */

        boolean getCapJamSensor();


        /**
         * List order defines the 1-based exit numbers; null entries are skipped.
         */
        List<IDispenseTarget> getDispenseTargets();


        boolean getCapNearFullSensor();


        boolean getCapNearEmptySensor();


        boolean getCapFullSensor();


        boolean getCapEmptySensor();


        boolean getCapRepayDeposit();


        boolean getCapPauseDeposit();


        boolean getCapDepositDataEvent();


        boolean getCapDeposit();


        /**
         * if the device adapter is capable of delivering real-time events, then this method
         * should return true, otherwise false.
         */
        boolean getCapRealTimeData();


        /**
         * The three dispense operations may be called on the caller's thread or on the worker
         * thread, depending on asyncMode.
         */
        void dispenseAmount(String currencyCode, int amount, IDispenseTarget exit) throws JposException;


        void dispenseCash(Map<IDenomination, Integer> counter, IDispenseTarget exit) throws JposException;


        void emptyCashBoxes(List<String> cashBoxNames, IDispenseTarget exit) throws JposException;


        /** @return true if the deposit is jammed */
        boolean isDepositJam();


        void beginDeposit(boolean fetchRealTimeData) throws JposException;


        void pauseDeposit() throws JposException;


        void restartPausedDeposit() throws JposException;


        void stopDeposit() throws JposException;


        void finalizeDeposit(boolean repayDeposit) throws JposException;


        /** reset the current denominationwise deposit counter */
        void resetDepositDelta();


        /**
         * Keys must carry a currency code, since getDepositAmount and getDepositCounts compare it
         * with the selected currency.
         */
        Map<IDenomination, Integer> getDepositDelta();


        /** reset the current denominationwise dispense counter */
        void resetDispenseDelta();


        /**
         * Read by QUERY_LAST_DISPENSE_DELTA and cleared before each dispense, change or empty
         * request.
         */
        Map<IDenomination, Integer> getDispenseDelta();


        /**
         * aborts any asynchronous or synchronous operation
         */
        void abortProcessing();


        /**
         * Called on open, on each enable and by readCashCounts for the current inventory.
         */
        List<ICashBox> getCashBoxList();


        boolean getCapPayInPayOut();


        /**
         * Runs on its own thread started by the service; its return or exception becomes an
         * asynchronous StatusUpdateEvent.
         */
        void payInPayOut(int amountToDeposit, String currencyCode, IDispenseTarget dispenseTarget, boolean realTimeDataEnabled)
                throws JposException;


        /**
         * Called for PAY_IN_PAY_OUT_ABORT and when the device is disabled during a PayIn-PayOut
         * operation.
         */
        void payInPayOutAbort(boolean rejectMoney);


        /**
         * Counter and threshold texts are passed through unparsed after the service has checked
         * the cash box name.
         */
        void setCashBoxCounter(String cashBoxName, String counters) throws JposException;


        void setCashBoxThresholds(String cashBoxName, String thresholds) throws JposException;


    } // interface IWNCashChangerDeviceAdapter


    /**
     * Used by device adapters to push status changes and events to this service.
     */
    @SuppressWarnings("synthetic-access")
    public final class BackReference {

        /**
         * Serializes the replay of initial events with live status events, so a replay flag and
         * its queued event change together.
         */
        private final Object syncSUEEventDelivery = new Object();

        /**
         * -1 means nothing reported yet; the values survive disabling so the next enable can
         * replay them.
         */
        private int lastKnownPowerStatus = -1;
        private int lastKnownEmptyStatus = -1;
        private int lastKnownJamStatus = -1;
        private int lastKnownFullStatus = -1;

        /** true once a power StatusUpdateEvent was created since enabling */
        private boolean initialPowerStatusEventCreated = false;

        /** true once an empty StatusUpdateEvent was created since enabling */
        private boolean initialEmptyStatusEventCreated = false;

        /** true once a jam StatusUpdateEvent was created since enabling */
        private boolean initialJamStatusEventCreated = false;

        /** true once a full StatusUpdateEvent was created since enabling */
        private boolean initialFullStatusEventCreated = false;


        /**
         * Called at the start of each enable, so each known status can be replayed once per
         * enable.
         */
        private void resetFlags() {
            initialPowerStatusEventCreated = false;
            initialEmptyStatusEventCreated = false;
            initialJamStatusEventCreated = false;
            initialFullStatusEventCreated = false;
        }


        /**
         * Replays in the order power, empty, full, jam; power is replayed only when power
         * notification is enabled, and a status already raised by a live event since enabling is
         * skipped. deviceStatus and fullStatus are not changed here.
         */
        private void createInitialEvents() {
            synchronized (syncSUEEventDelivery) {
                if (lastKnownPowerStatus != -1 && !initialPowerStatusEventCreated && cashChangerAbstraction.isPowerNotificationEnabled) {
                    // re-deliver the last known power status, first of all initial events
                    addStatusUpdateEvent(lastKnownPowerStatus);
                    this.initialPowerStatusEventCreated = true;
                }

                if (lastKnownEmptyStatus != -1 && !initialEmptyStatusEventCreated) {
                    addStatusUpdateEvent(lastKnownEmptyStatus);
                    this.initialEmptyStatusEventCreated = true;
                }

                if (lastKnownFullStatus != -1 && !initialFullStatusEventCreated) {
                    addStatusUpdateEvent(lastKnownFullStatus);
                    this.initialFullStatusEventCreated = true;
                }

                if (lastKnownJamStatus != -1 && !initialJamStatusEventCreated) {
                    addStatusUpdateEvent(lastKnownJamStatus);
                    this.initialJamStatusEventCreated = true;
                }
            }
        }


        /**
         * Called by the device adapter when the deposit changed. A DataEvent is enqueued, even when
         * capDepositDataEvent is false.
         */
        public void onDepositUpdateOccurred() {
            // Queues a DataEvent with status 0 even when capDepositDataEvent is false; any
            // exception is logged rather than passed to the adapter.
            try {
                if (capDepositDataEvent == false) {
                    logger().info("enqueuing DataEvent but capDepositDataEvent==false");
                }
                addDataEventToQueue(0, null);
            } catch (Exception e) {
                getLogger().warn("DataEvent creation failed due to following exception: ", e);
            }
        }


        /**
         * @param status is one of 31 (jam) or 32 (jam ok), other values will be ignored
         */
        public void onJamStatusChanged(int status) {

            // Repeats are dropped, and the last known status is stored even while disabled so it
            // can be replayed on the next enable; a jam is processed even when capJamSensor is
            // false.
            switch (status) {
                case CashChangerConst.CHAN_STATUS_JAM:
                case CashChangerConst.CHAN_STATUS_JAMOK:
                    if (status == CashChangerConst.CHAN_STATUS_JAM && !capJamSensor) {
                        logger().debug("received Jam event, but capJamSensor==false");
                    }
                    if (lastKnownJamStatus == status) {
                        logger().debug("JAM-StatusUpdateEvent ignored since status unchanged");
                        return;
                    }

                    lastKnownJamStatus = status;

                    if (!isEnabledOrEnabling) {
                        logger().debug("JAM-StatusUpdateEvent ignored since service not enabled");
                        return;
                    }

                    // Example: empty reported, then jam, then jam ok gives deviceStatus EMPTY,
                    // then JAM, then EMPTY again.
                    if (status == CashChangerConst.CHAN_STATUS_JAM) {
                        deviceStatus = CashChangerConst.CHAN_STATUS_JAM;
                    } else { // jam ok
                        // When the jam clears, the device status falls back to a standing empty
                        // or near-empty status, otherwise to 0.
                        deviceStatus = lastKnownEmptyStatus == CashChangerConst.CHAN_STATUS_EMPTY || lastKnownEmptyStatus == CashChangerConst.CHAN_STATUS_NEAREMPTY ? lastKnownEmptyStatus
                                : 0;
                    }

                    // The replay flag is set in the same lock as queuing, so createInitialEvents
                    // does not queue the same status again.
                    synchronized (syncSUEEventDelivery) {
                        this.initialJamStatusEventCreated = true;
                        addStatusUpdateEvent(status);
                    }
                break;
                default:
                    getLogger().warn("Ignored unknown FULL-STATUS SUE = " + status);
            }
        }


        /**
         * Exceptions from queuing the DirectIOEvent are logged and not passed back to the adapter.
         */
        public void onDeviceSpecificEventOccurred(int eventNumber, int data, String string) {
            try {
                addDirectIOEventToQueue(eventNumber, data, string);
            } catch (Exception e) {
                getLogger().warn("DirectIOEvent creation failed due to following exception: ", e);
            }
        }


        /**
         * Tracks the output tray state and delivers the extended state as DirectIOEvent.
         */
        public void onDeviceSpecificEventOccurred(ExtendedState state) {
            // Only the output tray states update isOutputTrayFull; every state is forwarded as a
            // DirectIOEvent with data 0.
            switch (state) {
                case OUTPUT_TRAY_FULL:
                    isOutputTrayFull = Boolean.TRUE;
                    break;
                case OUTPUT_TRAY_NOT_FULL:
                    isOutputTrayFull = Boolean.FALSE;
                    break;
                default:
                    break;
            }
            onDeviceSpecificEventOccurred(state.jposCode, 0, state.description);
        }

        /**
         * @param status is one of 21, 22 or 23, other values will be ignored
         */
        public void onFullStatusChanged(int status) {

            // Same repeat and enabled filtering as jam; fullStatus becomes 0 for FULLOK and the
            // status itself otherwise.
            switch (status) {
                case CashChangerConst.CHAN_STATUS_FULL:
                case CashChangerConst.CHAN_STATUS_NEARFULL:
                case CashChangerConst.CHAN_STATUS_FULLOK: {

                    if (lastKnownFullStatus == status) {
                        logger().debug("FULL-StatusUpdateEvent ignored since status unchanged");
                        return;
                    }

                    lastKnownFullStatus = status;

                    if (!isEnabledOrEnabling) {
                        logger().debug("FULL-StatusUpdateEvent ignored since service not enabled");
                        return;
                    }

                    fullStatus = status == CashChangerConst.CHAN_STATUS_FULLOK ? 0 : status;

                    synchronized (syncSUEEventDelivery) {
                        this.initialFullStatusEventCreated = true;
                        addStatusUpdateEvent(status);
                    }
                    break;
                }
                default:
                    getLogger().warn("Ignored unknown FULL-STATUS SUE = " + status);
            }
        }


        /**
         * @param status is one of 11, 12 or 13, other values will be ignored
         */
        public void onEmptyStatusChanged(int status) {

            // While the last known jam status is JAM, deviceStatus is left at JAM; the empty state
            // is still stored and queued, and the jam-ok handler restores it later.
            switch (status) {
                case CashChangerConst.CHAN_STATUS_EMPTY:
                case CashChangerConst.CHAN_STATUS_NEAREMPTY:
                case CashChangerConst.CHAN_STATUS_EMPTYOK: {
                    if (lastKnownEmptyStatus == status) {
                        logger().debug("Empty-StatusUpdateEvent ignored since status unchanged");
                        return;
                    }

                    lastKnownEmptyStatus = status;

                    if (!isEnabledOrEnabling) {
                        logger().debug("Empty-StatusUpdateEvent ignored since service not enabled");
                        return;
                    }

                    if (lastKnownJamStatus != CashChangerConst.CHAN_STATUS_JAM) {
                        deviceStatus = status == CashChangerConst.CHAN_STATUS_EMPTYOK ? 0 : status;
                    }

                    synchronized (syncSUEEventDelivery) {
                        this.initialEmptyStatusEventCreated = true;
                        addStatusUpdateEvent(status);
                    }
                    break;
                }
                default:
                    getLogger().warn("Ignored unknown EMPTY-STATUS SUE = " + status);
            }
        }

        
        /**
         * @param status is one of the power states 2001, 2002, 2003 or 2004.
         * If <code>status</code> is not in this set, then it will be ignored.
         * If there is no change from previously reported the {@link #lastKnownPowerStatus}, then it will also be ignored.
         */
        public void onPowerStatusChanged(int status) {
            
            // Same repeat and enabled filtering as the other status handlers, without touching
            // deviceStatus.
            switch (status) {
                case JposConst.JPOS_SUE_POWER_ONLINE:
                case JposConst.JPOS_SUE_POWER_OFF:
                case JposConst.JPOS_SUE_POWER_OFFLINE:
                case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
                    if (lastKnownPowerStatus == status) {
                        logger().debug("Power-StatusUpdateEvent ignored since status unchanged");
                        return;
                    }
                    
                    lastKnownPowerStatus = status;
                    
                    if (!isEnabledOrEnabling) {
                        logger().debug("Power-StatusUpdateEvent ignored since service not enabled");
                        return;
                    }
                    
                    synchronized (syncSUEEventDelivery) {
                        initialPowerStatusEventCreated = true;
                        addStatusUpdateEvent(status);
                    }

                    break;
                default:
                    getLogger().warn("Ignored unknown POWER-STATUS SUE = " + status);
            }
        }
        


        /**
         * Gives adapters access to the service's logger.
         */
        public WNLogger logger() {
            return getLogger();
        }


        /**
         * Adds a StatusUpdateEvent with the given status to the event queue.
         */
        private final void addStatusUpdateEvent(int status) {
            // Exceptions from queuing are logged so that a failed event never propagates into the
            // adapter.
            try {
                addStatusUpdateEventToQueue(status);
            } catch (Exception e) {
                getLogger().warn("StatusUpdateEvent creation failed due to following exception: ", e);
            }
        }


        /** 
         * Delivers the finished pay-in of a PayIn-PayOut operation as DirectIOEvent with data "deposited:change".
         */
        public void onPayInPayOutFinishedDeposit(int depositedAmount, int changeAmount) {
            // Example: deposited 1000 with change 250 sends the string "1000:250" with the event
            // number below and data 0.
            onDeviceSpecificEventOccurred(DIO_EVENT_PAY_IN_PAY_OUT_FINISHED_PAY_IN, 0,
                    depositedAmount + ":" + changeAmount);
        }
        
    } // class BackReference

    /**
     * Event number of the DirectIOEvent sent when the pay-in part of a PayIn-PayOut operation has
     * finished.
     */
    private static final int DIO_EVENT_PAY_IN_PAY_OUT_FINISHED_PAY_IN = 215;


    private final class CashBoxList {

        /**
         * Replaced in place by update; readers iterate it only while holding syncCashBoxAccess.
         */
        private List<CashBox> cashBoxes = new ArrayList<>();
        private final Object syncCashBoxAccess = new Object();

        /**
         * Null boxes are skipped, and each remaining box is wrapped in a CashBox and logged.
         */
        public void update(List<ICashBox> cashBoxList) {
            synchronized (syncCashBoxAccess) {
                getLogger().trace("updated cash boxes...");
                cashBoxes.clear();
                if (cashBoxList != null) {
                    for (ICashBox cb : cashBoxList) {
                        if (cb != null) {
                            CashBox wcb = new CashBox(cb);
                            getLogger().info("Updated CashBoxes: " + wcb.toString());
                            cashBoxes.add(wcb);
                        }
                    }
                }
            }
        }


        /**
         * Sums positive dispensable counts of the given currency per value across all boxes.
         * Example: box A coin 50×10, box B coin 50×5 and bill 500×2 give "50:15;500:2".
         */
        public String getDispenserCashCounts(String currencyCode) {
            Map<Integer, Integer> coins = new HashMap<>();
            Map<Integer, Integer> notes = new HashMap<>();

            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : cashBoxes) {
                    if (cashBox != null && cashBox.getDispensableDenominationCounter() != null) {
                        for (Map.Entry<IDenomination, Integer> entry : cashBox.getDispensableDenominationCounter().entrySet()) {
                            if (currencyCode.equals(entry.getKey().getCurrencyCode()) && entry.getValue() != null
                                    && entry.getValue() > 0) {
                                int value = entry.getKey().getValue();
                                int count = entry.getValue();

                                if (entry.getKey().getType() == IDenomination.Type.COIN) {
                                    if (coins.containsKey(value)) {
                                        count += coins.get(value);
                                    }
                                    coins.put(value, count);
                                } else if (entry.getKey().getType() == IDenomination.Type.BILL) {
                                    if (notes.containsKey(value)) {
                                        count += notes.get(value);
                                    }
                                    notes.put(value, count);
                                }
                            }
                        }
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(Utils.toSortedCommaSeparatedList(coins, ":"));
            if (notes.size() > 0) {
                sb.append(";");
                sb.append(Utils.toSortedCommaSeparatedList(notes, ":"));
            }

            return sb.toString();
        }


        /**
         * Compares the total inventory amounts of the cash boxes with the sum of their denomination counters.
         */
        public boolean isInventoryDiscrepancy(String currencyCode) {
            // Compares each box's reported total for the currency with the sum of value times
            // count of its counters. Example: reported 1000 against 50×10 + 200×2 = 900 gives
            // true.
            boolean discrepancy;

            synchronized (syncCashBoxAccess) {
                int amount1 = 0;
                int amount2 = 0;

                for (ICashBox cashBox : cashBoxes) {
                    if (cashBox != null) {
                        amount1 += cashBox.getTotalInventory(currencyCode);

                        if (cashBox.getTotalInventoryCounter() != null) {
                            for (Map.Entry<IDenomination, Integer> entry : cashBox.getTotalInventoryCounter().entrySet()) {
                                if (currencyCode.equals(entry.getKey().getCurrencyCode()) && entry.getValue() != null) {
                                    amount2 += (entry.getValue() * entry.getKey().getValue());
                                }
                            }
                        }
                    }
                }
                discrepancy = amount1 != amount2;
            }
            return discrepancy;
        }


        /**
         * The first box with the exact name decides; an unknown name gives false.
         */
        public boolean isDispenser(String name) {

            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : cashBoxes) {
                    if (cashBox != null && cashBox.name().equals(name)) {
                        return cashBox.getDispensableDenominationCounter() != null
                                && cashBox.getDispensableDenominationCounter().size() > 0;
                    }
                }

                return false;
            }
        }


        /**
         * Returns a new list in cash box order, so callers may keep or change it freely.
         */
        public List<String> getCashBoxNames() {

            List<String> ret = new ArrayList<String>();
            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : cashBoxes) {
                    if (cashBox != null) {
                        ret.add(cashBox.name());
                    }
                }
            }
            return ret;
        }
        

        /**
         * Recycler is tested first because a recycler also passes the acceptor and dispenser
         * tests.
         */
        public CashBoxType getCashBoxType(String cashBoxName) throws JposException {
            if (cashBoxName == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "cashBoxName must not be null");
            }

            synchronized (syncCashBoxAccess) {
                for (CashBox cashBox : cashBoxes) {
                    if (cashBox != null && cashBoxName.equals(cashBox.name())) {
                        if (cashBox.isRecycler()) return CashBoxType.Recycler;
                        else if (cashBox.isAcceptor()) return CashBoxType.Acceptor;
                        else if (cashBox.isDispenser()) return CashBoxType.Dispenser;
                        else return CashBoxType.Unknown;
                    }
                }
            }
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown cashBoxName '" + cashBoxName + "'");
        }
        
        /**
         * Example: total 1250 with coins 50×5 and bill 1000×1 gives "total:1250;50:5;1000:1";
         * without bills the last part and its semicolon are omitted.
         */
        public String getCashBoxContents(String cashBoxName, String currencyCode) throws JposException {
            if (cashBoxName == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "cashBoxName must not be null");
            }

            synchronized (syncCashBoxAccess) {
                for (CashBox cashBox : cashBoxes) {
                    if (cashBox != null && cashBoxName.equals(cashBox.name())) {
                        int totalInventory = cashBox.getTotalInventory(currencyCode);

                        Map<Integer, Integer> coins = new HashMap<>();
                        Map<Integer, Integer> bills = new HashMap<>();
                        for (Map.Entry<IDenomination, Integer> entry : cashBox.getTotalInventoryCounter().entrySet()) {
                            IDenomination d = entry.getKey();
                            int c = entry.getValue();
                            if (!d.getCurrencyCode().equals(currencyCode)) {
                                continue;
                            }
                            // Any type other than COIN is counted with the bills here.
                            Map<Integer, Integer> m = (d.getType() == IDenomination.Type.COIN ? coins : bills);
                            if (m.containsKey(d.getValue())) {
                                m.put(d.getValue(), c + m.get(d.getValue()));
                            } else {
                                m.put(d.getValue(), c);
                            }
                        }

                        // create format like this: total:<total>;<coinmap>;<billmap>
                        StringBuilder ret = new StringBuilder("total:").append(totalInventory).append(";");
                        ret.append(Utils.toSortedCommaSeparatedList(coins, ":"));
                        if (bills.size() > 0) {
                            ret.append(";").append(Utils.toSortedCommaSeparatedList(bills, ":"));
                        }
                        return ret.toString();
                    }
                }
            }
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown cashBoxName '" + cashBoxName + "'");
        }
        

        /**
         * Name matching here ignores case, unlike the other lookups in this class.
         */
        public String getCashBoxThresholds(String cashBoxName) throws JposException {
            if (cashBoxName == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "cashBoxName must not be null");
            }

            synchronized (syncCashBoxAccess) {
                for (CashBox cashBox : cashBoxes) {
                    if (cashBox != null && cashBoxName.equalsIgnoreCase(cashBox.name())) {
                        return cashBox.getThresholds();
                    }
                }
            }
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown cashBoxName '" + cashBoxName + "'");
        }


        /**
         * Codes are collected in first-found order, for each box its acceptable denominations
         * before its dispensable ones; CurrencyCodeList uses the first as fallback.
         */
        public Collection<? extends String> getAllSupportedCurrencyCodes() {

            List<String> supportedCurrencyCodes = new ArrayList<>();

            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : this.cashBoxes) {
                    if (cashBox == null) {
                        continue;
                    }
                    if (cashBox.getAcceptableDenominations() != null) {
                        for (IDenomination d : cashBox.getAcceptableDenominations()) {
                            if (!supportedCurrencyCodes.contains(d.getCurrencyCode())) {
                                supportedCurrencyCodes.add(d.getCurrencyCode());
                            }
                        }
                    }
                    if (cashBox.getDispensableDenominationCounter() != null) {
                        for (IDenomination d : cashBox.getDispensableDenominationCounter().keySet()) {
                            if (!supportedCurrencyCodes.contains(d.getCurrencyCode())) {
                                supportedCurrencyCodes.add(d.getCurrencyCode());
                            }
                        }
                    }
                }
            }

            return supportedCurrencyCodes;
        }


        /**
         * Uses a list freshly fetched from the adapter instead of the cache; types other than COIN
         * and BILL are skipped.
         */
        public String getCurrentDenominationwiseInventory(String currencyCode) {

            Map<Integer, Integer> mapCoins = new HashMap<>();
            Map<Integer, Integer> mapBills = new HashMap<>();

            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : cashChangerAbstraction.device.getCashBoxList()) {
                    if (cashBox.getTotalInventoryCounter() != null) {
                        for (final Map.Entry<IDenomination, Integer> x : cashBox.getTotalInventoryCounter().entrySet()) {
                            IDenomination d = x.getKey();
                            Integer count = x.getValue();
                            if (d.getCurrencyCode().equals(currencyCode)) {
                                if (d.getType() == IDenomination.Type.COIN) {
                                    if (mapCoins.containsKey(d.getValue())) {
                                        mapCoins.put(d.getValue(), count + mapCoins.get(d.getValue()));
                                    } else {
                                        mapCoins.put(d.getValue(), count);
                                    }
                                } else if (d.getType() == IDenomination.Type.BILL) {
                                    if (mapBills.containsKey(d.getValue())) {
                                        mapBills.put(d.getValue(), count + mapBills.get(d.getValue()));
                                    } else {
                                        mapBills.put(d.getValue(), count);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Utils.toSortedCommaSeparatedList(mapCoins, ":") + (mapBills.size() > 0 ? ";" : "")
                    + Utils.toSortedCommaSeparatedList(mapBills, ":");
        }


        /**
         * Distinct values of any currency from boxes reaching the target, coins then bills;
         * example "50,200;500".
         */
        public String getDispenserDenominations(IDispenseTarget target) {
            List<Integer> listCoins = new ArrayList<>();
            List<Integer> listBills = new ArrayList<>();

            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : this.cashBoxes) {
                    if (cashBox.getDispenseTargets().contains(target) && cashBox.getDispensableDenominationCounter() != null) {
                        for (IDenomination d : cashBox.getDispensableDenominationCounter().keySet()) {
                            if (d.getType() == IDenomination.Type.COIN && !listCoins.contains(d.getValue())) {
                                listCoins.add(d.getValue());
                            }
                            if (d.getType() == IDenomination.Type.BILL && !listBills.contains(d.getValue())) {
                                listBills.add(d.getValue());
                            }
                        }
                    }
                }
            }
            return Utils.toSortedCommaSeparatedList(listCoins) + (listBills.size() > 0 ? ";" : "")
                    + Utils.toSortedCommaSeparatedList(listBills);
        }

        /**
         * Like getDispenserDenominations but over every box regardless of exit.
         */
        public String getSortedDispenserDenominationValues() {
            List<Integer> coinValues = new ArrayList<>();
            List<Integer> billValues = new ArrayList<>();
            
            synchronized (syncCashBoxAccess) {
                for (ICashBox cashBox : this.cashBoxes) {
                    if (cashBox.getDispensableDenominationCounter() != null) {
                        for (IDenomination d : cashBox.getDispensableDenominationCounter().keySet()) {
                            if (d.getType() == IDenomination.Type.COIN && !coinValues.contains(d.getValue())) {
                                coinValues.add(d.getValue());
                            }
                            if (d.getType() == IDenomination.Type.BILL && !billValues.contains(d.getValue())) {
                                billValues.add(d.getValue());
                            }
                        }
                    }
                }
            }

            return Utils.toSortedCommaSeparatedList(coinValues) + (billValues.size() > 0 ? ";" : "")
                    + Utils.toSortedCommaSeparatedList(billValues);
        }


        public void validateDispenseRequest(DispenseJobDescriptor job) throws JposException {

            synchronized (syncCashBoxAccess) {
                if (job.isDispenseAmount) {
                    
                    // For an amount request, the positive dispensable counts of the job's currency
                    // in the boxes reaching the job's exit are pooled per value and handed to
                    // Denominator.canDenominate.
                    Map<Integer, Integer> availableDenominations = new HashMap<>();
                    
                    // For an amount job, positive counts of the job's currency in boxes reaching
                    // the job's exit are pooled per value. Example: two boxes with 200×3 and 200×2
                    // give {200=5}.
                    for (ICashBox cashbox : this.cashBoxes) {
                        if ((cashbox != null && cashbox.getDispenseTargets() != null) && cashbox.getDispenseTargets().contains(job.exit)
                                && cashbox.getDispensableDenominationCounter() != null) {
                            for (Map.Entry<IDenomination, Integer> entry : cashbox.getDispensableDenominationCounter().entrySet()) {
                                if (!job.currencyCode.equals(entry.getKey().getCurrencyCode())) {
                                    continue;
                                }
                                int key = entry.getKey().getValue();
                                int value = entry.getValue();
                                if (value <= 0) {
                                    continue;
                                }
                                if (availableDenominations.containsKey(key)) {
                                    value += availableDenominations.get(key);
                                }
                                availableDenominations.put(key, value);
                            }
                        }
                    }
                    
                    if (!Denominator.canDenominate(job.amount, availableDenominations)) {
                        throw new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE,
                                "cannot dispense specified amount due to cash shortage (amount currently not dispensable)");
                    }
                    
                } else {
                    
                    // Each requested denomination's count is reduced by matching counts in boxes
                    // reaching the exit. Example: 50×8 requested against 5 and 2 available leaves
                    // 1, so the job fails with JPOS_ECHAN_OVERDISPENSE; boxes not reaching the
                    // exit do not count.
                    for (final Map.Entry<IDenomination, Integer> entry : job.counter.entrySet()) {
                        IDenomination denom = entry.getKey();
                        int count = entry.getValue();
                        
                        for (ICashBox cashbox : this.cashBoxes) {
                            if ((cashbox != null && cashbox.getDispenseTargets() != null) && cashbox.getDispenseTargets().contains(job.exit)) {
                                if (cashbox.getDispensableDenominationCounter() != null) {
                                    for (Map.Entry<IDenomination, Integer> entry2 : cashbox.getDispensableDenominationCounter().entrySet()) {
                                        IDenomination dispDenom = entry2.getKey();
                                        Integer number = entry2.getValue();
                                        if (!dispDenom.getCurrencyCode().equals(denom.getCurrencyCode())) {
                                            continue;
                                        }
                                        if (dispDenom.getValue() != denom.getValue()) {
                                            continue;
                                        }
                                        if (dispDenom.getType() != denom.getType()) {
                                            continue;
                                        }
                                        if (number == null) {
                                            continue;
                                        }
                                        count -= number;
                                    }
                                }
                            }
                        }

                        if (count > 0) {
                            throw new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE, "cannot dispense due to cash shortage: too few "
                                    + denom.getCurrencyCode() + "" + denom.getValue() + " available");
                        }
                    }
                }
            }
        }


        /**
         * Distinct accepted values of the given currency from all boxes, coins then bills.
         */
        public String getSortedAcceptedDenominationValues(String currencyCode) {

            List<Integer> listCoins = new ArrayList<>();
            List<Integer> listBills = new ArrayList<>();

            synchronized (syncCashBoxAccess) {
                for (ICashBox b : this.cashBoxes) {
                    if (b.getAcceptableDenominations() != null) {
                        for (IDenomination d : b.getAcceptableDenominations()) {
                            if (d.getCurrencyCode().equals(currencyCode)) {
                                if (d.getType() == IDenomination.Type.COIN && !listCoins.contains(d.getValue())) {
                                    listCoins.add(d.getValue());
                                } else if (d.getType() == IDenomination.Type.BILL && !listBills.contains(d.getValue())) {
                                    listBills.add(d.getValue());
                                }
                            }
                        }
                    }
                }
            }

            return Utils.toSortedCommaSeparatedList(listCoins) + (listBills.size() > 0 ? ";" : "")
                    + Utils.toSortedCommaSeparatedList(listBills);
        }


        /**
         * Distinct currency codes of acceptable denominations in first-found order; null
         * denominations are skipped.
         */
        public List<String> getAcceptorCurrencyCodes() {

            List<String> ret = new ArrayList<>();

            synchronized (syncCashBoxAccess) {
                for (CashBox cashBox : this.cashBoxes) {
                    if (cashBox.getAcceptableDenominations() != null) {
                        for (IDenomination d : cashBox.getAcceptableDenominations()) {
                            if (d != null && !ret.contains(d.getCurrencyCode())) {
                                ret.add(d.getCurrencyCode());
                            }
                        }
                    }
                }
            }
            return ret;
        }

    } // class CashBoxList


    /**
     * Names returned as text by QUERY_CASHBOX_TYPE.
     */
    private enum CashBoxType {
        Acceptor, Dispenser, Recycler, Unknown
    }

    /**
     * Wraps an adapter cash box to add role tests and replace a null inventory counter with an
     * empty map; all other calls are delegated.
     */
    private final class CashBox implements ICashBox {

        private final ICashBox src;


        private CashBox(ICashBox src) {
            this.src = src;
        }


        public String getThresholds() {
            return src.getThresholds();
        }


        /**
         * A box dispenses when it has at least one dispensable denomination and accepts when it
         * has at least one acceptable one; a recycler does both.
         */
        public boolean isDispenser() {
            return src.getDispensableDenominationCounter() != null && src.getDispensableDenominationCounter().size() > 0;
        }

        
        public boolean isAcceptor() {
            return src.getAcceptableDenominations() != null && src.getAcceptableDenominations().size() > 0;
        }
        
        
        public boolean isRecycler() {
            return isDispenser() && isAcceptor();
        }


        @Override
        public String name() {
            return src.name();
        }

        
        @Override
        public java.util.Map<IDenomination, Integer> getTotalInventoryCounter() {
            Map<IDenomination, Integer> ret = src.getTotalInventoryCounter();
            // A null counter becomes a new empty map, so callers can iterate without a null check.
            return ret == null ? new HashMap<IDenomination, Integer>() : ret;
        }


        @Override
        public int getTotalInventory(String currencyCode) {
            return src.getTotalInventory(currencyCode);
        }


        @Override
        public List<IDenomination> getAcceptableDenominations() {
            return src.getAcceptableDenominations();
        }


        @Override
        public Map<IDenomination, Integer> getDispensableDenominationCounter() {
            return src.getDispensableDenominationCounter();
        }


        @Override
        public List<IDispenseTarget> getDispenseTargets() {
            return src.getDispenseTargets();
        }


        @Override
        public String toString() {
            // Builds a one-line log text; example "CashBox[name=A, acceptedDenominations=none,
            // dispensableDenominations=EUR200(coin)x5, ...]".
            StringBuilder sb = new StringBuilder();
            sb.append("CashBox[name=").append(name());

            sb.append(", acceptedDenominations=");
            List<IDenomination> l = getAcceptableDenominations();
            if (l == null || l.size() == 0) {
                sb.append("none");
            } else {
                boolean isFirst = true;
                for (IDenomination d : l) {
                    sb.append(isFirst ? "" : ",");
                    isFirst = false;
                    if (d == null) {
                        sb.append("null");
                    } else {
                        sb.append(new WrappedDenomination(d).toSimpleString());
                    }
                }
            }

            sb.append(", dispensableDenominations=");
            Map<IDenomination, Integer> m = getDispensableDenominationCounter();
            if (m == null || m.size() == 0) {
                sb.append("none");
            } else {
                boolean isFirst = true;
                for (final Map.Entry<IDenomination, Integer> entry : m.entrySet()) {
                    IDenomination d = entry.getKey();
                    Integer count = entry.getValue();
                    sb.append(isFirst ? "" : ",");
                    isFirst = false;
                    if (d == null) {
                        sb.append("null");
                    } else {
                        sb.append(new WrappedDenomination(d).toSimpleString());
                    }
                    sb.append("x").append(count);
                }
            }

            sb.append(", dispensetargets=");
            List<IDispenseTarget> t = getDispenseTargets();
            if (t == null || t.size() == 0) {
                sb.append("none");
            } else {
                boolean isFirst = true;
                for (IDispenseTarget d : t) {
                    sb.append(isFirst ? "" : ",");
                    isFirst = false;
                    sb.append(d.name()).append(d.isExternal() ? "(external)" : "(internal)");
                }
            }

            sb.append(", inventory=");
            Map<IDenomination, Integer> i = getTotalInventoryCounter();
            if (i == null || i.size() == 0) {
                
                sb.append("none");
                
            } else {
                boolean isFirst = true;
                for (final Map.Entry<IDenomination, Integer> entry : i.entrySet()) {
                    IDenomination denom = entry.getKey();
                    Integer count = entry.getValue();
                    sb.append(isFirst ? "" : ",");
                    isFirst = false;
                    sb.append(new WrappedDenomination(denom).toSimpleString());
                    sb.append("x").append(count == null ? "null" : count);
                }
            }

            sb.append(", inventoryAmount=");
            if (i == null || i.size() == 0) {
                
                sb.append("none");
                
            } else {
                boolean isFirst = true;
                // Each currency found in the counters is printed once with the box's reported
                // total for it.
                List<String> processedCurrencyCodes = new ArrayList<>();
                for (final Map.Entry<IDenomination, Integer> entry : i.entrySet()) {
                    String currencyCode = entry.getKey().getCurrencyCode();
                    if (currencyCode == null || processedCurrencyCodes.contains(currencyCode)) {
                        continue;
                    }
                    processedCurrencyCodes.add(currencyCode);
                    sb.append(isFirst ? "" : ",");
                    isFirst = false;
                    sb.append(currencyCode).append(":").append(getTotalInventory(currencyCode));
                }
            }

            sb.append("]");
            return sb.toString();
        }

    } // CashBox


    /**
     * Delegates every getter to the wrapped denomination and adds a compact text form for logging.
     */
    private class WrappedDenomination implements IDenomination {

        private final IDenomination src;


        private WrappedDenomination(IDenomination src) {
            this.src = src;
        }


        @Override
        public String getCurrencyCode() {
            return this.src.getCurrencyCode();
        }


        @Override
        public int getValue() {
            return this.src.getValue();
        }


        @Override
        public String getVariantIdentifier() {
            return this.src.getVariantIdentifier();
        }


        @Override
        public Type getType() {
            return this.src.getType();
        }


        /**
         * Example: EUR, value 200, no variant, COIN gives "EUR200(coin)"; a non-empty variant
         * identifier follows the value.
         */
        private CharSequence toSimpleString() {
            StringBuilder sb = new StringBuilder();
            sb.append(src.getCurrencyCode());
            sb.append(src.getValue());
            if (src.getVariantIdentifier() != null && src.getVariantIdentifier().length() > 0) {
                sb.append(src.getVariantIdentifier());
            }
            if (src.getType() == IDenomination.Type.COIN) {
                sb.append("(coin)");
            } else if (src.getType() == IDenomination.Type.BILL) {
                sb.append("(bill)");
            } else {
                sb.append("(unknownType)");
            }
            return sb;
        }
    }


    /**
     * Configuration helper: returns the configured value for <code>key</code>, or <code>defaultValue</code> if not set.
     */
    private static String getOptionalConfigValue(OSServiceConfiguration configuration, String key, String defaultValue) {
        // A missing key gives the default; the configuration must not be null.
        String value = configuration.getValue(key);
        return value == null ? defaultValue : value;
    }


    /**
     * Accepts true or false after trimming and ignoring case; any other text fails with
     * JPOS_E_NOSERVICE, which makes open fail.
     */
    private static boolean getOptionalConfigValue(OSServiceConfiguration configuration, String key, boolean defaultValue) throws JposException {
        String value = configuration.getValue(key);

        if (value == null) {
            return defaultValue;
        } else {
            if (value.trim().equalsIgnoreCase("true")) {
                return true;
            } else if (value.trim().equalsIgnoreCase("false")) {
                return false;
            } else {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration value: " + key + "=" + value
                        + " (parse to boolean failed)");
            }
        }
    }


    /**
     * The value is parsed without trimming, so " 5000" fails with JPOS_E_NOSERVICE, unlike the
     * boolean variant.
     */
    private static int getOptionalConfigValue(OSServiceConfiguration configuration, String key, int defaultValue) throws JposException {
        String value = configuration.getValue(key);

        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration value: " + key + "=" + value
                        + " (parse to int failed)");
            }
        }
    }

} // WNCashChanger
