package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.log.WNLogger;
import com.wn.retail.dal.c1010.config.Configuration;
import com.wn.retail.dal.c1010.data.PowerState;
import com.wn.retail.dal.c1010.exception.DalException;
import com.wn.retail.dal.c1010.fwapi.CcTalkDeviceProxy;
import com.wn.retail.dal.c1010.fwapi.IFwApiEventListener;
import com.wn.retail.dal.c1010.fwapi.cctalk.Command;
import com.wn.retail.dal.c1010.fwapi.io.IIOAdapter;
import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.WNCashChanger;
import com.wn.retail.jpos113.cashchanger.bcr200.data.ActivityRegister;
import com.wn.retail.jpos113.cashchanger.bcr200.data.CoinId;
import com.wn.retail.jpos113.cashchanger.bcr200.data.ControllerManifest;
import com.wn.retail.jpos113.cashchanger.bcr200.data.DepositResult;
import com.wn.retail.jpos113.cashchanger.bcr200.data.DispenseRequest;
import com.wn.retail.jpos113.cashchanger.bcr200.data.ErrorStatus;
import com.wn.retail.jpos113.cashchanger.bcr200.data.HopperBalance;
import com.wn.retail.jpos113.cashchanger.bcr200.data.MoneyOutResult;
import com.wn.retail.jpos113.cashchanger.bcr200.data.PeripheralIndex;
import com.wn.retail.jpos113.cashchanger.bcr200.data.SelfTestResult;
import com.wn.retail.jpos113.cashchanger.bcr200.data.VariableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * This is the central interface between the WN generic JPOS Cash Changer service and the controlled BCR200 device.
 * </p>
 * You must invoke open(String) on this object prior to performing a connection via {@link #connect(int)}.
 * You may re-connect to the device by invoking {@link #connect(int)} again after disconnect() has been invoked.
 * </p>
 * Once connected, most methods are blocking, utilizing a connection timeout and an additional operation timeout.
 * Namely, the connection timeout is used to defend communication issues that occur sending commands to the device
 * via the serial connection. The operation timeout is used to limit busy waiting in case pending operations do not
 * finish expectedly.
 */
public final class Bcr200FwApi
{
   /**
    * see EventListener for details.
    */
   private final EventListener eventListener;

   /**
    * Logging interface. This object is used to log information, warnings, debug information, and errors.
    */
   private final WNLogger logger;

   /**
    * The connector thread communicating with the device; null if not connected.
    */
   private DeviceConnectorBCR200 deviceConnector = null;

   private String openName = null;

   /**
    * This synchronisation object is used to coordinate connect and disconnect operations.
    */
   private final Object syncConnectDisconnect = new Object();

   /**
    * The following variable defines the read timeout for sending a cTalk command and receiving the response
    * from the counterpart.
    */
   private final int confSendCommandReadTimeout = 5000;

   /**
    * The following variable defines the write timeout for sending a cTalk command to the counterpart.
    */
   private final int confSendCommandWriteTimeout = 5000;

   /**
    * When issuing a dispense, this timeout defines the maximum time allowed for waiting to finish during which
    * it is not reporting any status item.
    */
   private final int confDispenseOfflineTimeout = 30000;

   /**
    * When issuing a deposit, this timeout defines the maximum time interval allowed for waiting to finish during
    * which it is not reporting any status item.
    */
   private final int confStartDepositOfflineTimeout = 30000;

   /**
    * When issuing stopDeposit(), this timeout defines the maximum time allowed for waiting to finish during
    * which it is not reporting any status item.
    */
   private final int confStopDepositOfflineTimeout = 30000;

   /**
    * When issuing a dispense, this timeout defines the maximum time interval for waiting until new device
    * counter values are requested. The timeout is used to minimize the amount of counter update requests
    * and related delays due to bus transfers.
    */
   private final int confDispenseDeltaUpdateDelay = 1000;



   /**
    * Constructor. It merely stores the specified parameters.
    *
    * @param logger the logger used to log information, warnings and errors
    * @param eventListener the listener to receive status updates
    */
   public Bcr200FwApi(final WNLogger logger, final EventListener eventListener)
   {
      this.logger = logger;
      this.eventListener = eventListener;
   }

   /**
    * Opens this controller for later usage. This function only can be called if not yet connected to the
    * peripheral via {@link #connect(int)}.
    *
    * @param openName the open name for which connect() will be performed later
    */
   public void open(final String openName)
   {
      this.openName = openName;
   }

   /**
    * @see Bcr200FwApi#open(String)
    */
   public void close()
   {
      // do nothing
   }

   /**
    * Performs a connection and general initialization of this object for later usage.
    *
    * @param claimInterfaceTimeout not used by this driver
    *
    * @throws JposException if connection to the device cannot be established
    *
    * @see #disconnect()
    */
   public void connect(final int claimInterfaceTimeout) throws JposException
   {
      // Connecting twice does nothing; a new connector is made only when none exists. It is
      // stored only once started, so a failed connect can be retried.
      synchronized(syncConnectDisconnect) {
         if (deviceConnector == null) {
            DeviceConnectorBCR200 connector = new DeviceConnectorBCR200(logger, openName);
            connector.startConnection();
            deviceConnector = connector;
         }
      }
   }

   /**
    * Disconnects this component from the peripheral, freing up any resources possibly allocated during previous
    * {@link #connect(int)} operation. After calling this method, a re-connection to the peripheral is possible by
    * calling {@link #connect(int)} again. Thus, the object is back in a state as not being connected.<br>
    * Note this method will not fail if not yet connected, as it will just do nothing (so it's idempotent).
    *
    * @throws JposException if this object was connected and disconnection fails
    *
    * @see #connect(int)
    */
   public void disconnect() throws JposException
   {
      synchronized(syncConnectDisconnect) {
         // The connector reference is dropped after stopping. A later connect makes a fresh
         // connector, with initialization required again.
         if (deviceConnector != null) {
            deviceConnector.stopConnection();
            deviceConnector = null;
         }
      }
   }

   /**
    * @param cashBoxesToEmpty JPOS names of cash boxes to be emptied, e.g. "Hopper-1"
    *
    * @throws JposException if an unknown cash box is specified or emptying fails
    */
   public void emptyCashBoxes(final List<String> cashBoxesToEmpty) throws JposException
   {
      List<Integer> hoppersToBeEmptied = new ArrayList<Integer>();
      for(String name : cashBoxesToEmpty) {

         // Each name matches only if that hopper is fitted, so a fitted-hopper name is accepted in
         // any letter case. An unknown name stops the whole request before anything is dispensed.
         if(name.equalsIgnoreCase("Hopper-1") && hopperMap.containsKey(Integer.valueOf(1))) {
            hoppersToBeEmptied.add(Integer.valueOf(1));
            continue;
         }

         if(name.equalsIgnoreCase("Hopper-2") && hopperMap.containsKey(Integer.valueOf(2))) {
            hoppersToBeEmptied.add(Integer.valueOf(2));
            continue;
         }

         if(name.equalsIgnoreCase("Hopper-3") && hopperMap.containsKey(Integer.valueOf(3))) {
            hoppersToBeEmptied.add(Integer.valueOf(3));
            continue;
         }

         if(name.equalsIgnoreCase("Hopper-4") && hopperMap.containsKey(Integer.valueOf(4))) {
            hoppersToBeEmptied.add(Integer.valueOf(4));
            continue;
         }

         if(name.equalsIgnoreCase("Hopper-5") && hopperMap.containsKey(Integer.valueOf(5))) {
            hoppersToBeEmptied.add(Integer.valueOf(5));
            continue;
         }

         if(name.equalsIgnoreCase("Hopper-6") && hopperMap.containsKey(Integer.valueOf(6))) {
            hoppersToBeEmptied.add(Integer.valueOf(6));
            continue;
         }

         throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown or unsupported cash box specified for empty() operation: " + name);
      }

      DispenseRequest dispenseRequest = new DispenseRequest(hoppersToBeEmptied);
      try {
         deviceConnector.dispense(dispenseRequest);
         logger.info("emptyHopper successful: " + dispenseRequest);

      } catch(JposException je) {
         logger.error("emptyHopper failed: " + dispenseRequest, je);
         throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "empty hoppers failed: " + je.getMessage(), je);
      }
   }


   public void dispenseAmount(final int amount, final String currencyCode) throws JposException
   {
      DispenseRequest dispenseRequest = new DispenseRequest(amount);
      try {
         deviceConnector.dispense(dispenseRequest);
         logger.info("dispenseAmount successful: " + dispenseRequest);

      } catch(JposException je) {
         logger.error("dispenseAmount failed: " + dispenseRequest, je);
         throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "dispense amount failed: " + je.getMessage(), je);
      }
   }

   public void dispense(final Map<IDenomination, Integer> counter) throws JposException
   {
      Map<Integer, Integer> hopperIndexToCounterMap = new HashMap<Integer, Integer>();
      // Denominations found in the same hopper are added together into one count per hopper index.
      // The first hopper that holds the denomination is used.
      for(Map.Entry<IDenomination, Integer> entry : counter.entrySet()) {
         Hopper hopper = getHopperContaining(entry.getKey());
         int count = entry.getValue().intValue();
         if (hopperIndexToCounterMap.containsKey(hopper.getIndex())) {
            count += hopperIndexToCounterMap.get(hopper.getIndex()).intValue();
         }
         hopperIndexToCounterMap.put(hopper.getIndex(), count);
      }

      DispenseRequest dispenseRequest = new DispenseRequest(hopperIndexToCounterMap);
      try {
         deviceConnector.dispense(dispenseRequest);
         logger.info("dispenseFromHoppers successful: " + dispenseRequest);

      } catch(JposException je) {
         logger.error("dispenseFromHoppers failed: " + dispenseRequest, je);
         throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "dispense from hoppers failed: " + je.getMessage(), je);
      }
   }


   private Hopper getHopperContaining(IDenomination denom) throws JposException
   {
      for(Hopper hopper : hopperMap.values()) {
         if (hopper.contains(denom)) {
            return hopper;
         }
      }
      throw new JposException(JposConst.JPOS_E_FAILURE, "no hopper for denom found");
   }

   public boolean isCurrentlyJamed()
   {
      // Null means no jam status has been received yet; this is reported as not jammed.
      return statusHandler.isCurrentlyJamed == null ? false : statusHandler.isCurrentlyJamed.booleanValue();
   }

   public void startDeposit() throws JposException
   {
      deviceConnector.startDeposit();
   }

   public void stopDeposit() throws JposException
   {
      deviceConnector.stopDeposit();
   }

   public void abortDeposit()
   {
      try {
         // Only a running deposit is inhibited. Failures are logged and swallowed, so this method
         // never throws.
         if (statusHandler.isDepositing) {
            deviceConnector.cmdModifyInhibitStatus((byte)0, (byte)0);
         }
      } catch (Exception e) {
         logger.warn("Ignored Exception: abortDeposit() failed due to " + e.getMessage());
      } finally {
         // The deposit state is released even if inhibiting failed, so later operations are allowed.
         statusHandler.setDepositDone();
      }
   }

   public void abortDispense()
   {
      // not supported
   }


   private static final Command CMD_RESET_DEVICE                  = new Command("ResetDevice",                     0x37, 0x01, 0x01);
   private static final Command CMD_SIMPLE_POLL                   = new Command("SimplePoll",                      0x37, 0x01, 0xfe);
   private static final Command CMD_REQUEST_VARIABLE_SET          = new Command("RequestVariableSet",              0x37, 0x01, 0xf7);
   private static final Command CMD_REQUEST_ACTIVITY_REGISTER     = new Command("RequestActivityRegister",         0x37, 0x01, 0x7b);
   private static final Command CMD_REQUEST_MONEY_IN              = new Command("RequestMoneyIn",                  0x37, 0x01, 0x80);
   private static final Command CMD_CLEAR_MONEY_COUNTERS          = new Command("ClearMoneyCounters",              0x37, 0x01, 0x7e);
   private static final Command CMD_VERIFY_MONEY_OUT              = new Command("VerifyMoneyOut",                  0x37, 0x01, 0x7c);
   private static final Command CMD_REQUEST_CASH_BOX_VALUE        = new Command("RequestCashBoxValue",             0x37, 0x01, 0x75);
   private static final Command CMD_PERFORM_SELF_TEST             = new Command("PerformSelfTest",                 0x37, 0x01, 0xE8);
   private static final Command CMD_REQUEST_ERROR_STATUS          = new Command("RequestErrorStatus",              0x37, 0x01, 0x7a);
   private static final Command CMD_REQUEST_COINS_IN_BY_TYPE      = new Command("RequestCoinsInByType",            0x37, 0x01, 0x52);

   /**
    * This map contains all configured hopper device controllers, accessed by their hopper indexes (1 based).
    */
   private final Map<Integer, Hopper> hopperMap = new HashMap<Integer, Hopper>();

   /**
    * This map contains all supported coin types, accessed by their device-specific coin type numbers (1 based).
    */
   private final Map<Integer, CoinId> coinIdMap = new HashMap<Integer, CoinId>();

   /**
    * This object controls the overflow box, utilizing a single system-wide cash box for representing the
    * amount and coins found in the overflow box.
    */
   private OverflowBox overflowBox = null;


   /**
    * This class combines the fucntions for connection to and communicating with the cTalk device.
    * </p>
    * It is realized as a thread connecting to the device and subsequently polling the device for
    * device state changes, coin/banknote acceoptance listening as well as processing device
    * commands of general utility.
    * </p>
    * The logic is sub-divided into two parts:
    * <ul>
    *   <li>a connection part exported via {@link DeviceConnectorBCR200#startConnection()} and {@link DeviceConnectorBCR200#stopConnection()}</li>
    *   <li>and a thread main function {@link DeviceConnectorBCR200#run()}</li>
    * </ul>
    *
    */
   private class DeviceConnectorBCR200 extends Thread
   {
      /**
       * This flag signals the thread run() method to terminate. Set from outside.
       */
      private volatile boolean shouldFinish = false;

      /**
       * This synchronization object is used in run() to wait between polling cycles.
       */
      private final Object syncWait = new Object();

      /**
       * This object provides the communications with the peripheral.
       */
      private CcTalkDeviceProxy deviceProxy = null;

      /**
       * Used to store a logger.
       */
      private final WNLogger logger;

      private final String openName;

      /**
       * This flag signals the device requires a re-initialization.
       */
      private volatile boolean initRequired = true;

      /**
       * Stores the most recently received device state values.
       */
      private ActivityRegister lastKnownStatus = null;

      /**
       * Stores the most recently received error status values.
       */
      private ErrorStatus lastKnownErrorStatus = null;

      /**
       * Theses objects are informed about status changes as soon as a status was read from the device.
       */
      private final List<IInternalStatusListener> internalStatusListener = new ArrayList<IInternalStatusListener>();

      private DepositResult lastDepositResult = new DepositResult();

      private DeviceConnectorBCR200(final WNLogger logger, final String openName)
      {
         this.logger = logger;
         this.openName = openName;
      }

      /**
       * This method orders the controlled peripheral to dispense the amount according to the specified dispense request.
       *
       * @param dispenseRequest specifies the denominations to dispense
       *
       * @throws JposException if the operation fails due to communication or hardware problems
       *
       * @see #startDeposit()
       */
      private void dispense(final DispenseRequest dispenseRequest) throws JposException
      {
         final List<ActivityRegister> statusList = new ArrayList<ActivityRegister>();
         final List<ErrorStatus>      errorStatusList = new ArrayList<ErrorStatus>();
         final Object syncListAccess = new Object();

         // Status updates are queued by the poll thread and taken off here in arrival order. The
         // two lists are always added to and removed from together under syncListAccess, so their
         // entries stay paired.
         final IInternalStatusListener l = new IInternalStatusListener() {
            @Override public void onStatusUpdated(ActivityRegister status, ErrorStatus errorStatus) {
               synchronized(syncListAccess) {
                  statusList.add(status);
                  errorStatusList.add(errorStatus);
                  syncListAccess.notify();
               }
            }
         };


         // ensure the current device status is known
         ActivityRegister status = lastKnownStatus;
         ErrorStatus errorStatus = lastKnownErrorStatus;
         if(status == null || errorStatus == null) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Internal Error: current device status unknown");
         }

         // dispense not possible if exit cup is currently full
         if(status.isExitCupFull()) {
            throw new JposException(JposConst.JPOS_E_FAILURE, WNCashChanger.ExtendedState.OUTPUT_TRAY_FULL.code(), "dispense not allowed as exit cup is full");
         }

         // dispense not possible if currently an hardware error is present that prevents dispensing
         if(    errorStatus.isGeneralSystemFault()
             || errorStatus.isHopperFault()
             || errorStatus.isHopperJam()
             || errorStatus.isHopperFraudAttempt() )
         {
            throw new JposException(JposConst.JPOS_E_FAILURE, "dispense not possible due to hardware error: " + errorStatus.toString());
         }

         // From here until setDispenseDone in the finally block, deposits and counter updates are
         // refused by the status handler. The checks above throw before this point, so they leave
         // no state behind.
         statusHandler.requestDispense();
         try {

            // obtain the command required to dispense the specified amount
            // perform the dispense by processing all dispense commands obtained
            Command dispenseCommands[] = dispenseRequest.getCommands();
            int loopCnt = 0;
            while(loopCnt < dispenseCommands.length) {
               if(loopCnt == 0) {
                  // Clear cash paid out and cash received counters prior to initiating dispense
                  cmdClearMoneyCounters();

                  // Baselines are captured once, before the first command only. Later commands
                  // measure against the same starting point, so the dispensed totals add up over
                  // the whole request.
                  for(Hopper hopper : hopperMap.values()) {
                     // We first need to request the values of the coin dispensed audit counter and the hopper balance
                     // , so that we can calculate the change during serial dispense with more than one dispense command
                     dispenseRequest.setInitialCoinsDispensedAuditCounter(hopper, cmdRequestAuditCounterDispensedCoins(hopper));
                     dispenseRequest.setInitialHopperBalance(hopper, cmdRequestHopperBalance(hopper));
                  }
               }

               sendAckedCommand(dispenseCommands[loopCnt]);
               // The listener is registered after the first command has been acknowledged and
               // stays registered for every following command. Status updates that arrive before
               // the first acknowledge are not queued.
               if(loopCnt == 0) {
                  synchronized(internalStatusListener) {
                     internalStatusListener.add(l);
                  }
               }

               // These counters restart for every dispense command. The dispensed-coins event is
               // only raised when the amount differs from the previous report, so with several
               // commands the first update of each new command is compared against zero.
               long timeOfLastCounterUpdate = System.currentTimeMillis();
               long lastKnownDispensedAmount = 0;
               // Only positive wall-clock steps are added, so a backwards clock change cannot
               // shorten the minimum wait. Because of that wait, a dispense is never judged done
               // within about two seconds of sending its command, even if the device reports idle
               // at once.
               long dispenseDuration = 0;  // in msec
               boolean isDispenseDone = false;
               while(true) {
                  long t1 = System.currentTimeMillis();

                  status = null;
                  errorStatus = null;

                  // Retrieve the device status information
                  synchronized(syncListAccess) {
                     if(statusList.size() > 0) {
                        status = statusList.remove(0);
                        errorStatus = errorStatusList.remove(0);

                     } else {
                        try {
                           syncListAccess.wait(500L);
                        } catch(InterruptedException ie) {
                           Thread.currentThread().interrupt();
                        }
                     }
                  }


                  // Update the hopper balance and coins dispensed audit counters every second
                  long delta = System.currentTimeMillis() - timeOfLastCounterUpdate;
                  // A negative delta means the clock went backwards. It also forces a refresh, so
                  // a clock jump can never stall counter updates for long.
                  if(delta < 0 || delta > confDispenseDeltaUpdateDelay) {
                     logger.debug("updating hopper dispenses, lastKnownDispensedAmount=" + lastKnownDispensedAmount);
                     for(Hopper hopper : hopperMap.values()) {
                        dispenseRequest.setCurrentHopperBalance(hopper, cmdRequestHopperBalance(hopper));
                        dispenseRequest.setCurrentAuditCounterDispensedCoins(hopper, cmdRequestAuditCounterDispensedCoins(hopper));
                     }
                     timeOfLastCounterUpdate = System.currentTimeMillis();
                     if (lastKnownDispensedAmount != dispenseRequest.getDispensedAmount()) {
                        logger.debug("hopper dispenses has been updated, creating event; lastKnownDispensedAmount=" + lastKnownDispensedAmount);
                        eventListener.onCashOutAmountChanged(dispenseRequest.getDispensedCoins());
                        lastKnownDispensedAmount = dispenseRequest.getDispensedAmount();
                     }
                  }


                  // If we received a new generic status from the cTalk device check if dispensing is done
                  if(status != null) {
                     if(status.isProcessingMoneyOut()) {
                        // continue waiting
                        continue;
                     }
                     if(status.isEntryFlapOpen()) {
                        // continue waiting
                        continue;
                     }
                     if(status.isExitCupFull()) {
                        // some coins pending on exit cup
                        // continue waiting
                        continue;
                     }
                     isDispenseDone = true;
                  }

                  // Give some time for dispense counter update, then verify dispense and return
                  if(isDispenseDone && dispenseDuration > 2000) {
                     for(Hopper hopper : hopperMap.values()) {
                        dispenseRequest.setCurrentAuditCounterDispensedCoins(hopper, cmdRequestAuditCounterDispensedCoins(hopper));
                        dispenseRequest.setCurrentHopperBalance(hopper, cmdRequestHopperBalance(hopper));
                     }
                     MoneyOutResult result = cmdRequestVerifiedMouneyOut();
                     dispenseRequest.setMoneyOutResult(result);

                     if(dispenseRequest.isEmptyRequest() || result.getUnpaidAmount() == 0) {
                        // sucessful completion reached
                        if (lastKnownDispensedAmount != dispenseRequest.getDispensedAmount()) {
                           logger.debug("hopper dispenses has been updated, creating event; lastKnownDispensedAmount=" + lastKnownDispensedAmount);
                           eventListener.onCashOutAmountChanged(dispenseRequest.getDispensedCoins());
                           lastKnownDispensedAmount = dispenseRequest.getDispensedAmount();
                        }
                        ++loopCnt;
                        break;

                     } else {
                         throw new JposException(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE, "dispense not successfull due to cash shortage: " + result.toString());
                     }
                  }

                  // The offline timeout counts from the last status the poll thread received, not
                  // from the start of the dispense. A device that keeps sending status never trips
                  // it, however long the dispense takes.
                  if(statusHandler.getOfflineTime() > confDispenseOfflineTimeout) {
                     throw new JposException(JposConst.JPOS_E_OFFLINE, "dispense failed as device is offline");
                  }

                  long t2 = System.currentTimeMillis();
                  if (t2 > t1) {
                     dispenseDuration += (t2 - t1);
                  }
               }

            }

         } catch(JposException je) {
            throw je;

         } catch(Throwable t) {
            logger.error("InternalError: Caught unexpected exception while dispensing: " + t.getMessage(), t);
            throw new JposException(JposConst.JPOS_E_FAILURE, "dispense failed due to unexpected exception: " + t.getMessage());

         } finally {
            try {
               updateHopperInventories();
            } catch (Throwable t) {
               logger.error("Caught unexpected exception while query  hopper inventory: " + t.getMessage(), t);
               hopperInventoryUpdateRequired = true;
            }
            statusHandler.setDispenseDone();

            if(l != null) {
               synchronized(internalStatusListener) {
                  internalStatusListener.remove(l);
               }
            }
         }
      }

      /**
       * Sends the startDeposit command to the device. The method is blocking and will return either successfully
       * or by throwing on JposException.
       *
       * @throws IllegalArgumentException declared for callers, not thrown directly
       * @throws JposException if the current device state does not allow for deposit to be started, or the operation
       *         failed due to unexpected state change or communication issue
       */
      public void startDeposit() throws IllegalArgumentException, JposException
      {
         final List<ActivityRegister> statusList = new ArrayList<ActivityRegister>();
         final List<ErrorStatus>      errorStatusList = new ArrayList<ErrorStatus>();
         final Object syncListAccess = new Object();

         final IInternalStatusListener l = new IInternalStatusListener() {
            @Override public void onStatusUpdated(ActivityRegister status, ErrorStatus errorStatus) {
               synchronized(syncListAccess) {
                  statusList.add(status);
                  errorStatusList.add(errorStatus);
                  syncListAccess.notify();
               }
            }
         };

         // ensure the current device status is known
         ActivityRegister status = lastKnownStatus;
         ErrorStatus errorStatus = lastKnownErrorStatus;
         long depositStartDuration = 0;            // for timeout of startDeposit()
         // The deposit state is claimed before the status checks. Each failure path, both catch
         // blocks, releases it again. On success it stays held until stopDeposit.
         statusHandler.requestDeposit();
         // A new result object replaces the previous one, so amounts reported by
         // processStatusUpdate cover only this deposit.
         lastDepositResult = new DepositResult();
         try {
            if(status == null || errorStatus == null) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "Internal Error: current device status unknown");
            }
            if(status.isExitCupFull()) {
               // deposit not possible as exit cup is full
               throw new JposException(JposConst.JPOS_E_FAILURE, WNCashChanger.ExtendedState.OUTPUT_TRAY_FULL.code(), "deposit not allowed as exit cup is full");
            }
            if(errorStatus.isCashBoxFull()) {
               // deposit not possible as overflow box is full
               throw new JposException(JposConst.JPOS_E_FAILURE, WNCashChanger.ExtendedState.OVERFLOW_BOX_FULL.code(), "deposit not allowed as overflow box is full");
            }
            if(errorStatus.isCashBoxMissing()) {
               // deposit not possible as overflow box is missing(e.g. not properly inserted)
               throw new JposException(JposConst.JPOS_E_FAILURE, WNCashChanger.ExtendedState.OVERFLOW_BOX_MISSING.code(), "deposit not allowed as overflow box is missing");
            }
            if(    errorStatus.isGeneralSystemFault()
                || errorStatus.isHopperFault()
                || errorStatus.isHopperJam()
                || errorStatus.isHopperFraudAttempt()
                || errorStatus.isAcceptorFault()
                || errorStatus.isAcceptorFraudAttempt()
                || errorStatus.isAcceptorJam()
                || errorStatus.isAcceptorOptoFault()
                || errorStatus.isCashBoxFull()
                || errorStatus.isCashBoxMissing() )
            {
               throw new JposException(JposConst.JPOS_E_FAILURE, "deposit not possible due to hardware error: " + errorStatus.toString());
            }

            cmdClearMoneyCounters();
            // The listener is added before acceptance is enabled, so the start is not missed.
            synchronized(internalStatusListener) {
               internalStatusListener.add(l);
            }
            // Both inhibit bytes are set to 0xff to enable acceptance. The deposit counts as
            // started only once the poll thread reports money-in processing.
            cmdModifyInhibitStatus((byte)0xff, (byte)0xff);

            while(true) {
               long t1 = System.currentTimeMillis();

               // Retrieve the device status information
               status = null;
               errorStatus = null;
               synchronized(syncListAccess) {
                  if(statusList.size() > 0) {
                     status = statusList.remove(0);
                     errorStatus = errorStatusList.remove(0);
                  } else {
                     try {
                        syncListAccess.wait(500L);
                     } catch(InterruptedException ie) {
                        Thread.currentThread().interrupt();
                     }
                  }
               }

               if(status != null) {
                  if(status.isProcessingMoneyIn()) {
                     // the deposit process just got started => exit waiting
                     break;
                  }
               }

               if(statusHandler.getOfflineTime() > confStartDepositOfflineTimeout) {
                  throw new JposException(JposConst.JPOS_E_OFFLINE, "beginDeposit() failed as device is offline");
               }

               long t2 = System.currentTimeMillis();
               if (t2 > t1) {
                  depositStartDuration += (t2 - t1);
               }

               // The start wait is limited by the command write timeout (5000 ms) as well as by
               // the offline timeout. Only positive time steps are counted, so for example ten 500
               // ms waits with no status reach the limit.
               if (depositStartDuration > confSendCommandWriteTimeout) {
                  throw new JposException(JposConst.JPOS_E_TIMEOUT, "startDeposit() timed out");
               }
            }

         } catch(JposException je) {
            statusHandler.setDepositDone();
            throw je;

         } catch(Throwable t) {
            statusHandler.setDepositDone();
            logger.error("Caught unexpecetd exception while starting deposit: " + t.getMessage(), t);
            throw new JposException(JposConst.JPOS_E_FAILURE, "startDeposit() failed due to unexpected exception: " + t.getMessage());

         } finally {
            if(l != null) {
               synchronized(internalStatusListener) {
                  internalStatusListener.remove(l);
               }
            }
         }
      }

      /**
       * Sends the stopDeposit command to the device. The method is blocking and will return either successfully
       * or by throwing on JposException.
       *
       * @throws JposException if the operation failed due to unexpected state change or communication issue
       */
      public void stopDeposit() throws JposException
      {
         final List<ActivityRegister> statusList = new ArrayList<ActivityRegister>();
         final Object syncListAccess = new Object();

         final IInternalStatusListener l = new IInternalStatusListener() {
            @Override public void onStatusUpdated(ActivityRegister status, ErrorStatus errorStatus) {
               synchronized(syncListAccess) {
                  statusList.add(status);
                  syncListAccess.notify();
               }
            }
         };

         ActivityRegister status = lastKnownStatus;
         try {
            synchronized(internalStatusListener) {
               internalStatusListener.add(l);
               // An unchanged status is not delivered, so the last known one is looked at first,
               // e.g. for a device that is idle already.
               statusList.add(lastKnownStatus);
            }

            // Acceptance is disabled only when a deposit is active. The wait then lasts until the
            // device is idle: not accepting money, flap closed, belt stopped and exit cup not
            // full. There is no overall time limit here, only the offline timeout.
            if (statusHandler.isDepositing) {
               deviceConnector.cmdModifyInhibitStatus((byte)0, (byte)0);
            }

            while(true) {

               // Retrieve the device status information
               status = null;
               synchronized(syncListAccess) {
                  if(statusList.size() > 0) {
                     status = statusList.remove(0);
                  } else {
                     try {
                        syncListAccess.wait(500L);
                     } catch(InterruptedException ie) {
                        Thread.currentThread().interrupt();
                     }
                  }
               }

               if(status != null) {
                  if(   status.isProcessingMoneyIn()
                     || status.isEntryFlapOpen()
                     || status.isSingulatorBeltRunning()
                     || status.isExitCupFull())
                  {
                     // waiting must continue
                     continue;
                  }
                  // deposit done successfully => exit waiting
                  break;
               }

               if(statusHandler.getOfflineTime() > confStopDepositOfflineTimeout) {
                  throw new JposException(JposConst.JPOS_E_OFFLINE, "beginDeposit() failed as device is offline");
               }
            }

         } catch(Throwable t) {
            lastDepositResult.setException(t);
            throw new JposException(JposConst.JPOS_E_FAILURE, "stopDeposit() failed due to unexpected exception: " + t.getMessage());

         } finally {
            // The deposit state is always released, even when stopping fails, so the device is
            // never left locked in depositing.
            statusHandler.setDepositDone();

            if(l != null) {
               synchronized(internalStatusListener) {
                  internalStatusListener.remove(l);
               }
            }

            // now stopDeposit() acts as the transaction boundary and indicates what has been accepted
            logger.info("DepositDone: " + lastDepositResult.toString());
         }
      }

      /**
       * This object handles events sent by the device proxy object providing asynchronous communication with
       * the controlled BCR200.
       */
      private final IFwApiEventListener proxyListener = new IFwApiEventListener() {
         @Override
         public void onPowerStatusChanged(PowerState s) {
            logger.debug("proxyListener.onPowerStatusChanged(" + s + ")");
         }
         @Override
         public void onPortStateChanged(IIOAdapter.PortState s) {
            logger.debug("proxyListener.onPortStateChanged(" + s + ")");
         }
      };

      /**
       * Creates and connects the device proxy if not yet done and starts this thread.
       *
       * @throws JposException if connecting the device proxy fails
       */
      public void startConnection() throws JposException
      {
         if(deviceProxy == null) {
            Configuration configuration = new Configuration();
            configuration.set("dcalIOAdapterOpenName", openName);
            configuration.set("cctalk.interface.type", "rs232");
            configuration.setIOAdapter("com.wn.retail.jpos113.cashchanger.bcr200.DcalIOAdapter");
            deviceProxy = CcTalkDeviceProxy.getInstance(configuration, new LoggingAdapter(configuration.getConfiguration(), logger));
            try {
               deviceProxy.addListener(proxyListener);
               deviceProxy.startConnection();

            } catch(DalException e) {
               logger.error("deviceProxy.startConnection() failed for unknown reason: " + e.getMessage(), e);
               throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
            }
         }
         // A Thread can be started only once. Reconnecting therefore needs a new connector, which
         // is what Bcr200FwApi.disconnect/connect provide.
         start();
      }

      /**
       * Terminates operation of this thread. It frees up all resources acquired by {@link #startConnection()}
       * during previous connection attempt(s).
       */
      public void stopConnection()
      {
         shouldFinish = true;
         synchronized(syncWait) {
            syncWait.notify();           // wake POLL thread if waiting
         }

         // join() waits for run() to see shouldFinish. The proxy is stopped only afterwards, so
         // the poll thread never uses a proxy that has been stopped or set to null.
         synchronized (this) {
            // wait for POLL thread to terminate
            try { join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
         }
         if(deviceProxy != null) {
            deviceProxy.stopConnection();
            deviceProxy.removeListener(proxyListener);
            deviceProxy = null;
         }
      }

      /**
       * Used as the thread main() function.
       */
      @Override
      public void run()
      {
         boolean initialResetIssued = false;
         boolean simplePollResponseReceived = false;
         ActivityRegister currentStatus = null;
         ErrorStatus errorStatus = null;

         SelfTestResult selfTestResult = null;
         while(shouldFinish == false) {
            try {
               synchronized(syncWait) {
                  try {
                     syncWait.wait(200L);
                  } catch(InterruptedException ie) {
                     Thread.currentThread().interrupt();
                  }
               }

               if(shouldFinish) {
                  break;
               }

               // skip everything if not yet connected to peripheral
               if(deviceProxy.getPowerState() != PowerState.PS_ONLINE) {
                  continue;
               }

               // send Simple Poll command once to confirm the device is on-line
               if(initRequired && simplePollResponseReceived == false) {
                  cmdSimplePoll();
                  simplePollResponseReceived = true;
               }

               // Retrieve the Activity Register from device
               currentStatus = cmdRequestActivityRegister();

               // While the changer is initializing, nothing else is read, and the last-status time
               // is not refreshed, so the offline time keeps growing.
               if(currentStatus.isChangerInitializing()) {
                  continue;
               }


               // now get the error status if an error is indicated
               if(currentStatus.isNonFatalFaultDetected() || currentStatus.isFaultDetected()) {
                  errorStatus = cmdRequestErrorStatus();
               } else {
                  errorStatus = new ErrorStatus();
               }


               // Perform self test in case of an error signalled by the error status as per above
               if(currentStatus.isChangerInitializing() == false && errorStatus.isFault()) {
                  selfTestResult = new SelfTestResult(cmdRequestPerformSelfCheck());
               } else {
                  selfTestResult = new SelfTestResult();
               }


               // perform a re-initialization if required
               if(initRequired) {

                  // issue a single initial reset if the error status indicates it may be needed
                  if(initialResetIssued == false) {
                     // At most one reset is sent per connector. After it, the loop goes round
                     // again so the status is re-read before initialization goes on.
                     if(errorStatus.mayNeedReset()) {
                        cmdResetDevice();
                        initialResetIssued = true;
                        continue;        // directly continue with re-reading status after the reset...
                     }
                     initialResetIssued = true;
                  }

                  // Retrieve Variable Set
                  VariableSet variableSet = cmdRequestVariableSet();
                  logger.debug("VariableSet = " + variableSet.toString());


                  // Set exit cup mode
                  cmdSelectExitCupMode();


                  // Request controller manifest for changer
                  ControllerManifest changerControllerManifest = cmdRequestControllerManifest(PeripheralIndex.Changer);
                  logger.debug("changerControllerManifest = " + changerControllerManifest.toString());


                  // Request controller manifest for acceptor
                  ControllerManifest acceptorControllerManifest = cmdRequestControllerManifest(PeripheralIndex.Acceptor);
                  logger.debug("acceptorControllerManifest = " + acceptorControllerManifest.toString());

                  // for each potentially available hopper index, a controller manifest is requested and related device controller object is created
                  for(int i = 1; i <= variableSet.getMaxHoppers(); ++i) {
                     Hopper hopper = new Hopper(i);

                     ControllerManifest hopperControllerManifest = cmdRequestControllerManifest(hopper.getPeripheralIndex());
                     logger.debug("hopperControllerManifest = " + hopperControllerManifest.toString());

                     hopper.update(hopperControllerManifest);

                     // add the created cash box to the list if fitted
                     if(hopperControllerManifest.isFitted()) {
                        cmdRequestHopperBalance(hopper);
                        hopperMap.put(Integer.valueOf(i), hopper);
                     }
                  }

                  overflowBox = new OverflowBox();

                  // for each potentially available coin type, the device's internal coin-id is requested, then a CoinId object is created and added as supported to the overflow box
                  for(int coinType = 1; coinType <= variableSet.getMaxCoinTypes(); ++coinType) {
                     CoinId coinId = cmdRequestCoinId(coinType);
                     coinIdMap.put(Integer.valueOf(coinType), coinId);
                     if(coinId.isSet()) {
                        overflowBox.addSupportedCoinType(coinId);
                     }
                  }

                  overflowBox.setCurrentInventory(cmdRequestCashBoxValue());

                  // The status of this cycle is processed before init is marked done and the event
                  // is raised, so the current device status is known once enable returns.
                  processStatusUpdate(currentStatus, errorStatus, selfTestResult);
                  initRequired = false;
                  eventListener.onInitializationDone();
                  continue;      // directly continue with processing status updates...
               }

               processStatusUpdate(currentStatus, errorStatus, selfTestResult);


            } catch(JposException je) {
               logger.debug("status collector caught exception: " + je.getMessage());

            } catch(Throwable t) {
               logger.error("status collector caught unchecked exception: " + t.getMessage(), t);
            }
         }
      }

      String lastLoggedStatus = "";

      private void processStatusUpdate(ActivityRegister status, ErrorStatus errorStatus, SelfTestResult selfTestResult) throws JposException
      {
         String newStatus = status.toString() + "; " + errorStatus.toString() + "; " + selfTestResult.toString();
         if (!newStatus.equals(lastLoggedStatus)) {
            logger.info("HardwareStatusUpdate: " + newStatus);
            lastLoggedStatus = newStatus;
         }

         statusHandler.setStatusReceived();
         statusHandler.setOverflowBoxMissing(errorStatus.isCashBoxMissing());
         statusHandler.setOverflowBoxFull(errorStatus.isCashBoxFull());
         overflowBox.setFull(errorStatus.isCashBoxFull());
         statusHandler.setJamed(errorStatus.isAcceptorJam() || errorStatus.isHopperJam());

         // Check if deposit counter has been updated and request updated hopper/overflow box counter values
         if (status.isProcessingMoneyIn()) {
            try {
               int amount = cmdRequestMoneyIn();
               if (amount != lastDepositResult.getDepositedAmount()) {
                  for (Hopper hopper : hopperMap.values()) {
                     try {
                        hopper.update(cmdRequestHopperBalance(hopper));
                     } catch (IllegalArgumentException e) {
                        logger.warn("Ignored Exception: cmdRequestHopperBalance failed due to " + e.getMessage(), e);
                     }
                  }
                  overflowBox.setCurrentInventory(cmdRequestCashBoxValue());

                  Map<CoinId, Integer> coinsInByType = cmdRequestCoinsInByType();
                  // The amount counts as seen only once all reads for it succeeded; a failed read
                  // is retried in the next cycle.
                  lastDepositResult.setDepositedAmount(amount);
                  lastDepositResult.setDepositedCoins(coinsInByType);

                  eventListener.onCashInAmountChanged(coinsInByType);
               }
            } catch (JposException je) {
               logger.error("Caught exception while checking for deposit counter uopdate");
            }
         }

         statusHandler.updateFullEmptyStates();

         // Listeners are called only on change, so a waiting dispense or deposit loop sees each
         // distinct status once. An unchanged idle status is not delivered again.
         if(status.equals(lastKnownStatus) == false || errorStatus.equals(lastKnownErrorStatus) == false) {
            if(status.equals(lastKnownStatus) == false) {
               lastKnownStatus = status;
               logger.debug("ActivityRegister changed: " + status.toString());
            }
            if(errorStatus.equals(lastKnownErrorStatus) == false) {
               lastKnownErrorStatus = errorStatus;
               logger.debug("ErrorStatus changed: " + errorStatus.toString());
            }
            // Listeners run on the poll thread while the list lock is held. A slow listener holds
            // up polling, and a listener that adds or removes listeners on this thread while being
            // called would change the list during the loop.
            synchronized(internalStatusListener) {
               for(IInternalStatusListener listener : internalStatusListener) {
                  try {
                     listener.onStatusUpdated(status, errorStatus);
                  } catch(Throwable t) {
                     logger.warn("InternalError: Ignored exception " + t.getMessage(), t);
                  }
               }
            }
         }

         statusHandler.setExitCupFull(status.isExitCupFull());
      }

      /**
       * Requests the current inventory of each changer controller and updates the related internal
       * inventory count.
       *
       * @throws JposException if request fails
       */
      private void updateHopperInventories() throws JposException
      {
         for(Hopper hopper : hopperMap.values()) {
            try {
               hopper.update(cmdRequestHopperBalance(hopper));

            } catch(IllegalArgumentException iae) {
               logger.warn("Ignored Exception: cmdRequestHopperBalance failed due to " + iae.getMessage(), iae);
            }
         }
      }

      /**
       * This triggers reading the coins-in counter for each supported coin type by the device.
       * This call will gather the values from the controller board and return the value.
       */
      private Map<CoinId, Integer> cmdRequestCoinsInByType() throws JposException
      {
         Map<CoinId, Integer> ret = new HashMap<CoinId, Integer>();

         byte[] response = internalDoRequestData(CMD_REQUEST_COINS_IN_BY_TYPE, -1);
         // Variable-length response; an odd length cannot be split into 16-bit counters and is
         // rejected.
         if (response.length % 2 != 0) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "cmdRequestCoinsInByType() received unexpecetd response length = " + response.length);
         }

         // Each coin type uses two bytes, low byte first. Example: bytes 0x05,0x01 for type 1 give
         // 5 + 256 = 261. A coin type missing from coinIdMap becomes a null key.
         for (int i=1; i <= response.length / 2; i++) {
            int count = ((0xff & response[2*(i-1) + 1]) << 8)
                      +  (0xff & response[2*(i-1)]);
            ret.put(coinIdMap.get(Integer.valueOf(i)), count);
         }
         return ret;
      }

      /**
       * This triggers reading the first two bytes of the error-status to identify if the cTalk device
       * is in a error state or not.
       */
      private ErrorStatus cmdRequestErrorStatus() throws JposException
      {
         byte[] response = internalDoRequestData(CMD_REQUEST_ERROR_STATUS, 2);
         return new ErrorStatus(response[0], response[1]);
      }

      /**
       * This triggers performing a self check on behalf of the peripheral. This is done
       * when an error state has been received from the device.
       */
      private int cmdRequestPerformSelfCheck() throws JposException
      {
         return internalDoRequestIntegerLSBFirst(CMD_PERFORM_SELF_TEST, 2);
      }

      /**
       * This triggers checking the current Value of the Overflow Box.
       */
      private int cmdRequestCashBoxValue() throws JposException
      {
         return internalDoRequestIntegerLSBFirst(CMD_REQUEST_CASH_BOX_VALUE, 4);
      }

      /**
       * This triggers checking the dispensed coin auditing counter of the related hopper.
       * This counter is used to detect the delta of coins which have been dispensed for a particular denomination.
       */
      private int cmdRequestAuditCounterDispensedCoins(final Hopper hopper) throws IllegalArgumentException, JposException
      {
         return internalDoRequestIntegerLSBFirst(new Command("RequestAuditCounter", 0x37, 0x01, 0x56, new byte[]{0x46, (byte)hopper.getIndex()}), 4);
      }

      /**
       * This triggers checking the current state of coin/bank note dispensings.
       */
      private MoneyOutResult cmdRequestVerifiedMouneyOut() throws JposException
      {
         byte[] response = internalDoRequestData(CMD_VERIFY_MONEY_OUT, 9);
         return new MoneyOutResult(response);
      }

      /**
       * Resets the amount and coin counters for dispensed and received currency within the device.
       * Note this call must be executed prior to dispensing currency.
       */
      private void cmdClearMoneyCounters() throws JposException
      {
         sendAckedCommand(CMD_CLEAR_MONEY_COUNTERS);
      }

      /**
       * Requests the total value of coins accepted and bills stacked.
       */
      private int cmdRequestMoneyIn() throws JposException
      {
         return internalDoRequestIntegerLSBFirst(CMD_REQUEST_MONEY_IN, 4);
      }

      /**
       * @param inhibitStatus first inhibit status byte
       * @param cashBoxInhibitStatus second inhibit status byte
       */
      private void cmdModifyInhibitStatus(byte inhibitStatus, byte cashBoxInhibitStatus) throws JposException
      {
         sendAckedCommand(new Command("ModifyInhibitStatus", 0x37, 0x01, 0xE7, new byte[]{inhibitStatus, cashBoxInhibitStatus}));
      }

      /**
       * This triggers reading the information of the coin-id from the device for the specified coinType
       *
       * @param coinType the device-specific coin type number (1 based)
       */
      private CoinId cmdRequestCoinId(final int coinType) throws JposException
      {
         try {
            byte[] response = internalDoRequestData(new Command("RequestCoinId", 0x37, 0x01, 0xb8, new byte[]{(byte)coinType}), 6);
            return new CoinId(response);
         } catch(IllegalArgumentException iae) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "cmdRequestCoinId(coinType=" + coinType + ") failed: " + iae.getMessage());
         }
      }

      /**
       * Requests the balance of the specified hopper and updates the hopper with it.
       *
       * @param hopper the hopper to collect data from
       * @throws JposException if requesting balance data failed due to comm issues
       */
      private HopperBalance cmdRequestHopperBalance(final Hopper hopper) throws JposException
      {
         int hopperIndex = hopper.getIndex();
         try {
            byte[] response = internalDoRequestData(new Command("RequestHopperBalance", 0x37, 0x01, 0x77, new byte[]{(byte)hopperIndex}), 8);
            HopperBalance hopperBalance = new HopperBalance(response);
            hopper.update(hopperBalance);

            return hopperBalance;

         } catch(IllegalArgumentException iae) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "cmdRequestHopperBalance(hopperIndex=" + hopperIndex + ") failed: " + iae.getMessage());
         }
      }

      /**
       * This triggers reading the Controller Manifest from the device for the specified peripheralIndex
       * and retrieving the related manufacturer and configuration details from the Controller Manifest.
       */
      private ControllerManifest cmdRequestControllerManifest(final PeripheralIndex peripheralIndex) throws JposException
      {
         String requestName = "RequestControllerManifest";
         byte[] response = null;
         try {
            ControllerManifest ret = new ControllerManifest(peripheralIndex);

            // Is device fitted
            requestName = "RequestControllerManifest.QueryDevice";
            response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 0}), 1);
            ret.setFitted((0xff & response[0]) == 1);

            if(ret.isFitted()) {
               // Software revision
               requestName = "RequestControllerManifest.SoftwareRevisionString";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 1}), -1);
               ret.setSoftwareRevisionString(response);

               // Manufacturer ID
               requestName = "RequestControllerManifest.ManufacturerIdString";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 2}), -1);
               ret.setManufacturerIdString(response);

               // Equipment Category ID
               requestName = "RequestControllerManifest.EquipmentCategoryIdString";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 3}), -1);
               ret.setEquipmentCategoryIdString(response);

               // Product Code
               requestName = "RequestControllerManifest.ProductCodeString";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 4}), -1);
               ret.setProductCodeString(response);

               // Serial Number
               requestName = "RequestControllerManifest.SerialNumber";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 5}), 3);
               // The 24-bit serial number is sent low byte first. Example: 0x01,0x02,0x03 gives 1
               // + 512 + 196608 = 197121.
               ret.setSerialNumber((0xff & response[0]) + ((0xff & response[1]) << 8) + ((0xff & response[2]) << 16));

               if(peripheralIndex.isHopper()) {
                  // Low-/High-Level Sensor Status
                  requestName = "RequestControllerManifest.HighLowLevelSensorStatus";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 6}), 1);
                  ret.setHopperHighLowSensorLevelStatus(response[0]);

                  // Hopper Extended Coin ID
                  requestName = "RequestControllerManifest.HopperExtendedCoinIdString";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 7}), -1);
                  ret.setHopperExtendedIdString(response);

                  // Hopper Capacity
                  requestName = "RequestControllerManifest.HopperCapacity";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 8}), 2);
                  ret.setHopperCapacity((0xff & response[0]) + ((0xff & response[1]) << 8));
               }

               if(peripheralIndex == PeripheralIndex.Changer) {
                  // Changer Bootloader Software Revision
                  requestName = "RequestControllerManifest.ChangerBootloaderSoftwareRevision";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 9}), -1);
                  ret.setChangerBootloaderSoftwareRevision(response);
               }

               if(peripheralIndex.isHopper()) {

                  // Hopper Type
                  requestName = "RequestControllerManifest.HopperType";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 10}), 1);
                  ret.setHopperType(response[0]);
               }

               if(peripheralIndex == PeripheralIndex.Acceptor) {
                  // Acceptor Database Version
                  requestName = "RequestControllerManifest.AcceptorDatabaseVersion";
                  response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 11}), 1);
                  ret.setAcceptorDatabaseVersion(response[0]);
               }

               // Build Code
               requestName = "RequestControllerManifest.BuildCodeString";
               response = internalDoRequestData(new Command(requestName, 0x37, 0x01, 0x54, new byte[]{peripheralIndex.getIndex(), 12}), -1);
               ret.setBuildCodeString(response);
            }
            return ret;

         } catch(IllegalArgumentException iae) {
            throw new JposException(JposConst.JPOS_E_FAILURE, requestName + " failed due to " + iae.getMessage());

         } catch(JposException je) {
            throw new JposException(je.getErrorCode(), je.getErrorCodeExtended(), requestName + " failed due to " + je.getMessage(), je);
         }
      }

      /**
       * Sends the Reset command to the connected device and checks device answer.
       */
      private void cmdResetDevice() throws JposException
      {
         sendAckedCommand(CMD_RESET_DEVICE);
      }

      /**
       * The Simple Poll command is used to establish device presence.
       */
      private void cmdSimplePoll() throws JposException
      {
         sendAckedCommand(CMD_SIMPLE_POLL);
      }

      /**
       * This triggers reading the status of the Activity Register from the device.
       */
      private ActivityRegister cmdRequestActivityRegister() throws JposException
      {
         byte[] data = internalDoRequestData(CMD_REQUEST_ACTIVITY_REGISTER, 2);
         return new ActivityRegister(data[0], data[1]);
      }

      /**
       * This triggers reading the Variable Set from the device.
       */
      private VariableSet cmdRequestVariableSet() throws JposException
      {
         byte[] data = internalDoRequestData(CMD_REQUEST_VARIABLE_SET, 3);
         return new VariableSet(data[0], data[1], data[2]);
      }

      /**
       * This sets the exit cup to infinite timeout mode.
       */
      private void cmdSelectExitCupMode() throws JposException
      {
         sendAckedCommand(new Command("SelectExitCupModeInfiniteTimeout", 0x37, 0x01, 0x51, new byte[]{1, 0, 0}));
      }

      /**
       * This low-level method sends a command using underlying {@link CcTalkDeviceProxy#sendCommandExpectingAck(Command, int, int)}
       * wrapping up any DalException to JposException.
       *
       * @param command the sync command to be sent to the connected device
       * @throws JposException if processing of command failed due to various reason
       */
      private void sendAckedCommand(Command command) throws JposException
      {
         try {
            deviceProxy.sendCommandExpectingAck(command, confSendCommandReadTimeout, confSendCommandWriteTimeout);

         } catch(DalException e) {
            throw toJposException(e);
         }
      }

      /**
       * This method is a convenience method for issuing requests to the device expecting data to be returned. This low-level
       * method wraps underlying calls to {@link CcTalkDeviceProxy#sendCommandExpectingFixedLengthResponse(Command, int, int, int)}
       * wrapping up any DalException to JposException.
       *
       * @param command the command to be sent to the device
       * @param expectedResponseLength the expected response length in bytes (or -1 if variable length)
       * @return the response data
       *
       * @throws JposException if processing of command failed due to failed comm or invalid result value
       */
      private byte[] internalDoRequestData(Command command, int expectedResponseLength) throws JposException
      {
         try {
            return deviceProxy.sendCommandExpectingFixedLengthResponse(command, confSendCommandReadTimeout, confSendCommandWriteTimeout, expectedResponseLength);

         } catch(DalException e) {
            throw toJposException(e);
         }
      }

      /**
       * This low-level method sends a command using underlying {@link CcTalkDeviceProxy#sendCommandExpectingIntegerValueLSBFirst(Command, int, int, int)}
       * wrapping up any DalException to JposException.
       *
       * @param command the command to be sent to the device
       * @param expectedResponseLength the expected response length in bytes
       * @return the LSB first response value as integer
       *
       * @throws JposException if processing of command failed due to various reason
       */
      private int internalDoRequestIntegerLSBFirst(final Command command, final int expectedResponseLength) throws JposException
      {
         try {
            return deviceProxy.sendCommandExpectingIntegerValueLSBFirst(command, confSendCommandReadTimeout, confSendCommandWriteTimeout, expectedResponseLength);

         } catch(DalException e) {
            throw toJposException(e);
         }
      }

      /**
       * Updates the current overflow box inventory with the specified value.
       * This method blocks until the counter has be updated or JE exception is thrown.
       *
       * @param count the new overflow box counter value to be update to.
       */
      public void setOverflowBoxInventory(final int count) throws JposException
      {
         // The overflow counter is sent as 4 bytes, low byte first, so negative values are sent in
         // two's complement.
         setCashboxCounter(new Command("SetOverflowBoxCounter=" + count, 0x37, 0x01, 0x76,
                                       new byte[]{
                                       (byte)(count & 0xff),
                                       (byte)((count >> 8) & 0xff),
                                       (byte)((count >> 16) & 0xff),
                                       (byte)((count >> 24) & 0xff)}));

         overflowBoxInventoryUpdateRequired = true;
         overflowBox.setCurrentInventory(cmdRequestCashBoxValue());
      }

      /**
       * Updates the current hopper inventory with the specified value.
       * This method blocks until the counter has be updated or JE exception is thrown.
       */
      public void setHopperInventory(final int index, final int count) throws JposException
      {
         // The hopper counter takes only 16 bits. Bits above 0xffff are dropped, so 65537 is sent
         // as 1.
         setCashboxCounter(new Command("SetHopper" + index + "Counter=" + count, 0x37, 0x01, 0x78,
                                       new byte[]{
                                       (byte)index,
                                       (byte)(count & 0xff),
                                       (byte)((count >> 8) & 0xff)}));
         hopperInventoryUpdateRequired = true;
         // The balance is read back so the hopper object shows what the device actually stored.
         // For an index missing from hopperMap, the getIndex call gets a null.
         cmdRequestHopperBalance(hopperMap.get(Integer.valueOf(index)));
      }

      /**
       * Helper method for SetxxxCounter commands.
       */
      private void setCashboxCounter(final Command command) throws JposException
      {
         try {
            // Refused while a deposit or dispense is running. The finally block releases the state
            // even when the send fails.
            statusHandler.requestCounterUpdate();
            logger.info("Requesting " + command.getMnemonic() + "...");
            sendAckedCommand(command);

         } finally {
            statusHandler.setCounterUpdateDone();
         }
      }

      private boolean hopperInventoryUpdateRequired = true;
      private boolean overflowBoxInventoryUpdateRequired = true;
   }

   public boolean isInitialized()
   {
      // Throws NullPointerException when not connected, because deviceConnector is null then.
      return (deviceConnector.initRequired == false);
   }

   public List<ICashBox> getCashBoxes()
   {
      List<ICashBox> ret = new ArrayList<ICashBox>();
      ret.addAll(hopperMap.values());
      ret.add(overflowBox);
      return ret;
   }

   private final StatusHandler statusHandler = new StatusHandler();

   private final class StatusHandler
   {
      private volatile Boolean isCurrentlyJamed = null;
      private volatile Integer currentEmptyState = null;
      private volatile Integer currentFullState = null;

      private volatile boolean isDispensing = false;
      private volatile boolean isDepositing = false;
      private volatile boolean isCounterUpdating = false;

      private volatile boolean isExitCupFull = false;

      private volatile boolean isOverflowBoxFull = false;
      private volatile boolean isOverflowBoxMissing = false;

      /**
       * Synchronisation object for state transitions.
       */
      private final Object syncStateTransition = new Object();

      public void requestDeposit() throws JposException
      {
         synchronized (syncStateTransition) {
            if (isDepositing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (deposit already in progress)");
            }
            if (isDispensing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (dispense in progress)");
            }
            if (isCounterUpdating) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (counter mupdate in progress)");
            }
            isDepositing = true;
         }
      }

      public void requestCounterUpdate() throws JposException
      {
         synchronized (syncStateTransition) {
            if (isDepositing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (deposit in progress)");
            }
            if (isDispensing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (dispense in progress)");
            }
            if (isCounterUpdating) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (counter mupdate already in progress)");
            }
            isCounterUpdating = true;
         }
      }

      public void setCounterUpdateDone()
      {
         synchronized (syncStateTransition) {
            if (isCounterUpdating) {
               isCounterUpdating = false;
               syncStateTransition.notifyAll();
            }
         }
      }

      public void setOverflowBoxFull(final boolean isOverflowBoxFull)
      {
         if (this.isOverflowBoxFull != isOverflowBoxFull) {
            this.isOverflowBoxFull = isOverflowBoxFull;
            eventListener.onOverflowboxFull(isOverflowBoxFull);
         }
      }

      public void setOverflowBoxMissing(final boolean isOverflowBoxMissing)
      {
         if (this.isOverflowBoxMissing != isOverflowBoxMissing) {
            this.isOverflowBoxMissing = isOverflowBoxMissing;
            eventListener.onOverflowboxMissing(isOverflowBoxMissing);
         }
      }

      public void setExitCupFull(final boolean isFull)
      {
         if (isExitCupFull != isFull) {
            isExitCupFull = isFull;
            eventListener.onOutputTrayFullStatusChanged(isExitCupFull);
         }
      }

      public void updateFullEmptyStates()
      {
         boolean isFullFound = false;
         boolean isNearFullFound = false;
         boolean isEmptyFound = false;
         boolean isNearEmptyFound = false;
         for (Hopper hopper : hopperMap.values()) {
            if (hopper.isEmpty()) {
               isEmptyFound = true;
            }
            if (hopper.isNearEmpty()) {
               isNearEmptyFound = true;
            }
            if (hopper.isFull()) {
               isFullFound = true;
            }
            if (hopper.isNearFull()) {
               isNearFullFound = true;
            }
         }
         if (overflowBox.isFull()) {
            isFullFound = true;
         }
         if (overflowBox.isNearFull()) {
            isNearFullFound = true;
         }

         // Empty takes priority over near-empty, and full over near-full. Any one box in that
         // state sets the changer state. Each listener is told only on change, and always the
         // first time.
         int newEmptyState = CashChangerConst.CHAN_STATUS_EMPTYOK;
         if (isEmptyFound) {
            newEmptyState = CashChangerConst.CHAN_STATUS_EMPTY;
         } else if (isNearEmptyFound) {
            newEmptyState = CashChangerConst.CHAN_STATUS_NEAREMPTY;
         }
         // The null starting value makes sure the first evaluation always raises an event.
         if (currentEmptyState == null || currentEmptyState.intValue() != newEmptyState) {
            currentEmptyState = newEmptyState;
            eventListener.onEmptyStatusChanged(currentEmptyState);
         }

         int newFullState = CashChangerConst.CHAN_STATUS_FULLOK;
         if (isFullFound) {
            newFullState = CashChangerConst.CHAN_STATUS_FULL;
         } else if (isNearFullFound) {
            newFullState = CashChangerConst.CHAN_STATUS_NEARFULL;
         }
         if (currentFullState == null || currentFullState.intValue() != newFullState) {
            currentFullState = newFullState;
            eventListener.onFullStatusChanged(currentFullState);
         }
      }

      /**
       * Retrieves the device's offline time.
       *
       * @return always zero or positive
       */
      public long getOfflineTime()
      {
         // A zero start time makes the offline time huge until the first status arrives. An
         // operation started before any status fails with the offline error right away, unless a
         // status arrives first.
         long delta = System.currentTimeMillis() - timeOfLastStatusReception;
         return (delta > 0) ? delta : 0;
      }

      private long timeOfLastStatusReception = 0;

      public void setStatusReceived()
      {
         timeOfLastStatusReception = System.currentTimeMillis();
      }

      public void setJamed(boolean isJamed)
      {
         if (   isCurrentlyJamed == null
             || (isCurrentlyJamed.booleanValue() != isJamed))
         {
            isCurrentlyJamed = isJamed;
            eventListener.onJamStatusChanged(isCurrentlyJamed);
         }
      }

      public void requestDispense() throws JposException
      {
         synchronized (syncStateTransition) {
            if (isDispensing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (dispense already in progress)");
            }
            if (isDepositing) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (deposit in progress)");
            }
            if (isCounterUpdating) {
               throw new JposException(JposConst.JPOS_E_FAILURE, "state transition not allowed (counter mupdate in progress)");
            }
            isDispensing = true;
         }
      }

      public void setDepositDone()
      {
         synchronized (syncStateTransition) {
            if (isDepositing) {
               isDepositing = false;
               syncStateTransition.notifyAll();
            }
         }
      }

      public void setDispenseDone()
      {
         synchronized (syncStateTransition) {
            if (isDispensing) {
               isDispensing = false;
               syncStateTransition.notifyAll();
            }
         }
      }
   }


   /**
    * Converts the DalException to JPOS exception.
    *
    * @param e the exception to be converted
    * @return the related JPOS exception.
    */
   private static JposException toJposException(DalException e)
   {
      return new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), e);
   }

   /**
    * Changes the cashbox counter of a particular cash box determined by the specified name.
    *
    * @param cashBoxName name of a hopper or of the overflow box
    * @param counter the new counter value as decimal string
    * @throws JposException if the counter or the cash box name is invalid, or the update fails
    */
   public void setCashBoxCounter(String cashBoxName, String counter) throws JposException
   {
      int count = 0;
      try {
         count = Integer.parseInt(counter);
      } catch(NumberFormatException e) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid counter");
      }

      // Cash-box names are compared case-sensitively, unlike in emptyCashBoxes. The counter must
      // parse as a decimal int.
      if(cashBoxName.equals(overflowBox.name())) {
         deviceConnector.setOverflowBoxInventory(count);

      } else {
         for(Hopper hopper : hopperMap.values()) {
            if(hopper.name().equals(cashBoxName)) {
               deviceConnector.setHopperInventory(hopper.getIndex(), count);
               return;
            }
         }
         throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid cashbox name");
      }
   }


   /**
    * This interface declares a listener to be informed on internal status changes.
    */
   private interface IInternalStatusListener
   {
      /**
       * Informs the statuses have been changed. This method is called from the status polling thread.
       *
       * @param status the new device state value
       * @param errorStatus the new error status value
       */
      public void onStatusUpdated(ActivityRegister status, ErrorStatus errorStatus);
   }

   /**
    * This interface declares the call back for the application utilizing this API implementation.
    * It contains methods defining the reaction to state changes in the states that are supported by
    * the device.
    */
   interface EventListener
   {
      /**
       * This method is called if the jam state has changed.
       * The method is implemented by the calling application.
       *
       * @param isJammed has true if state changes to jammed, false if state changes to not jammed
       */
      void onJamStatusChanged(boolean isJammed);

      /**
       * This method is called during startup if the initialization is done.
       * The method is implemented by the calling application.
       */
      void onInitializationDone();

      /**
       * This method is called if the amount of coins currently deposited has changed.
       * The method is implemented by the calling application.
       *
       * @param coinsByType the deposited coins represented as a map of coin amounts keyed by the coin type
       */
      void onCashInAmountChanged(Map<CoinId, Integer> coinsByType);

      /**
       * This method is called if the amount of coins currently being dispensed has changed.
       * The method is implemented by the calling application.
       *
       * @param coinsByType the dispensed coins represented as a map of coin amounts keyed by the coin type.
       */
      void onCashOutAmountChanged(Map<CoinId, Integer> coinsByType);

      /**
       * This method is called when empty is detected or goes away for on or more cash boxes.
       * If more than one cash box reports an empty state, the value representing the most empty
       * cash boxes is reported to the application.
       * The method is implemented by the calling application.
       *
       * @param state used to set the empty status, {@link CashChangerConst#CHAN_STATUS_EMPTYOK}, {@link CashChangerConst#CHAN_STATUS_EMPTY} or {@link CashChangerConst#CHAN_STATUS_NEAREMPTY}
       */
      void onEmptyStatusChanged(int state);

      /**
       * This method is called when full is detected or goes away for any cash box.
       * If more than one cash box reports a full state, the value representing the most full
       * cash box is reported to the application.
       * The method is implemented by the calling application.
       *
       * @param stat used to set the full status, {@link CashChangerConst#CHAN_STATUS_FULLOK}, {@link CashChangerConst#CHAN_STATUS_FULL} or {@link CashChangerConst#CHAN_STATUS_NEARFULL}
       */
      void onFullStatusChanged(int stat);

      /**
       * Informs that the output tray is full
       *
       * @param isFull true if output tray is full, otherwise false
       */
      void onOutputTrayFullStatusChanged(boolean isFull);

      /**
       * Informs that the overflow box is full
       *
       * @param isFull true if overflow box is full, otherwise false
       */
      void onOverflowboxFull(boolean isFull);

      /**
       * Informs that the overflow box has been removed
       *
       * @param isMissing true if overflow box is missing, otherwise false
       */
      void onOverflowboxMissing(boolean isMissing);
   }
}
