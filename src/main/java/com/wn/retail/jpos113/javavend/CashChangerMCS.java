package com.wn.retail.jpos113.javavend;

import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashChangerService113;

/**
 * JavaPos compatible device service implementation for
 * the MCS CoinAcceptor and MCS CoinDispenser (MUX).
 */
public class CashChangerMCS extends ACashChangerBaseService
    implements CashChangerService113, JposConst, CashChangerConst
{

  /**
   * Constants for SVN revision and SVN date determination
   */
  public final static String SVN_REVISION = "$Revision: 2532 $";

  public final static String SVN_DATE = "$LastChangedDate:: 2010-05-31 17:47:44#$";

  // ------------------------- Parameters for dispense change --------------
  /**
   * parameter for device service for dispense change algorithm min coin.
   */
  protected String dispenseAlgorithm;

  /**
   * Configuration string for coin changer device initialization (initRegs).
   */
  public String conf_InitValues;

  /**
   * CIM (Cash Information Management) markups: intermediate cash module, 0 or 1.
   */
  public int intermediateCash;

  /**
   * CIM (Cash Information Management) markups: conveyor module, 0 or 1.
   */
  public int conveyor;

  /**
   * Recycling mode: 1 = deposited coins are added to the coin type counters, otherwise to the cash box.
   */
  public int recycling;

  /**
   * CIM (Cash Information Management) markups: cash recycling / exit routing.
   */
  public int[] routing;

  /**
   * CIM (Cash Information Management) markups: default cash exit routing.
   */
  public int[] defrouting;

  /**
   * enabled index byte - array as deduced from the configuration.
   */
  private byte[] enableBytes = new byte[4];

  /** the trace module for this implementation */
  private static final String traceModule = "DS-CashChangerMCS";

  /**
   * direct io commands supported
   */
  private static final String[] directIOCmds =
  { "1 = Enable",
      "2 = Disable",
      "5 = Read Identifier",
      "7 = Move the motor",
      "11 = Set counters",
      "12 = enable all hoppers (dummy)",
      "13 = Get last remaining dispensed amount",
      "30 = get pollingspeed in data[0]",
      "31 = set pollingspeed in data[0]",
      "999 = query directIO commands: [0]=int[], [1]=string[]",
      "9999 = query directIO commands: data[0]= dim; object = string array; [0]= 1st cmd, [1]=2nd cmd etc" };

  /**
   * dispense cash algorithm selection parameter. Possible values are currently: 0 = none (default) 1 = minCoins
   */
  protected int conf_dispenseCashAlgorithm = 0;

  /**
   * flag for automatic mapping.
   */
  protected boolean automaticMapping = false;

  // ======================================================================================================
  /**
   * Default constructor.
   */
  public CashChangerMCS()
  {
    // set trace module
    super(traceModule, true);

    initializeMembers();

    // here implemented coin acceptor / coin dispenser hardware commands
    setCoinHWDevice(new CashChangerMCSHw(this));

    cc = new CIMConnector();
  }

  // init instance variables
  /**
   * Default initialization.
   */
  @Override
  protected void initializeMembers()
  {
    autoDisable = false;
    capPowerReporting = 0;
    checkHealthText = "unknown";
    physicalDeviceDescription = "CashChanger MCS Java Vend Device Service, Example Retail 2004-2010";
    physicalDeviceName = "Example Retail CoinChanger (CoinAcceptorMCS & CoinDispenser CMIO)";

    powerNotify = 0;
    powerState = JPOS_PS_UNKNOWN;

    state = JPOS_S_CLOSED; // STATE_CLOSED
    asyncMode = false;
    asyncResultCode = 0;
    asyncResultCodeExtended = 0;

    capDeposit = true;

    capDepositDataEvent = true;

    capDiscrepancy = true;

    capEmptySensor = false;
    capFullSensor = true;
    capNearEmptySensor = true;
    capNearFullSensor = true;
    capPauseDeposit = true;
    capRepayDeposit = true;

    currencyCashList = "";
    currencyCode = "";
    currentExit = 1;
    depositAmount = 0;
    depositCashList = "";
    depositCodeList = "";
    depositCounts = "";
    depositStatus = CHAN_STATUS_DEPOSIT_END;
    deviceExits = 1;
    int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());

    if (dsVersion == 0)
    {
      dsVersion = 1013000;
    }

    deviceServiceVersion = dsVersion;
    deviceServiceDescription =
        "Cash Changer MCS Service Driver, V "
            + deviceServiceVersion
            + "), MCSHw("
            + Utils.getDateAndSVNRevision(SVN_DATE, SVN_REVISION)
            + "), MCS("
            + Utils.getDateAndSVNRevision(SVN_DATE, SVN_REVISION)
            + ") , (C) 2007-2010 Example Retail, RSS";

    deviceStatus = 0;
    exitCashList = "";
    fullStatus = 0;
    depositState = 0;

  }

  /**
   * Releases or allocates money for dispensing.
   * <p>
   * 
   * @param dispenseItems as ACashChanger.MoneyType[] vector of the types of coin needs to be dispensed
   * @param dispenseCounts as int[] array of the numbers of coins for each types of coin needs to be dispensed
   * @throws JposException, in case the dispense operation must be aborted
   */
  @Override
  protected void dispenseCashInternal(MoneyType[] dispenseItems, int[] dispenseCounts) throws JposException
  {
    for (int i = 0; i < dispenseItems.length; i++)
    {
      // dispenseCoins receives an amount, not a coin count, so the count is turned back into a
      // value here. It is then divided again by the same value inside dispenseCoins.
      int dispenseValue = dispenseCounts[i] * dispenseItems[i].value;
      logger.debug("Trying to dispense %d from value %d", dispenseCounts[i], dispenseItems[i].value);

      // The return value is the amount left undispensed. Any nonzero rest aborts the remaining
      // coin types.
      int remainingAmount = dispenseCoins(dispenseItems[i], dispenseValue);

      if (remainingAmount > 0)
      {
        CIMUpdateStatistics();
        traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, "Not enought coins of Type: "
            + dispenseItems[i].value + " (" + dispenseItems[i].getCount() + "/" + dispenseCounts[i] + ")"));
      }
    }

    CIMUpdateStatistics();
  }

  /**
   * Dispense the given change amount.
   * <p>
   * 
   * @param the amount of change to be dispensed.
   * @throws JposException, in case the dispense operation must be aborted
   */
  @Override
  protected void dispenseChangeInternal(int amount) throws JposException
  {
    // dispenseAlgorithm is set in readConfiguration, so a call before open would fail here with a
    // null pointer.
    if (dispenseAlgorithm.equalsIgnoreCase("minCoins"))
    {
      int remainingAmount = dispenseMinCoins(amount);
      if (remainingAmount > 0)
      {
        // The undispensed amount is stored so that directIO 13 can report it after the exception.
        lastDispenseRemainingAmount = remainingAmount;
        String errS = "Change could not be given back. Remaining amount: " + remainingAmount;
        cc.logWarning(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS, "");
        if (conf_javavendCompatible)
        {
          // In the compatible mode, the fixed code 12345 carries the remaining amount as its
          // extended code.
          traceAndThrowJposException(new JposException(12345, remainingAmount, errS));
        }
        else
        {
          traceAndThrowJposException(new JposException(JPOS_E_EXTENDED, JPOS_ECHAN_OVERDISPENSE, errS));
        }
      }

      CIMUpdateStatistics();
      return;
    }

    traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "Algorithm " + dispenseAlgorithm + " not supported."));
  }

  /**
   * Calculate and dispense the max number of coins the given amount of cahn be dispense in a "min coins" maneer.
   * 
   * @param amount the amount of change to be dispensed.
   * @returns uncounted change.
   * @throws JposException, in case the dispense operation must be aborted
   */
  private int dispenseMinCoins(int amount) throws JposException
  {
    java.util.Vector done = new java.util.Vector();
    // Each pass tries the largest remaining type once and then marks it done. The loop therefore
    // ends either when the amount reaches 0 or when no untried dispensable type is left, and the
    // rest is returned. For example, 80 with types 50, 20 and 10 dispenses 1x50 and 1x20, then
    // 1x10.
    while (amount > 0)
    {
      MoneyType act = findMoneyType(done);
      if (act == null)
      {
        return amount;
      }
      amount = dispenseCoins(act, amount);
      done.add(act);
    }

    return amount;
  }

  /**
   * @param done
   * @return the "biggest" MoneyType possible to be dispensed by now, see "min coins"...
   */
  private MoneyType findMoneyType(java.util.Vector done)
  {
    MoneyType act = null;
    for (int i = 0; i < moneyTypesUsualCountersLength; i++)
    {
      // take the biggest dispensable type not yet tried
      if ((act == null && moneyTypes[i].dispenseable) || (moneyTypes[i].dispenseable && moneyTypes[i].value > act.value))
      {
        // gegenprüfen..

        boolean found = false;
        for (int b = 0; b < done.size(); b++)
        {
          MoneyType actDone = (MoneyType) done.elementAt(b);
          if (actDone == moneyTypes[i])
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          act = moneyTypes[i];
        }
      }
    }
    return act;
  }

  /**
   * Dispense the given amount of coins divided by coin type.
   * 
   * @param moneyType The money type to dispense.
   * @param amount The amount of change to be dispensed.
   * @returns uncounted change.
   * @throws JposException, in case the dispense operation must be aborted
   */
  private int dispenseCoins(MoneyType moneyType, int amount) throws JposException
  {
    // The integer division drops the remainder: 80 with value 50 gives count 1 and leaves 30 for
    // the caller. Only coins the hardware really ejected (count minus errors) are subtracted from
    // the amount.
    int count = amount / moneyType.value;
    int errorCount = 0;
    int dispensedCoins = 0;
    int aktCount = moneyType.getCount();
    if (count > 0 && aktCount > 0)
    {
      // When fewer coins are stocked than needed, the whole stock is requested and the shortfall
      // stays in the returned amount.
      if (aktCount >= count)
      {
        errorCount = getCoinHWDevice().dispense(moneyType, count);
        dispensedCoins = (count - errorCount);
        amount -= dispensedCoins * moneyType.value;
      }
      else
      {
        errorCount = getCoinHWDevice().dispense(moneyType, aktCount);
        dispensedCoins = (aktCount - errorCount);
        amount -= dispensedCoins * moneyType.value;
      }
    }
    return amount;
  }

  /**
   * Starts a deposit by enabling the coin hardware.
   * 
   * @throws JposException, in case the {@link #beginDeposit} operation must be aborted
   */
  @Override
  protected void beginDepositInternal() throws JposException
  {
    // Deposits are refused while the virtual full sensor, the mix box coin counter plus current
    // deposit pieces, is at or above conf_FullThreshold.
    if (this.fullStatus == CHAN_STATUS_FULL)
    {
      traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, 1001, " MIX BOX of Coin Acceptor is full (virtual sensor,more than "
          + conf_FullThreshold + " coins)"));
    }
    getCoinHWDevice().enable();
  }

  /**
   * Fixes the deposit by disabling the coin hardware.
   */
  @Override
  public void fixDepositInternal() throws JposException
  {
    getCoinHWDevice().disable();
  }

  /**
   * Pausing a deposit needs no hardware action.
   */
  @Override
  protected void pauseDepositInternal(int control) throws JposException {}

  /**
   * @param success
   * @throws JposException
   */
  @Override
  protected void endDepositInternal(int success) throws JposException
  {
    switch (success)
    {
    case CHAN_DEPOSIT_CHANGE:
      if (recycling == 1)
      {
        try
        {
          getCoinHWDevice().getMoney();
        }
        catch (JposException e)
        {
          // A timeout is passed on unchanged. Any other failure of getMoney first clears the
          // discrepancy flags and persists the counters before the normal bookkeeping below runs.
          if (e.getErrorCode() == JPOS_E_TIMEOUT)
          {
            throw e;
          }
          // clear the discrepancy flag of every coin type with deposited coins
          for (int i = 0; i < moneyTypesUsualCountersLength; i++)
          {
            if (moneyTypes[i].depositCount > 0)
            {
              moneyTypes[i].setDiscrepancy0(false);
            }
          }
          String Sret = MoneyType.save(memoryFileName, moneyTypes); // save persistent data at all counters
          CIMUpdateCounterStatistics();
          if (Sret != null)
          {
            traceAndThrowJposException(new JposException((JPOS_E_FAILURE), "Can not save memoryfile: " + memoryFileName + ":"
                + Sret));
          }
        }
      }

      // With recycling, deposited coins go back to their own type counters. Otherwise, their value
      // and number are added to the two mix box slots. For example, 3 coins of 20 add 60 to the
      // amount slot and 3 to the count slot.
      for (int i = 0; i < moneyTypesUsualCountersLength; i++)
      {
        if (recycling == 1)
        {
          moneyTypes[i].setCount0(moneyTypes[i].getCount() + moneyTypes[i].depositCount);
        }
        else
        {
          moneyTypes[moneyTypesDepositAmountPos].setCount0(moneyTypes[moneyTypesDepositAmountPos].getCount()
              + moneyTypes[i].depositCount * moneyTypes[i].value); // amount of coinbox
          moneyTypes[moneyTypesDepositNumCoinPos].setCount0(moneyTypes[moneyTypesDepositNumCoinPos].getCount()
              + moneyTypes[i].depositCount); // count of coinbox
        }
      }

      // write counters to memory file
      String Sret = MoneyType.save(memoryFileName, moneyTypes);
      CIMUpdateCounterStatistics();

      if (Sret != null)
      {
        traceAndThrowJposException(new JposException((JPOS_E_FAILURE), "Can not save memoryfile: " + memoryFileName + ":"
            + Sret));
      }

      CIMUpdateStatistics();

      // This check sits inside the CHAN_DEPOSIT_CHANGE case, so success can never equal
      // CHAN_DEPOSIT_REPAY here.
      if (success == CHAN_DEPOSIT_REPAY)
      {
        traceAndThrowJposException(new JposException((JPOS_E_ILLEGAL),
            "May not get back money by reset; possibly setDeviceEnabled(false) called without previously called endDeposit()! !"));
      }

      break;
    case CHAN_DEPOSIT_REPAY:
      // A repay only works with an intermediate cash module. Without one, the deposit state is
      // reset to 2 and the call fails.
      if (intermediateCash == 1)
      {
        getCoinHWDevice().resetMoney(); // no need for restoring
      }
      else
      {
        depositStatus = CHAN_STATUS_DEPOSIT_END;
        traceAndThrowJposException(new JposException((JPOS_E_ILLEGAL),
            "May not get back money by reset; possibly setDeviceEnabled(false) called without previously called endDeposit()! !"));
      }
      break;
    }

  }

  /**
   * Some device internal health check implementation.
   * <p>
   * 
   * @param level as int
   * @throws JposException, in case the health self check must be aborted
   */
  @Override
  protected void checkHealthInternal(int level) throws JposException
  {
    switch (level)
    {
      case JPOS_CH_INTERNAL:

        try
        {
          int result = getCoinHWDevice().getGeneralStatus();

          String statusStr = null;

          if (result == 0)
          {
            statusStr = "Ok";

          }
          else if (result == 1)
          {
            statusStr = "Ok, but at least one hopper at low level";
          }
          else
          {
            statusStr = "Hardware Error";
          }

          checkHealthText = statusStr;
          break;

        }
        catch (JposException e)
        {
          checkHealthText = "Error during CheckHealthTest:\nOccured Exception: " + e.toString();
          throw e;
        }

      case JPOS_CH_EXTERNAL:
      case JPOS_CH_INTERACTIVE:
        checkHealthText = "this health check level for WNCashChanger is not supported";
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "level not supported"));
        break;

      default:
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "unknown level"));
        break;
    } // switch level
  }

  /**
   * Device specific direct io calls. <br>
   * Commands 1 and 2 enable/disable the coin hardware, 5 reads the identifier, 7 moves the motor, 11 sets the
   * counters, 12 is a dummy and 13 returns the last remaining dispensed amount. Further commands:
   * <li>commands 30 and 31 get/set the polling speed in data[0]; 31 returns the previous speed in data[0].
   * <li>command 999: fills object[0] with the command numbers and object[1] with the command descriptions.
   * <li>command 9999: return the number of implemented device specific direct io commands in Data[0]; if not null you
   * might send an object array filled with the according direct IO command descriptions as string.
   * 
   * @see com.wn.retail.jpos113.javavend.ACashChangerBaseService#directIOInternal(int, int[], java.lang.Object)
   */
  @Override
  public void directIOInternal(int command, int[] data, Object object) throws JposException
  {
    // check for claimed and not enabled
    if ((command == 1 || command == 2 || command == 5 || command == 7 || command == 8 || command == 9) && !claimed)
    {
      traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));
    }
    // Commands 8 and 9 are checked here but have no case below, so once the checks pass they end
    // in the default error.
    if ((command == 5 || command == 7 || command == 8 || command == 9) && !deviceEnabled)
    {
      traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
    }

    switch (command)
    {
      case 1: // directIO_Enable:
        getCoinHWDevice().enable();
        break;

      case 2: // directIO_Disable:
        getCoinHWDevice().disable();
        break;

      case 5: // GetId
        String ergStr = getCoinHWDevice().getIdentify();
        ((Object[]) object)[0] = ergStr;
        break;

      case 7: // move Motor
        getCoinHWDevice().moveMotor();
        break;

      case 11: // refill in counters
        int i;
        // The counters are overwritten up to the shorter of moneyTypes and data, so a short data
        // array leaves the rest unchanged.
        for (i = 0; i < moneyTypes.length && i < data.length; i++)
        {
          // Setting the mix box amount also zeroes its coin count. If data also covers the count
          // slot, the next index then overwrites that zero with the given count.
          if (i == moneyTypesDepositAmountPos)// pointer to mixbox 0 to symbolize start depositing
          {
            logger.trace("Update amount  of MIX BOX to %d", data[i]);
            moneyTypes[i].setCount0(data[i]);// set the amount to given amount
            logger.trace("Update coin# of MIX BOX to 0");
            moneyTypes[moneyTypesDepositNumCoinPos].setCount0(0); // set the coin count of mixbox to 0
          }
          else if (i == moneyTypesDepositNumCoinPos) // pointer to mixbox
          {
            moneyTypes[i].setCount0(data[i]);
            logger.trace("Update coin# of MIX BOX to %d", data[i]);
          }
          else
          {
            logger.trace("Update counter %d: %d", i, data[i]);
            moneyTypes[i].setCount0(data[i]);
          }
        }

        // persist the counters
        String Sret = MoneyType.save(memoryFileName, moneyTypes);
        CIMUpdateCounterStatistics();

        if (Sret != null)
        {
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not save memoryfile: " + memoryFileName + ":" //
              + Sret));
        } // I/O Error

        // switch bit in checkBox that indicates completing the command.
        if (claimed && deviceEnabled)
        {
          getCoinHWDevice().checkBox(true);
        }
        else
        {
          // peek - since device is currently not controlled by us.
          getCoinHWDevice().checkBox(true, false);
        }

        Date now = new Date();

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        cc.commit("STAT_D_REFILL", f.format(now));
        this.internalEvent(1, 0, 0, "Cash counters updated by application", "");
        break;

      case 12: // dummy op to enable all hoppers
        break;

      case 13: // get last remaining dispensed amount
        if (data == null)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " 'data' or 'object' is null"));
        }
        if (data.length < 1)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " 'data[]' is less than 1"));
        }
        data[0] = lastDispenseRemainingAmount;
        break;

      case 30:
      case 31: // get / set polling speed
        // The previous speed is captured before a set, so command 31 can hand it back in data[0].
        int oldvalue = conf_PollingSpeed;
        if (data == null || data.length < 1)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "= get/set polling speed : "
              + "2nd argument data element is wrong!"));
        }
        if (command == 30)
        {
          data[0] = conf_PollingSpeed;
        }
        else if (command == 31)
        {
          conf_PollingSpeed = data[0];
          logger.debug("directIO (cmd=%d=Set Polling speed to %d", command, conf_PollingSpeed);
          data[0] = oldvalue;
        }
        break;

      case 999: // get directIO command arrays
        if (object == null)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " or 'object' is null"));
        }
        if (!(object instanceof Object[]))
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " 'object' is not an object array"));
        }
        Object[] obja = (Object[]) object;
        if (obja.length < 2)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " obj array dimension less than 2 "));
        }
        int[] obj_a = new int[directIOCmds.length];
        String[] obj_s = new String[directIOCmds.length];
        obja[0] = obj_a;
        obja[1] = obj_s;
        // Each description starts with its command number, so the first space-delimited token
        // becomes the numeric code. A token that cannot be parsed gives 0.
        for (int i_ = 0; i_ < directIOCmds.length; i_++)
        {
          StringTokenizer st = new StringTokenizer(directIOCmds[i_], " ");
          obj_a[i_] = 0;
          if (st.hasMoreTokens())
          {
            obj_a[i_] = Utils.string2Int(st.nextToken(), 0);
          }
          obj_s[i_] = directIOCmds[i_];
        }

        break;

      case 9999: // get number of cmds or cmds
        if (data == null || data.length < 1)
        {
          traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
              + " data either null or 'data[]' is less than 1"));
        }
        data[0] = directIOCmds.length;
        if (object != null)
        {
          if (!(object instanceof Object[]))
          {
            traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=GetIdent): illegal argument: "
                + " 'object' is not an object array"));
          }
          obja = (Object[]) object;
          // Only as many descriptions are copied as the caller's array holds; data[0] still
          // reports the full count.
          for (int i_ = 0; i_ < directIOCmds.length && i_ < obja.length; i_++)
          {
            obja[i_] = directIOCmds[i_];
          }
        }
        break;

      default:
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "special commands not defined"));
        break;

    }
  }

  /**
   * Enables or disables the hardware device.
   */
  @Override
  protected void setDeviceEnabledInternal(boolean deviceEnabled) throws JposException
  {
    if (deviceEnabled)
    {
      try
      {
        dcal.addEventListener(getCoinHWDevice());
        // enable dcal
        dcal.enable();
        powerState = JPOS_PS_ONLINE;
        cc.logPowerState(powerState, "CashChanger enabled");
        // The remaining amount from the last dispense is cleared on every enable, so directIO 13
        // reports 0 until the next shortfall.
        lastDispenseRemainingAmount = 0;

        cc.logHint(0, 3, "MCS Coin Acceptor/Dispenser " + logicalname + " is enabled", "");
        getCoinHWDevice().reset(conf_InitValues, enableBytes, recycling, routing, defrouting); // reset HW layer

        // set this to a value that enforces writing a checkbox.
        getCoinHWDevice().lastChangerFullStatus = -1;

        // on enable() - peek the data to fill device info. don't want our own separate event
        getCoinHWDevice().checkBox(true, false);

        // remember config params to checkbox
        CIMCollectDeviceParameters();
        CIMUpdateCounterStatistics();

      }
      catch (JposException je)
      {
        // On any failure during enable, DCAL is disabled and the listener removed, so a retry
        // starts clean. Errors during this cleanup are swallowed, and the original error is the
        // one rethrown.
        try
        {
          if (dcal.isEnabled())
          {
            dcal.disable();
          }
          dcal.removeEventListener(getCoinHWDevice());
        }
        catch (JposException e)
        {
          // can be already disabled then...
        }
        this.deviceEnabled = false;
        traceAndThrowExceptionFromDCAL(je, "Could not enable dcal during setDeviceEnabledInternal");
      }
    }
    else
    // this device is disabled
    {
      try
      {
        // An open deposit is aborted before DCAL is released. Any failure is only printed, so
        // disabling always continues.
        if (depositStatus != CHAN_STATUS_DEPOSIT_END)
        {
          abortDeposit();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();

      }
      dcal.disable();
      dcal.removeEventListener(getCoinHWDevice());

      powerState = JPOS_PS_UNKNOWN;
      cc.logHint(0, 4, "MCS Coin Acceptor/Dispenser " + logicalname + " is disabled", "");
      cc.logPowerState(powerState, "CashChanger disabled");
    }
  }

  /**
   * Returns the general and detailed hardware status text for status 4, otherwise an empty string.
   */
  @Override
  protected String statusChangeInternal(int status)
  {
    if (status == JPOS_S_ERROR)
    {
      // -1 in the text marks a status that could not be read.
      int generalStatus = -1;
      try
      {
        generalStatus = getCoinHWDevice().getGeneralStatus();
      }
      catch (Exception e)
      {}

      int detailStatus = -1;
      try
      {
        detailStatus = getCoinHWDevice().getDetailStatus();
      }
      catch (Exception e)
      {}

      return "General status: " + generalStatus + " Detailed status: " + detailStatus;
    }
    return "";
  }

  /**
   * Interpreter for device specific ServiceConfiguration parameters: <br>
   * dispenseCashAlgorith, dispenseAlgorithm, initRegs, intermediateCash, conveyor, mapping, money, recycling, routing
   */
  @Override
  public void readConfiguration() throws JposException
  {
    logger.debug("readConfiguration() start{");

    final int MCS = 1;
    final int MUX = 2;
    // forWhat is fixed to MCS, so the MUX branches below never run.
    int forWhat = MCS;
    // These thresholds are set before super.readConfiguration(), presumably so that configured
    // values read there can override them. Near full is 50 coins below full: 2000 and 1950.
    conf_FullThreshold = 2000;
    conf_NearFullThreshold = conf_FullThreshold - 50;
    super.readConfiguration();
    // check xml configuration: "dispenseCashAlgorith" is optional
    String S = serviceConfiguration.getValue("dispenseCashAlgorith");
    if (S != null)
    {
      if (S.equals("none"))
      {
        conf_dispenseCashAlgorithm = 0;
      }
      else if (S.equals("minCoins"))
      {
        conf_dispenseCashAlgorithm = 1;
      }
      else
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "CONFIG parameter 'dispenseCashAlgorith=" + S
            + "' not supported."));
      }
    }

    // - read dispense algorithm
    dispenseAlgorithm = serviceConfiguration.getValue("dispenseAlgorithm");
    if (dispenseAlgorithm == null)
    {
      dispenseAlgorithm = "minCoins";
    }
    else if (forWhat == MUX)
    {
      // for MUX only minCoins and evenDepletion are accepted

      if (!dispenseAlgorithm.equalsIgnoreCase("minCoins") && !dispenseAlgorithm.equalsIgnoreCase("evenDepletion"))
      {
        traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "Algorithm " + dispenseAlgorithm + " not supported."));
      }
    }
    logger.debug("Dispense Algorithm was set to %s", dispenseAlgorithm);

    // initRegs
    conf_InitValues = serviceConfiguration.getValue("initRegs");
    if (conf_InitValues == null)
    {
      conf_InitValues = "6:6";
    }
    else
    {
      logger.debug("initRegs= %s", conf_InitValues);
    }

    if (forWhat == MCS)
    {
      String intermediateCashStr = serviceConfiguration.getValue("intermediateCash");
      if (intermediateCashStr != null)
      {
        intermediateCash = Integer.parseInt(intermediateCashStr);
        logger.debug("intermediateCash= %d", intermediateCash);
      }
      else
      {
        intermediateCash = 1;
      }

      String conveyorStr = serviceConfiguration.getValue("conveyor");
      if (conveyorStr != null)
      {
        conveyor = Integer.parseInt(conveyorStr);
        logger.debug("conveyor= %d", conveyor);
      }
      else
      {
        conveyor = 1;
      }
    }

    String mappingListStr = serviceConfiguration.getValue("mapping");
    if (mappingListStr != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(mappingListStr, ",");
      while (tokenizer.hasMoreTokens())
      {
        String act = tokenizer.nextToken();
        StringTokenizer second = new StringTokenizer(act, ":");

        // Each mapping entry has the form "index:destination", for example "5:3". A missing part
        // or non-numeric text throws an unchecked exception.
        Integer index = new Integer(second.nextToken());
        Integer destination = new Integer(second.nextToken());
        mappingList.put(index, destination);
      }
    }
    else
    {
      // Without a mapping, setHopper builds it from repeated denominations, so the mapping flag
      // must be set before setHopper runs.
      automaticMapping = true;
      logger.warn("no mapping configured");
    }

    String hopperStr = serviceConfiguration.getValue("money");

    if (hopperStr == null)
    {
      traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration is missing"));
    }

    logger.debug("Money-configuration is: %s", hopperStr);

    if (forWhat == MUX)
    {
      exitCashList = "unknown"; // we are not able to find out.
    }

    if (forWhat == MCS)
    {
      String recyclingStr = serviceConfiguration.getValue("recycling");
      if (recyclingStr != null)
      {
        recycling = Integer.parseInt(recyclingStr);
        logger.debug("recycling= %d", recycling);
      }
      else
      {
        recycling = 0;
      }
    }

    setHopper(hopperStr);

    if (forWhat == MCS)
    {
      String routingStr = serviceConfiguration.getValue("routing");

      if (routingStr == null)
      {
        // Each entry is "default:full" for one routing slot, parsed as shown in the loop below;
        // four slots are used when nothing is configured.
        routingStr = new String("98:34,66:34,18:34,50:34");
      }

      StringTokenizer st = new StringTokenizer(routingStr, ",");
      int ct = st.countTokens();
      routing = new int[ct];
      defrouting = new int[ct];
      // each entry is "default:full"
      for (int t = 0; t < ct; t++)
      {
        StringTokenizer ss = new StringTokenizer(st.nextToken(), ":");
        defrouting[t] = Integer.valueOf(ss.nextToken());
        routing[t] = Integer.valueOf(ss.nextToken());
        logger.trace("Routing for coin type 0 %d %d (default) / %d (full)", t, defrouting[t], routing[t]);
      }
    }
    // Persistent counters are loaded only after setHopper has sized moneyTypes.
    loadPersistentData();

    logger.debug("readConfiguration() }end");
  }

  /**
   * @param hopperXMLString
   */
  protected void setHopper(String hopperXMLString) throws JposException
  {
    Hashtable rememberValues = new Hashtable();
    enableBytes = new byte[4];
    int[][] xmlValues = Utils.splitString(hopperXMLString);
    // check input
    int numberValues = 0;
    for (int i = 0; i < xmlValues.length; i++)
    {
      if (xmlValues[i].length < 3)
      {
        continue; // a short entry is reported by the length check below
      }
      int value = xmlValues[i][0];
      int hopperNr = xmlValues[i][1];
      int index = xmlValues[i][2];

      for (int j = 0; j < xmlValues.length; j++)
      {
        if (i == j || xmlValues[j].length < 3)
        {
          continue; // me against me, or a short entry
        }

        int xvalue = xmlValues[j][0];
        int xhopperNr = xmlValues[j][1];
        int xindex = xmlValues[j][2];

        // Hopper 0 means "not dispensable", so several denominations may share it; any real hopper
        // number may carry only one denomination.
        if (xhopperNr == hopperNr && hopperNr != 0 && xvalue != value)
        {
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration error:" + "for Dispenser hopper no "
              + xhopperNr + " there are two denoms " + value + " " + xvalue + " assigned!"));
        }
        // A negative acceptor index means the type is not accepted, so only indexes 0 and above
        // must be unique per denomination.
        if (xindex == index && xindex >= 0 && xvalue != value)
        {
          traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "money configuration error:" + "for Acceptor index "
              + index + " there are two denoms " + value + " " + xvalue + " assigned!"));
        }
      }
    } // check input isvalid

    // count numberValues of hoppers (must be auto)
    for (int i = 0; i < xmlValues.length; i++)
    {

      // The duplicate check above skips short entries, so they fail here with this message.
      if (xmlValues[i] == null || xmlValues[i].length < 3)
      {
        throw new JposException(JPOS_E_FAILURE, " configuration error in money string!! " + "entry#" + i
            + " of comma separated entries");
      }

      int value = xmlValues[i][0];
      int hopperNr = xmlValues[i][1];
      int index = xmlValues[i][2];

      // evaluating implemented mapping easy
      if (automaticMapping)
      {
        // With automatic mapping, a later entry of a denomination already seen is mapped onto the
        // first index with that value. It is then skipped by isMapped below, so it adds no counter
        // of its own.
        Integer rememberIndex = (Integer) rememberValues.get(new Integer(value));
        if (rememberIndex != null)
        {
          logger.debug("Automatic mapping. Adding: %d:%d", index, rememberIndex);
          mappingList.put(new Integer(index), rememberIndex);
        }
      }

      if (isMapped(index))
      {
        continue;
      }
      numberValues++;
      rememberValues.put(new Integer(value), new Integer(index));
    }

    logger.debug("setHopper() . mappingList:" + "num=%d, numberValues=%d", mappingList.size(), numberValues);

    // create lists for abstract cashchanger service and this
    depositCounts = "";
    depositCashList = "";
    exitCashList = "";
    currencyCashList = "";
    int j = 0;
    // Two slots beyond the numberValues coin types hold the mix box: amount at numberValues, coin
    // count at numberValues + 1. With 6 unmapped types the array has 8 entries, and indexes 6 and
    // 7 are the mix box.
    moneyTypes = new MoneyType[numberValues + 2];
    moneyTypesUsualCountersLength = numberValues;
    moneyTypesDepositAmountPos = numberValues;
    moneyTypesDepositNumCoinPos = moneyTypesDepositAmountPos + 1;

    for (int i = 0; i < xmlValues.length; i++)
    {
      // deposit mapping code
      int value = xmlValues[i][0];
      int hopperNr = xmlValues[i][1];
      int index = xmlValues[i][2];

      if (logger.isDebugEnabled())
      {
        String sV = "" + value;
        if (sV.length() < 3)
        {
          sV += " ";
        }
        if (sV.length() < 3)
        {
          sV += " ";
        }

        logger.debug("setHopper():Set Money value: %s Hopper: %d Index: %d", sV, hopperNr, index);
      }
      // a mapped index whose destination is already present gets no money type of its own
      if (!isMapped(index) || !isMappedIndexFound(index))
      {
        logger.debug("setHopper() . isMapped...");

        moneyTypes[j++] = new MoneyType(value, 0, hopperNr, false, index);

        // indexing in the 3 lists differ.. additionally, don't load if
        // index was seen alread - an index is only once in each behaviour list (dispense / deposit)
        if (hopperNr > 0) // used for Dispensing
        {
          if (exitCashList.equals(""))
          {
            exitCashList = "" + value; // just insert to empty list.
          }
          else if (!isIndexFound(index, j - 1))
          {
            exitCashList += "," + value;
          }

        }
        if (index >= 0) // used for deposit
        {
          if (depositCounts.equals(""))
          {
            depositCounts = "" + value + ":0"; // initialize to 0
          }
          else if (!isIndexFound(index, j - 1))
          {
            depositCounts += "," + value + ":0"; // initialize to 0
          }
        }
        if (currencyCashList.equals(""))
        {
          currencyCashList = "" + value; // just set the first list entry
        }
        else if (!isIndexFound(index, j - 1))
        {
          currencyCashList += "," + value;
        }

        if (index >= 0)
        {
          if (depositCashList.equals(""))
          {
            depositCashList = "" + value;
          }
          else if (!isIndexFound(index, j - 1))
          {
            depositCashList += "," + value;
          }
        }
      }

      // set up the enabled bytes
      if (index >= 0)
      {
        // An acceptor index already owned by an earlier money type must not add its bit again,
        // since adding a set bit twice would carry into the next bit and corrupt the mask.
        if (isIndexFound(index, j - 1))
        {
          continue;
        }
        if (index < 8)
        {
          // Bits 0-7 go to enableBytes[0], 8-15 to [1], 16-23 to [2] and 24 and up to [3]. For
          // example, index 10 adds 2^(10-8) = 4 to enableBytes[1].
          enableBytes[0] += Math.pow(2, index);
        }
        else if (index < 16)
        {
          enableBytes[1] += Math.pow(2, (index - 8));
        }
        else if (index < 24)
        {
          enableBytes[2] += Math.pow(2, (index - 16));
        }
        else
        {
          enableBytes[3] += Math.pow(2, (index - 24));
        }
      }

    }

    // fill the mixBox at the last 2 positions
    moneyTypes[moneyTypesDepositAmountPos] = new MoneyType(1, 0, 0, false, 0); // amount of the mix box
    moneyTypes[moneyTypesDepositNumCoinPos] = new MoneyType(0, 0, 0, false, 0); // coin count of the mix box
    moneyTypes[moneyTypesDepositAmountPos].setCashBox();
    moneyTypes[moneyTypesDepositNumCoinPos].setCashBox();

    if (logger.isTraceEnabled())
    {
      for (int i = 0; i < moneyTypesUsualCountersLength; i++)
      {
        MoneyType m = moneyTypes[i];
        if (moneyTypes[i] == null)
        {
          logger.trace("#### moneyTypes[%d] --", i);
        }
        else
        {
          logger.trace("moneyTypes[%d]: " + moneyTypes[i], i);
        }
      }

      logger.trace(" enabledBytes: 0x%s 0x%s 0x%s 0x%s", Integer.toHexString(enableBytes[3] & 0xFF), Integer.toHexString(enableBytes[2]
          & 0xFF), Integer.toHexString(enableBytes[1] & 0xFF), Integer.toHexString(enableBytes[0] & 0xFF));

    }

    logger.debug("Resulting exitCashList: %s", exitCashList);
    logger.debug("Resulting currencyCashList: %s", currencyCashList);
    logger.debug("Resulting depositCashList: %s", depositCashList);

  }

  /**
   * Indicates if the destination of given index in mapping exists as index in moneytypes.
   * 
   * @param index
   * @return true if the destination of given index in mapping exists as index in moneytypes.
   */
  private boolean isMappedIndexFound(int index)
  {
    Integer dest = (Integer) mappingList.get(new Integer(index));
    if (dest == null)
    {
      return false;
    }
    for (int i = 0; i < moneyTypesUsualCountersLength; i++)
    {
      if (moneyTypes[i] != null && moneyTypes[i].hardwareIndex == dest.intValue())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicates if given index exists in moneytypes before position pos.
   * 
   * @param index
   * @param pos
   * 
   * @return true if given index exists in moneytypes.
   */
  private boolean isIndexFound(int index, int pos)
  {
    for (int i = 0; i < pos; i++)
    {
      if (moneyTypes[i] != null && moneyTypes[i].hardwareIndex == index)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the device status derived from the general hardware status: near empty if at least one hopper is at low
   * level, otherwise OK.
   * 
   * @throws JposException if the hardware status cannot be read.
   */
  @Override
  protected int getDeviceStatusInternal() throws JposException
  {
    int stat = 0;

    if (dcal != null && dcal.isEnabled())
    {
      try
      {
        stat = getCoinHWDevice().getGeneralStatus();
      }
      catch (Exception e)
      {
        traceAndThrowJposException(new JposException((JPOS_E_FAILURE), "Communications Error"));
      }
    }

    if (stat == 0)
    {
      return JPOS_SUCCESS;

    }
    else if (stat == 1)
    {
      return CHAN_STATUS_NEAREMPTY;
    }

    return JPOS_SUCCESS;
  }

  /**
   * Opens the CIM connection, creates the DCAL device if needed and reads the configuration.
   * 
   * @throws JposException
   *           Some error occurred while reading the configuration.
   */
  @Override
  protected void openInternal() throws JposException
  {

    cc.open("JavaPOS_CashChanger", logicalname, conf_getDMIInfo);

    if (dcal == null)
    {
      try
      {
        dcal = TraceRetailDevice.instanciateRetailDevice("CashChanger." + logicalname, traceModule);
      }
      catch (Exception e)
      {
        logger.warn("Warning ! Dcal could not be started or wasn`t configured !");
        System.out.println("Debug: Warning ! Dcal could not be started or wasn`t configured !");
        traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot create MCS device instance"));
      }
      getCoinHWDevice().setDCAL(dcal);
    }

    readConfiguration();

    cc.logHint(0, 1, "MCS Coin Acceptor/Dispenser " + logicalname + " is opened ", "");
    CIMCollectConfigParameters();
    CIMUpdateCounterStatistics();
  }

  /**
   * Closes the device.
   */
  @Override
  protected void closeInternal() throws JposException
  {

    logger.debug("Internal Closing MCS");
    cc.logHint(0, 2, "MCS Coin Acceptor/Dispenser " + logicalname + " is closed ", "");
    cc.close();
    if (dcal != null)
    {
      dcal.close();
      dcal = null;
    }

  }

  /**
   * Retrieves the current Full Status.
   * <p>
   * 
   * @throws JposException, in case this action can not determined
   */
  @Override
  void getFullStatusInternal() throws JposException
  {
    fullStatus = CHAN_STATUS_OK;

    // The virtual fill level counts the stored mix box coins plus the pieces of the current
    // deposit. Full is checked after near full, so it wins when both apply.
    int cc = moneyTypes[moneyTypesDepositNumCoinPos].getCount() + getCurrentDepositPieces();

    if (cc >= conf_NearFullThreshold)
    {
      fullStatus = CHAN_STATUS_NEARFULL;
    }
    if (cc >= conf_FullThreshold)
    {
      fullStatus = CHAN_STATUS_FULL;
    }
  }

  /**
   * fill checkBox with the configuration parameters of this service.
   */
  private void CIMCollectConfigParameters()
  {

    cc.update("CONF_OPENNAME", logicalname);
    cc.update("CONF_SERVICECLASS", this.getClass().getName());
    cc.update("CONF_CATEGORY", "CashChanger");
    cc.update("CONF_DESCRIPTION", physicalDeviceDescription);

    cc.update("CONF_DRIVER_VERSION", "" + deviceServiceVersion);
    cc.update("CONF_DRIVER_DESCRIPTION", deviceServiceDescription);

    if (dcal == null)
    {
      cc.update("CONF_CONNECTION", "<not used>");
    }
    else
    {
      cc.update("CONF_CONNECTION", "" + dcal.getDescription(0));
    }

    if (serviceConfiguration == null)
    {
      cc.update("CONF_ADDITIONALCONNECTION", "");
    }
    else
    {
      cc.update("CONF_ADDITIONALCONNECTION",
          "setRTS=" + serviceConfiguration.getValue("setRTS") + " / setDTR=" + serviceConfiguration.getValue("setDTR")
              + " / dsrControl=" + serviceConfiguration.getValue("dsrControl") + "");
    }

    // now hoppers..

    String money = serviceConfiguration.getValue("money");

    cc.update("CONF_CASHTYPES", money);

    // Mapping
    if (automaticMapping)
    {
      cc.update("CONF_MAPPING", "<auto>");
    }
    else
    {
      cc.update("CONF_MAPPING", serviceConfiguration.getValue("mapping"));
    }

    // routing

    if (routing == null)
    {
      cc.update("CONF_ROUTING", "");
    }
    else
    {
      String s = "";
      for (int i = 0; i < routing.length; i++)
      {
        s += routing[i] + (i < routing.length - 1 ? ";" : "");
      }
      cc.update("CONF_ROUTING", s);
    }

    cc.update("CONF_INITREGS", conf_InitValues);

    // polling speed
    cc.update("CONF_POLLINGSPEED", Integer.toString(conf_PollingSpeed));

    cc.update("CONF_DISPENSEALGORITHM", dispenseAlgorithm);
    cc.update("CONF_INTERMEDIATE", Integer.toString(intermediateCash));
    cc.update("CONF_CONVEYOR", Integer.toString(conveyor));
    cc.update("CONF_RECYCLING", Integer.toString(recycling));

    cc.update("CONF_EXITCASHLIST", exitCashList);
    cc.update("CONF_CURRENCYCASHLIST", currencyCashList);
    cc.update("CONF_DEPOSITCASHLIST", depositCashList);

    String cl = conf_CodeList.toString();

    // The first and last characters are cut off the list's string form, for example "[EUR, USD]"
    // becomes "EUR, USD".
    cc.update("CONF_CURRENCYCODES", cl.substring(1, cl.length() - 1));

    cc.update("CONF_MEMORYFILE", memoryFileName);

    cc.update("CONF_FULLTHRESHOLD", "" + conf_FullThreshold);
    cc.update("CONF_NEARFULLTHRESHOLD", "" + conf_NearFullThreshold);

    cc.commit();

  }
}
