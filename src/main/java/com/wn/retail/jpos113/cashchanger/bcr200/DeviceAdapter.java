package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.cashchanger.Denomination;
import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.WNCashChanger;
import com.wn.retail.jpos113.cashchanger.bcr200.data.CoinId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * WNCashChanger adapter class for MoneyControls BCR-200 CoinRecycler device.
 */
public final class DeviceAdapter implements WNCashChanger.IWNCashChangerDeviceAdapter {

  static final IDispenseTarget TARGET_OUTPUT_TRAY = new IDispenseTarget() {
    @Override
    public String name() {
      return "OutputTray";
    }


    @Override
    public boolean isExternal() {
      return true;
    }
  };

  /**
   * Dispense targets reported by {@link #getDispenseTargets() }.
   */
  private final List<IDispenseTarget> targetList;

  private volatile Map<IDenomination, Integer> lastDepositCounter = new HashMap<>();
  private volatile Map<IDenomination, Integer> lastDispenseCounter = new HashMap<>();

  private final List<ICashBox> cashBoxList = new ArrayList<>();
  private final List<ICashBox> unmodifiableCashBoxList = Collections.unmodifiableList(cashBoxList);


  /**
   * this adapter is the only reference to WNCashChanger which is passed via
   * {@link #setWNCashChangerBackReference(com.wn.retail.jpos113.cashchanger.WNCashChanger.BackReference) },
   * here it gets controlled by the jpos service implementation.
   */
  private WNCashChanger.BackReference wnCashChanger = null;

  /**
   * Logging instance dedicated to this class.
   */
  private WNLogger logger = null;

  private final Object syncDeviceInstantiation = new Object();
  /**
   * Device instance, created by {@link #open(java.lang.String, com.wn.retail.jpos113.OSServiceConfiguration) }
   * , destroyed by {@link #close() }.
   */
  private Bcr200FwApi device = null;
  /**
   * Timeout in milliseconds to wait for device initialization done within
   * {@link #enableDevice(boolean) }.
   */
  private int confDeviceInitializationTimeout = 30000;

  /**
   * The current power notify state.
   */
  private volatile boolean powerNotifyEnabled = false;
  private volatile boolean realTimeDataEnabled = false;

  //--- mappings from device country codes to ISO currency codes ---
  private final static Map<String, String> craneToISOCurrencyCodeMap = new HashMap<>();

  /**
   * Converts a coin ID reported by the device into a denomination, using the
   * mapping table from country codes to ISO currency codes.
   * <p>
   * The conversion is done by adapter instances of this class but the
   * conversion tables are global!
   *
   * @param coinId as reported by the device.
   * @return the denomination value
   * @throws IllegalArgumentException if ISO currency code for country code is
   * missing within conversion mapping table.
   */
  public static IDenomination toDenomination(final CoinId coinId) throws IllegalArgumentException {
    // The mapping is static and shared by every adapter instance, so entries from one service's
    // configuration also apply to the others. It is read under the same lock as it is written.
    synchronized (craneToISOCurrencyCodeMap) {
      if (!craneToISOCurrencyCodeMap.containsKey(coinId.getCountryCode())) {
        throw new IllegalArgumentException("cannot map countryCode='" + coinId.getCountryCode() + "' to currencyCode (mapping can be teached by configuration, see service documentation!)");
      }
      return new Denomination(
          IDenomination.Type.COIN,
          craneToISOCurrencyCodeMap.get(coinId.getCountryCode()),
          coinId.getValue(),
          coinId.getVariant());
    }
  }


  public DeviceAdapter() {
    //--- create default device target list ---
    final List<IDispenseTarget> tmpList = new ArrayList<>();
    tmpList.add(TARGET_OUTPUT_TRAY);
    targetList = Collections.unmodifiableList(tmpList);

    //--- add entries to static currency code mapping map ---
    // this mapping is applicable for all service instances!
    synchronized (craneToISOCurrencyCodeMap) {
      craneToISOCurrencyCodeMap.put("US", "USD"); // US-Dollar
      craneToISOCurrencyCodeMap.put("EU", "EUR"); // Euro
    }
  }


  @Override
  public void setWNCashChangerBackReference(final WNCashChanger.BackReference reference) {
    wnCashChanger = reference;
    logger = reference.logger();
  }


  @Override
  public int getCapPowerReporting() {
    return 0;
  }


  @Override
  public String getPhysicalDeviceDescription() {
    return "MoneyControls BCR-200 CoinRecycler";
  }


  @Override
  public String getPhysicalDeviceName() {
    return "BCR-200";
  }


  /**
   * Forwards the {@link Bcr200FwApi.EventListener} callbacks to
   * {@link WNCashChanger}.
   */
  private class FwApiEventListener implements Bcr200FwApi.EventListener {


    @Override
    public void onJamStatusChanged(final boolean isJammed) {
      wnCashChanger.onJamStatusChanged(
          isJammed
          ? CashChangerConst.CHAN_STATUS_JAM
          : CashChangerConst.CHAN_STATUS_JAMOK);
    }


    @Override
    public void onEmptyStatusChanged(final int emptyStatus) {
      wnCashChanger.onEmptyStatusChanged(emptyStatus);
    }


    @Override
    public void onFullStatusChanged(final int fullStatus) {
      wnCashChanger.onFullStatusChanged(fullStatus);
    }


    @Override
    public void onInitializationDone() {
      // Wakes enableDevice, which waits on this monitor until the device reports that
      // initialization is done.
      synchronized (syncDeviceInitialization) {
        syncDeviceInitialization.notify();
      }
    }


    @Override
    public void onCashInAmountChanged(final Map<CoinId, Integer> coinsInByType) {
      // Coins of different CoinIds can map to the same denomination. For example, two variants
      // reported as 3 and 2 both count toward one denomination, giving a total of 5. Non-positive
      // counts are skipped.
      final Map<IDenomination, Integer> counterUpdate = new HashMap<>();
      for (final Map.Entry<CoinId, Integer> mapEntry : coinsInByType.entrySet()) {
        if (mapEntry.getValue() <= 0) {
          continue;
        }
        int newVal = mapEntry.getValue();
        // Throws IllegalArgumentException for a country code without a mapping, which ends
        // processing of this callback.
        final IDenomination key = toDenomination(mapEntry.getKey());
        if (counterUpdate.containsKey(key)) {
          newVal += counterUpdate.get(key);
        }
        counterUpdate.put(key, newVal);
      }
      
      // The whole map is replaced rather than updated in place, so a reader of the volatile field
      // sees either the old snapshot or the new one.
      lastDepositCounter = counterUpdate;
      
      // Deposit update events are only forwarded when beginDeposit requested real-time data.
      if (realTimeDataEnabled) {
        wnCashChanger.onDepositUpdateOccurred();
      }
    }


    @Override
    public void onCashOutAmountChanged(final Map<CoinId, Integer> coinsOutByType) {
      final Map<IDenomination, Integer> counterUpdate = new HashMap<>();
      for (final Map.Entry<CoinId, Integer> mapEntry : coinsOutByType.entrySet()) {
        if (mapEntry.getValue() <= 0) {
          continue;
        }
        int newVal = mapEntry.getValue();
        final IDenomination key = toDenomination(mapEntry.getKey());
        if (counterUpdate.containsKey(key)) {
          newVal += counterUpdate.get(key);
        }
        counterUpdate.put(key, newVal);
      }
      
      lastDispenseCounter = counterUpdate;
            
    }


    @Override
    public void onOutputTrayFullStatusChanged(final boolean isExitCupFull) {
      if (isExitCupFull) {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OUTPUT_TRAY_FULL);
      } else {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OUTPUT_TRAY_NOT_FULL);
      }
    }


    @Override
    public void onOverflowboxFull(final boolean isFull) {
      if (isFull) {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OVERFLOW_BOX_FULL);
      } else {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OVERFLOW_BOX_NOT_FULL);
      }
    }


    @Override
    public void onOverflowboxMissing(final boolean isMissing) {
      if (isMissing) {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OVERFLOW_BOX_MISSING);
      } else {
        wnCashChanger.onDeviceSpecificEventOccurred(WNCashChanger.ExtendedState.OVERFLOW_BOX_PRESENT);
      }
    }
  }// FwApiEventListener

  /**
   * Instance of the callback object to be passed to each device instances.
   */
  private final FwApiEventListener fwApiEventListener = new FwApiEventListener();


  /**
   * Opens the physical device and keeps the port open until {@link #close() }
   * is called.
   *
   * @param opendevice logical name of the device to open
   * @param deviceConfiguration service configuration of the device
   * @throws JposException if the configuration is invalid or opening fails
   */
  @Override
  public void open(final String opendevice, final OSServiceConfiguration deviceConfiguration) throws JposException {
    synchronized (syncDeviceInstantiation) {
      // Nothing to do in case of multiple open calls.
      if (device != null) {
        // A second open keeps the existing device and skips reading the configuration again.
        return;
      }

      readAdapterConfiguration(deviceConfiguration);

      // Instantiate the firmware adapter.
      // Set the instance only when open is successful.
      boolean success = false;
      try {
        device = new Bcr200FwApi(logger, fwApiEventListener);
        // Open connection to the device.
        device.open(opendevice);
        success = true;
      } finally {
        // Clean up held resource in case of exceptions.
        if (!success) {
          // Clears the half-opened instance so that a later open can retry instead of returning
          // early.
          device = null;
        }
      }
    }
  }


  /**
   * Reads the currency code mappings from the service configuration during
   * open.
   * <p>
   * The conversion is done by adapter instances of this class but the
   * conversion tables are global across all service instances!
   *
   * @param deviceConfiguration Service configuration from xml.
   * @throws JposException when configuration does not match specification.
   */
  private void readAdapterConfiguration(final OSServiceConfiguration deviceConfiguration) throws JposException {
    //--- define mapping from local to ISO currency codes ---
    String key = null; //used to shorten the source code lines
    // currencyCodeMappings={local,ISO} , so e.g. 'US:USD' transforms local US currency code into ISO
    key = "currencyCodeMappings";
    final String value = deviceConfiguration.getValue(key);
    if (value != null) {
      synchronized (craneToISOCurrencyCodeMap) {
        for (final String s : value.split(",")) {
          final int i = s.indexOf(":");
          // An index of 0 means an empty local code, and -1 means there is no ':' separator; both
          // make the configuration invalid.
          if (i <= 0) {
            // separator missing or no local code in front of it
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid service configuration: " + key + "=" + value);
          }
          final String left = s.substring(0, i).trim();
          final String right = s.substring(i + 1).trim();
          try {
            // Only the ISO side is validated; the local code is used as it stands after trimming.
            Denomination.validateCurrencyCode(right);
          } catch (IllegalArgumentException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid service configuration: " + key + "=" + value);
          }

          // existing mappings are kept
          if (!craneToISOCurrencyCodeMap.containsKey(left)) {
            craneToISOCurrencyCodeMap.put(left, right);
          }
        }
      }
    }

  }


  @Override
  public void close() throws JposException {
    synchronized (syncDeviceInstantiation) {
      if (device != null) {
        try {
          device.close();
        } catch (Exception e) {
          logger.warn("Ignored Exception: closing device / close() failed unexpectedly due to " + e.getMessage(), e);
        }
        // The device is cleared even if close threw, so that a later open creates a new instance.
        device = null;
      }
    }
  }


  @Override
  public void claimDevice(final int timeout) throws JposException {
    device.connect(timeout);
  }


  @Override
  public void releaseDevice() throws JposException {
    device.disconnect();
  }

  /**
   * Synchronization object used to wait for device initialization done
   * notification after open() call.
   */
  private final Object syncDeviceInitialization = new Object();


  /**
   * Enables the physical device and waits until the device initialization is
   * done.
   *
   * @param powerNotifyEnabled TRUE if power notify is enabled otherwise FALSE
   * @throws JposException with code 112 if the device initialization is not
   * done within the configured timeout
   */
  @Override
  public void enableDevice(final boolean powerNotifyEnabled) throws JposException {
    this.powerNotifyEnabled = powerNotifyEnabled;

    // wait for initialization done
    final long stopTime = System.currentTimeMillis() + confDeviceInitializationTimeout;
    long remainingTimeout = confDeviceInitializationTimeout;
    while (remainingTimeout > 0) {

      // wait for initialization done
      synchronized (syncDeviceInitialization) {
        // The state is checked while holding the monitor, so a notify sent before the wait starts
        // is not lost.
        if (!device.isInitialized()) {
          try {
            syncDeviceInitialization.wait(remainingTimeout);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }

      // check initialization done or timed out
      if (device.isInitialized()) {
        break;
      }
      final long delta = stopTime - System.currentTimeMillis();
      // Leaves the loop if the clock moves backward, because the remaining time would otherwise
      // grow.
      if (delta > remainingTimeout) {
        break;
      }

      // woken up before initialization was done, wait for the remaining time
      remainingTimeout = delta;
    }
    
    // check initialization successful
    if (!device.isInitialized()) {
      // Code 112 is raised after the configured timeout, 30000 ms by default, and the cash box
      // list is left unchanged.
      throw new JposException(JposConst.JPOS_E_TIMEOUT, "wait for device initialization timed out");
    }
    
    // Refreshes the cash boxes on every enable; callers keep a read-only view of this same list,
    // so they see the update.
    cashBoxList.clear();
    cashBoxList.addAll(device.getCashBoxes());
  }


  /**
   * Disables the physical device.
   *
   * @throws JposException not thrown by this implementation
   */
  @Override
  public void disableDevice() throws JposException {
    powerNotifyEnabled = false;
  }


  /**
   * Checks the health of the physical device.
   *
   * @return never returns
   * @throws JposException always, since health checks are not supported by
   * this service
   */
  @Override
  public String checkHealthInternal() throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported by service");
  }


  /**
   * Checks the health of the physical device.<br>
   *
   * @return never returns
   * @throws JposException always, see {@link #checkHealthInternal() }
   */
  @Override
  public String checkHealthExternal() throws JposException {
    return checkHealthInternal();
  }


  /**
   * Checks the health of the physical device.
   *
   * @return never returns
   * @throws JposException always, see {@link #checkHealthInternal() }
   */
  @Override
  public String checkHealthInteractive() throws JposException {
    return checkHealthInternal();
  }


  /**
   * Returns the descriptors of the direct IO commands supported by this
   * device, which are none.
   *
   * @return an empty list
   */
  public List<DirectIOCommandDescriptor> directIO999() {
    return new ArrayList<>();
  }


  /**
   * Forwards the direct IO command to the corresponding direct IO command
   * implementation.
   *
   * @param command Direct I/O command number.
   * @param data Direct I/O command integer data.
   * @throws JposException since no direct IO command is supported.
   */
  @Override
  public void directIO(final int command, final int[] data, final Object obj) throws JposException {
    switch (command) {
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported by service");
    }
  }


  /**
   * supports deposit?
   *
   * @return TRUE
   */
  @Override
  public boolean getCapDeposit() {
    return true;
  }


  /**
   * supports jammed?
   *
   * @return TRUE
   */
  @Override
  public boolean getCapJamSensor() {
    return true;
  }


  /**
   * get dispense targets supported by the device
   * and return them as list of {@link IDispenseTarget}
   * @return dispense targets supported
   */
  @Override
  public List<IDispenseTarget> getDispenseTargets() {
    return targetList;
  }


  @Override
  public boolean getCapNearFullSensor() {
    return true;
  }


  @Override
  public boolean getCapNearEmptySensor() {
    return true;
  }


  @Override
  public boolean getCapFullSensor() {
    return true;
  }


  @Override
  public boolean getCapEmptySensor() {
    return true;
  }


  @Override
  public boolean getCapRepayDeposit() {
    return false;
  }


  @Override
  public boolean getCapPauseDeposit() {
    return false;
  }


  @Override
  public boolean getCapDepositDataEvent() {
    return true;
  }
  

  @Override
  public boolean getCapRealTimeData() {
    return true;
  }
 
  @Override
  public void dispenseAmount(final String currencyCode, final int amount, final IDispenseTarget target) throws JposException {
    device.dispenseAmount(amount, currencyCode);
  }


  @Override
  public void emptyCashBoxes(final List<String> cashBoxesToEmpty, final IDispenseTarget target) throws JposException {
    device.emptyCashBoxes(cashBoxesToEmpty);
  }


  @Override
  public void dispenseCash(final Map<IDenomination, Integer> counter, final IDispenseTarget exit) throws JposException {
    device.dispense(counter);
  }


  @Override
  public boolean isDepositJam() {
    return device.isCurrentlyJamed();
  }


  @Override
  public void stopDeposit() throws JposException {
    device.stopDeposit();
  } // End of stopDeposit()


  @Override
  public void pauseDeposit() throws JposException {
    throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
  } // End of pauseDeposit()


  @Override
  public void restartPausedDeposit() throws JposException {
    throw new JposException(JposConst.JPOS_E_FAILURE, "internal error");
  } // End of restartPausedDeposit()


  @Override
  public void finalizeDeposit(final boolean repayDeposit) throws JposException {
    if (repayDeposit) {
      logger.warn("finalizeDeposit(repayDeposit==TRUE) called unexpectedly");
    }
  } // End of finalizeDeposit()


  @Override
  public void beginDeposit(final boolean realTimeData) throws JposException {
    realTimeDataEnabled = realTimeData;
    device.startDeposit();
  } // End of beginDeposit()


  @Override
  public void resetDepositDelta() {
    // Clears the current snapshot in place; a later deposit callback replaces it with a new map.
    lastDepositCounter.clear();
  }

  
  @Override
  public Map<IDenomination, Integer> getDepositDelta() {
    // Returns a read-only view of the current snapshot. The view does not follow later
    // replacements of the field, but it does reflect a reset.
    return Collections.unmodifiableMap(lastDepositCounter);
  }
  
  
  @Override
  public void resetDispenseDelta() {
    lastDispenseCounter.clear();
  }
  
  @Override
  public Map<IDenomination, Integer> getDispenseDelta() {
    return Collections.unmodifiableMap(lastDispenseCounter);
  }
  
  
  @Override
  public void abortProcessing() {
    // Both aborts are always attempted; a failure of the first does not prevent the second.
    try {
      device.abortDeposit();
    } catch (Exception ex) {
      logger.warn("Ignored Internal Exception: caught unexpected Exception: " + ex.getMessage(), ex);
    }
    try {
      device.abortDispense();
    } catch (Exception ex) {
      logger.warn("Ignored Internal Exception: caught unexpected Exception: " + ex.getMessage(), ex);
    }
  }


  @Override
  public List<ICashBox> getCashBoxList() {
    return unmodifiableCashBoxList;
  }
  

  @Override
  public boolean getCapPayInPayOut() {
    return false;
  }
  
  @Override
  public void payInPayOut(final int amountToDeposit, final String currencyCode, final IDispenseTarget dispenseTarget, final boolean realTimeDataEnabled) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not (yet) implemented");
  }

  
  @Override
  public void payInPayOutAbort(final boolean rejectMoney) {
    
  }

  @Override
  public void setCashBoxCounter(final String cashBoxName, final String counter) throws JposException {
    device.setCashBoxCounter(cashBoxName, counter);
  }


  @Override
  public void setCashBoxThresholds(final String cashBoxName, final String thresholds) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation not (yet) implemented");
  }


}
