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
 * Control Service CashChanger for the JCM note acceptor.
 * <p/>
 * <h3>Configuration</h3>
 * <p/>
 * Additional configuration parameters in the service xml file: <code>mapping</code>, <code>memoryFile</code>,
 * <code>udmCompatible</code>.
 * <p/>
 */
abstract class CashChangerJCMBase extends ACashChangerBaseService implements CashChangerService113, JposConst, CashChangerConst
{
    /**
     * The Subversion Revision of the service class version (auto-filled by Subversion).
     */
    public static final String SVN_REVISION = "$Revision: 13610 $";
    /**
     * The Subversion Date of the service class version  (auto-filled by Subversion).
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2013-11-19 16:26:43#$";
    


    
    /**
     * lowlevel interface to JCM hardware.
     */
    protected CashChangerJCMHw noteHWDevice;

    /**
     * bit mask of disabled denominations sent to the acceptor (1 = disabled, 0 = enabled, b0 = lowest denomination).
     */
    byte acceptNotes = 120;

    private String disabledNotesList = "";

    /**
     * list to hold configured multi currencies.
     */
    protected Hashtable codeList = new Hashtable();
    /**
     * indicator for our special "dynamic" mapping between hardware to internal moneytypes.
     */
    boolean automaticMapping = false;

    protected int[] JCM_idx = null;
    protected int[] JCM_denom = null;

    protected boolean udmCompatible = false;
   
    /**
     * directIO commands, each entry starts with the command ID followed by its description.
     */
    private static String[] directIOCmds = {
	    "5 = get hardware identity",
	    "11 = set note counters",
	    "21 = set non-accepting notes map (data = array of int values containing the disabled bills)",
	    "22 = get non-accepting notes map",
        "30 = get pollingspeed in data[0]",
	    "31 = set pollingspeed in data[0]",
        "40 = get last known device status in data[0]",
        "999 = query directIO commands: [0]=int[], [1]=string[]",
        "9999 = query directIO commands: data[0]= dim; object = string array; [0]= 1st cmd, [1]=2nd cmd etc"
    };



    /**
     * Creates the service instance.
     *
     * @param traceModule Modulenumber for Trace
     */
    public CashChangerJCMBase(String traceModule)
    {
        super(traceModule, true);
        initializeMembers();

        noteHWDevice = new CashChangerJCMHw(this);
        noteHWDevice.addHWStatusChangedListener(new CashChangerJCMHw.IHWStatusChangedListener()
            {
                public void hWstatusChanged(int status, int specification)
                {
                    populateHWStatusChanged(status, specification);
                }
            });

        noteHWDevice.addHWDepositItemListener(new CashChangerJCMHw.IHWDepositItemListener()
            {
                public void hWDepositItem(int item, int currency)
                {
                    populateHWDepositItem(item, currency);
                }
            });
        
        
        cc = new CIMConnector();
    }

    
    
    protected abstract void populateHWDepositItem(int item, int currency);

    
    
    protected abstract void populateHWStatusChanged(int status, int specification);

    
    
    @Override
    protected final void initializeMembers()
    {
        autoDisable = false;
        capPowerReporting = 0;
        checkHealthText = "[Error]";
        physicalDeviceDescription = "JCM Billacceptor, ExampleCorp 2004-2011";
        physicalDeviceName = "JCM Billacceptor";
        powerNotify = 0;
        powerState = JPOS_PS_UNKNOWN;
        state = JPOS_S_CLOSED;
        asyncMode = false;
        asyncResultCode = 0;
        asyncResultCodeExtended = 0;
        capDeposit = true;
        capDepositDataEvent = true;
        capDiscrepancy = true;
        capEmptySensor = false;
        capFullSensor = true;
        capNearEmptySensor = false;
        capNearFullSensor = true;
        capPauseDeposit = false;
        capRepayDeposit = false;
        currencyCashList = "";
        currencyCode = "";
        currencyCodeList = "";
        currentExit = 1;
        depositAmount = 0;
        depositCashList = "";
        depositCodeList = "";
        depositCounts = "";
        depositStatus = CHAN_STATUS_DEPOSIT_END;
        deviceExits = 1;
        int dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());
        if (dsVersion == 0)  dsVersion = 1013000; // fallback when the manifest provides no version
        deviceServiceVersion = dsVersion;
        deviceServiceDescription = "Cash Changer JCM Service Driver, V " + deviceServiceVersion +", JCMHw(" + Utils.getDateAndSVNRevision("$LastChangedDate:: 2013-10-14 10:36:33#$","$Revision: 13087 $") +"), JCM(" + Utils.getDateAndSVNRevision(SVN_DATE,SVN_REVISION) + ") , (C) 2007-2011 ExampleCorp";
        deviceStatus = 0;
        exitCashList = "";
        fullStatus = 0;
        depositState = 0;
    }







    //************************************************************************
    // internal methods
    //************************************************************************

    /**
     * special: prepares the device to accept cash.
     *
     * @throws JposException if the operation fails.
     */
    public final void beginDepositInternal() throws JposException
    {
        // A full counter state refuses to start a deposit, so the acceptor is never told to take
        // notes while the counted contents have reached conf_FullThreshold; the near-full state
        // (22) does not block.
        if (fullStatus == CHAN_STATUS_FULL)
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, 1001,
                    " MIX BOX of Note Acceptor is full (virtual sensor,more than " + conf_FullThreshold +
                    " notes )"));

        // The current disabled-note mask is sent on every start, so a mask set by directIO 21
        // takes effect from the next deposit on.
        noteHWDevice.startAccepting(acceptNotes);
    }


    /**
     * Dispensing is not supported by this device.
     *
     * @param dispenseItems List to the moneyTypes entries to dispense, null if the arry is not filled.
     * @param counts        Integerarray to the quantity for each moneyTypes entries, 0 if the the array is not filled.
     *
     * @throws JposException: <br/> JPOS_E_ILLEGAL: always, not supported.
     */
    public final void dispenseCashInternal(MoneyType[] dispenseItems, int[] counts) throws JposException
    {
    	   traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported by this device service"));
    }

    /**
     * Dispensing change is not supported by this device.
     *
     * @param amount amount of change
     *
     * @throws JposException: <br/> JPOS_E_ILLEGAL: always, not supported.
     */
    public final void dispenseChangeInternal(int amount) throws JposException
    {
    	 traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported by this device service"));
    }


    /**
     * Ends the deposit action.
     *
     * @param success indicates if the deposit is complete.
     *
     * @throws JposException if the operation fails.
     */
    public final void endDepositInternal(int success) throws JposException
    {
        // Only the three listed end modes move deposit counts into the stored counters; any other
        // value leaves the depositCount fields unchanged and nothing is saved.
        switch (success)
        {
        case CHAN_DEPOSIT_CHANGE:
        	case CHAN_DEPOSIT_NOCHANGE:       
        case CHAN_DEPOSIT_REPAY:
            // counts in deposit will go to the cash count
            for (int i = 0; i < moneyTypesUsualCountersLength; i++)
            {
                // Each accepted note adds its value to the deposit-amount entry and one piece to
                // the piece-count entry, e.g. a depositCount of 3 with value 500 adds 1500 and 3.
                moneyTypes[moneyTypesDepositAmountPos].setCount0(moneyTypes[moneyTypesDepositAmountPos].getCount() +
                        (moneyTypes[i].depositCount * moneyTypes[i].value));
                moneyTypes[moneyTypesDepositNumCoinPos].setCount0(moneyTypes[moneyTypesDepositNumCoinPos].getCount() +
                        moneyTypes[i].depositCount);
                moneyTypes[i].setCount0(moneyTypes[i].getCount() + moneyTypes[i].depositCount);
                // Clearing depositCount inside the loop keeps a second call from counting the same
                // notes twice.
                moneyTypes[i].depositCount = 0;
            } // for i
            // The counters in memory are already updated when the save runs, so a failed save
            // throws, but the in-memory counts are not rolled back.
            String Sret = MoneyType.save(memoryFileName, moneyTypes);
            CIMUpdateCounterStatistics();
            if (Sret != null)
            {             
                 traceAndThrowJposException(new JposException(JPOS_E_FAILURE,
                        "Can not save memoryfile: " + memoryFileName + ":" + Sret));
            } // if Sret != null

            break;
        } // switch
    }

    /**
     * instructs the device to stop deposit actions immediately.
     *
     * @throws JposException if the operation fails.
     */
    public final void fixDepositInternal() throws JposException
    {
        noteHWDevice.stopAccepting();
    }

    /**
     * pause deposit; no action is taken by this device.
     *
     * @param control CHAN_DEPOSIT_PAUSE or CHAN_DEPOSIT_RESTART.
     *
     * @throws JposException if the operation fails.
     */
    public final void pauseDepositInternal(int control) throws JposException
    {
        if (control == CHAN_DEPOSIT_PAUSE)
        {
            if (depositState == DEPOSIT_STARTED)
            {
            }
        }
        else
        if (control == CHAN_DEPOSIT_RESTART)
        {
            if (depositState == DEPOSIT_PAUSED)
            {
            }
        }
    }

    /**
     * check the status of connected note acceptor. Only the internal level is supported.
     *
     * @param level requested level of service
     *
     * @throws JposException if the level is not supported or the status request fails
     */
    public final void checkHealthInternal(int level) throws JposException
    {
        switch (level)
        {
        case JPOS_CH_INTERNAL:
		try
		{
			int status = noteHWDevice.getStatus();
			checkHealthText = "Health Test resulted successfull with Status: " + status;
		}
		catch (JposException e)
		{
			checkHealthText = "Error during CheckHealthTest:\nOccured Exception: " + e.toString();
			throw e;
		}
            break;
        case JPOS_CH_EXTERNAL:
        case JPOS_CH_INTERACTIVE:
            checkHealthText = "this health check level for WNCashChanger is not supported";
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "level not supported"));
            break;
        default:
            checkHealthText = "unknown level for health check";
            traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "unknown level"));
            break;
        }
    }

    /**
     * communicate with the specialy device.
     * <p/>
     * The supported commands are listed in <code>directIOCmds</code>.
     *
     * @param command specifies the special command.
     * @param data    in  in data param.
     * @param object  in data param.
     *
     * @throws JposException when operation fails.
     */
    public final void directIOInternal(int command, int[] data, Object object) throws JposException
    {
        // check for claimed and enabled state (only for command 1)
        if (command == 1 && !claimed)
		traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));
        if (command == 1 && !deviceEnabled)
		traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));


       switch (command)
        {
            case 999 :
            {
                // Command 999 fills obja[0] with the numeric IDs and obja[1] with the full
                // description lines, so the caller must pass an array of at least two entries.
                if (object == null) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                                                                                  " or 'object' is null"));
                if (! (object instanceof Object[])) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                                                                                  " 'object' is not an object array"));
                Object[] obja = (Object[])object;
                if (obja.length < 2 ) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                                                                                  " obj array dimension less than 2 "));
                // copy ids and the corresponding descriptions
                int[] obj_a = new int[directIOCmds.length]; // command IDs
                String[] obj_s = new String[directIOCmds.length];
                obja[0] = obj_a;
                obja[1] = obj_s;
                for (int i=0; i < directIOCmds.length; i++)
                {
                    // copy the ID
                    java.util.StringTokenizer st = new java.util.StringTokenizer(directIOCmds[i], " ");
                    obj_a[i] = 0;
                    // The ID is the text before the first space, e.g. "21" from "21 = set
                    // non-accepting...". A token that is not a number gives 0.
                    if (st.hasMoreTokens()) obj_a[i]=Utils.string2Int(st.nextToken(),0);
                    obj_s[i] =directIOCmds[i];
                }
                break;
            }
            case 9999 :
            {
                 if ( (data == null) ||  (data.length < 1) ) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                                                                                  " data either null or 'data[]' is less than 1"));
                // data[0] always gets the full number of commands, even when object is too short
                // to hold them all.
                data[0] = directIOCmds.length;


                if (object != null)
                {
                    if (! (object instanceof Object[])) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                                                                                  " 'object' is not an object array"));
                    Object[] obja = (Object[])object;
                    // Only as many lines are copied as both arrays can hold; surplus entries in
                    // obja are left unchanged.
                    for (int i=0; i < directIOCmds.length && i < obja.length; i++)
                    {
                        obja[i] = directIOCmds[i];
                    } // for i
                } // if != null
                break;
            }

		case 21 :
        {
            if (data == null) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=Set Note-Disabled-Mask): illegal argument: "+
                                                                                  " 'data' is null"));

            // The list and the mask are rebuilt from scratch, so every call replaces the previous
            // setting rather than adding to it.
            disabledNotesList = "";
            int m = 0;

            for (int j=0; j < data.length; j++)
            {
                int val = data[j];

                // Zero entries are skipped, so a caller can pad data with zeros; negative entries
                // abort the command before acceptNotes changes.
                if (val != 0)
                {
                    if (val < 0) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=Set Note-Disabled-Mask): illegal argument: "+
                                                                                  " data["+j+"] contains illegal values"));

                    // A value enters disabledNotesList even when no JCM denomination matches it;
                    // such a value sets no bit in the mask.
                    disabledNotesList += val +",";
                    for (int i=0; i < JCM_denom.length; i++)
                    {
                        if (JCM_denom[i] == val)
                        {
                            // Worked example: JCM_idx[i] = 3 gives idx 2 and mask 0x04. An index
                            // above 8 is shifted past the low byte and masked to 0, and an index
                            // of 0 becomes a shift by -1, which the 0xff mask also turns into 0.
                            int idx = JCM_idx[i]-1; // JCM indices are 1-based
                            int mask = (1 << idx)   & 0x0ff;
                            m |= mask ;
                            break;
                        } // if found denom
                    } // for each JCM denom
                } // if val != 0, i.e. SKIP
            } // for data[].length
            // Only the low eight bits are kept, one per denomination position; a set bit disables
            // that note at the next startAccepting.
            acceptNotes = (byte) m;
            // Removes the trailing comma, e.g. "500,1000," becomes "500,1000"; an empty list stays
            // empty.
            if (disabledNotesList.length() > 0 )  disabledNotesList = disabledNotesList.substring(0,disabledNotesList.length()-1);
            logger.debug("directIO (cmd=%d=Set Note-Disabled-Mask '"+disabledNotesList+"'): acceptedNotes -   C0 command ;  Byte is 0x%s ( 1= disabled, 0=enabled, b0=lowest denom)" , command, Integer.toHexString(acceptNotes));
            break;
        }
        case 22:
        {
            if (object == null) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=Get Note-Disabled-Mask): illegal argument: "+
                                                                                  " 'object' should not be null!"));
             // udmCompatible decides the array type the caller must pass: an Object[] by default
             // or a String[] in compatible mode. In both cases only element 0 is written.
             if ( ! udmCompatible) {
				if (!(object instanceof Object[])) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=Get Note-Disabled-Mask): illegal argument: " +
                        " 'object' is not an object array"));
                Object[] disabledNotesResult = (Object[]) object;
                disabledNotesResult[0] = disabledNotesList;
			 } else {
				if(!(object instanceof String[])) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "=Get Note-Disabled-Mask): illegal argument: " +
                        " 'object' is not a string array!"));
				 String[] disabledNotesResult = (String[])object;
				 disabledNotesResult[0] = disabledNotesList;
			 }
			
			 logger.debug("directIO (cmd=%d=Get Note-Disabled-Mask returns '"+disabledNotesList+"'", command);
			 break;
		}
		// Both command IDs share this handler.
		case 10004003:
        case 5: {
			 if ( (data == null) ||  (data.length < 1) )
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"= get firmware version) : 2nd argument data element is wrong!"));

			if ( object == null) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=Get Note-Disabled-Mask): illegal argument: "+
                " 'object' should not be null!"));
            if ( ! (object instanceof Object[] )) traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"=GetIdent): illegal argument: "+
                " 'object' is not an object array"));
            Object[] firmwareVersions = (Object[])object;
            // The firmware versions are read from the device before the fields are copied, so the
            // result is current rather than the value from the last enable.
            noteHWDevice.requestFWVersion();
            // The result has the form "firmware,bootfirmware" in element 0, and data[0] is set to
            // 1.
            firmwareVersions[0] = ""+noteHWDevice.versionFirmware+","+noteHWDevice.versionBootFirmware;
            object = firmwareVersions;
            data[0] = 1;
			break;
		}
	    case 30:
		case 31:
		{   int oldvalue=conf_PollingSpeed;
			if ( (data == null) ||  (data.length < 1) )
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"= get/set polling speed : 2nd argument data element is wrong!"));
			if(command == 30)
				data[0] = conf_PollingSpeed;
			else
			if(command == 31)
			{  conf_PollingSpeed = data[0];
			   logger.debug("directIO (cmd=%d=Set Polling speed to %d" , command, conf_PollingSpeed);
			   data[0] = oldvalue;
			}
			break;
		}
        case 40: {
            if ((data == null) || (data.length < 1)) {
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd=" + command + "= get current device status) : 2nd argument data element is wrong!"));
            }
            // Reports the last status the hardware layer recorded; no new request goes to the
            // device.
            data[0] = noteHWDevice.getLastStatus();
            break;

    }
	case 11: 
 {
            // data must hold at least one entry per moneyTypes element, otherwise the language
            // throws before anything is saved. Counters already set by then keep their new values
            // in memory.
            for (int i = 0; i < moneyTypes.length; i++) {
                logger.debug("Update counter %d: %d", i, data[i]);
                moneyTypes[i].setCount0(data[i]);
            }

            // The full status is reevaluated after the counters are replaced, so a refill that
            // lowers the counts can clear the full state.
            noteHWDevice.checkFullStatus();

            // save

            String Sret;
            Sret = MoneyType.save(memoryFileName, moneyTypes);
            CIMUpdateCounterStatistics();
            java.util.Date now = new Date();
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The refill time is sent with minute precision in the form yyyy-MM-dd HH:mm.
            cc.commit("STAT_D_REFILL", f.format(now));
            cc.logHintCommon("JCM Note Acceptor ; Cash counters of acceptor updated by application");

            // The statistics commit above has already run when a failed save is reported.
            if (Sret != null) {
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not save memoryfile: " + memoryFileName + ":" + Sret));
            } // if Sret != null
	          break;
        }


	case 10004004: {
            // Same sequence as command 11, but every counter is set to zero and data is not read.
            for (int i = 0; i < moneyTypes.length; i++) {
                logger.debug("Update counter %s: " + moneyTypes[i] , i);
                moneyTypes[i].setCount0(0);
            }

            noteHWDevice.checkFullStatus();

            // save

            String Sret;
            Sret = MoneyType.save(memoryFileName, moneyTypes);
            CIMUpdateCounterStatistics();
                java.util.Date now = new Date();
               java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
             cc.commit("STAT_D_REFILL", f.format(now));
             cc.logHintCommon("JCM Note Acceptor ; Cash counters of acceptor updated by application");

            if (Sret != null) {
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Can not save memoryfile: " + memoryFileName + ":" + Sret));
            } // if Sret != null
              break;
        }
        case 10004002:
        {
		   if ( (data == null) ||  (data.length < 1) )
                traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "directIO (cmd="+command+"= get serial number) : 2nd argument data element is wrong!"));
   			// data must have at least one element; the serial number is returned in data[0].
   			data[0] = noteHWDevice.getSerialNumber();
			break;
		}
        case 10004001:
        {
            noteHWDevice.reset();
            break;
        }
		default:
		{
    		traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "special commands not defined"));
		}
        } // switch
    }


    //******************************************************************
    // Methods for device management
    //******************************************************************
    /**
     * {@inheritDoc}  <br>Enables the hardware and registers the hardware event listener, or disables it again.
     *                On success the PowerState is JPOS_PS_ONLINE, after disabling it is JPOS_PS_UNKNOWN.
     *
     * @throws JposException if enabling the device fails
     */
    protected void setDeviceEnabledInternal(boolean deviceEnabled) throws JposException
    {
        // Enabling requires that the currency code list holds exactly the single currencyCode,
        // e.g. "EUR" passes against "EUR", but "EUR,USD" fails.
        if (deviceEnabled)
        {
			 if (!currencyCodeList.equalsIgnoreCase(currencyCode))  {
                        	throw new JposException(JPOS_E_FAILURE, "Retrieved currencyCodeList seems to have more than 1 currency! Currently the device service does not support multi-currencies!");
                }

            try
            {
                // The hardware layer is registered as a listener before enabling, so no event from
                // the enabled device can arrive without a receiver.
                dcal.addEventListener(noteHWDevice);

                dcal.enable();
                //get init values from hardware!
                powerState = JPOS_PS_ONLINE;

                // Resetting the stored full status makes the following checkFullStatus compare
                // against -1 rather than a value from a previous enable.
                noteHWDevice.oldFullStatus = -1;
                noteHWDevice.checkFullStatus();
                noteHWDevice.init();
            }
            catch (Exception je)
            {
                // Cleanup errors are swallowed so that the original enable failure is the
                // exception the caller sees.
                try
                {
                    dcal.removeEventListener(noteHWDevice);
                    if (dcal.isEnabled()) dcal.disable();
                }
                catch (jpos.JposException e)
                {
                }
                // deviceEnabled is cleared so the service does not report itself enabled after a
                // failed enable.
                this.deviceEnabled = false;
                if (je instanceof JposException)
					traceAndThrowExceptionFromDCAL((JposException) je, "setDeviceEnabledInternal");
                else
                	traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Unknown Exception: " + je));
            }
            
            powerState = JPOS_PS_ONLINE;
            
            CIMCollectDeviceParameters();
            CIMUpdateCounterStatistics();
                
            cc.logHint(0, 3, "JCM Note Acceptor" + logicalname + " is enabled", "");
            cc.logPowerState(powerState, "CashChanger enabled");
            
        }

        else
        {
            // Each disable step sits in its own try block, so a failure in one step never skips
            // the later ones and disabling always completes.
            try
            {
                // A deposit still in progress is aborted before the hardware stops.
                if (depositStatus != CHAN_STATUS_DEPOSIT_END)
                {
                    abortDeposit();
                }
            }
            catch (Exception nse)
            {
                 nse.printStackTrace();
            }

            try
            {
                // make sure to freeze accepting state
                noteHWDevice.stopAccepting();
                noteHWDevice.shutDown();
            }
            catch (Exception nse)
            {
                 nse.printStackTrace();
            }

            try
            {
                dcal.disable();
                dcal.removeEventListener(noteHWDevice);
            }
            catch (Exception nse)
            {
                 nse.printStackTrace();
            }

            // After disabling, the power state is always unknown, whatever the individual steps
            // did.
            powerState = JPOS_PS_UNKNOWN;
            
            cc.logHint(0, 4, "JCM Note Acceptor " + logicalname + " is disabled", "");
            cc.logPowerState(powerState, "CashChanger disabled");
        }
    }

    /**
     * returns additional information for a state change. For status 4 the last known hardware status is
     * reported, otherwise nothing.
     *
     * @param  status see JPOS specification
     * @return additional informations
     */
    protected final String statusChangeInternal(int status)
    {
       // Only status 4 gets extra text; every other status returns an empty string.
       if (status == JPOS_S_ERROR) 
              return  "Last devicestatus: " +  noteHWDevice.getLastStatus();
       return "";
    }


    //************************************************************************
    // methods for configuration and instantiation
    //************************************************************************

    /**
     * reads the service configuration.
     *
     * @throws JposException if a required parameter is missing
     */
    protected void readConfiguration() throws JposException
    {
        logger.debug("Reading JCM Base configuration");
        super.readConfiguration();

        // parse mapping entries
        // possible formats are:
        // none
        // empty String
        // "0:1,1:2"
        String mappingListStr = serviceConfiguration.getValue("mapping");

        // A missing mapping switches on automatic mapping. An empty string yields no entries but
        // leaves automaticMapping false.
        if (mappingListStr != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(mappingListStr, ",");

            while (tokenizer.hasMoreTokens())
            {
                String act = tokenizer.nextToken();
                StringTokenizer second = new StringTokenizer(act, ":");
                // Each entry must be "index:destination" with integers, e.g. "0:1". A missing part
                // or a non-number throws a runtime exception out of readConfiguration.
                Integer index = new Integer(second.nextToken());
                Integer destination = new Integer(second.nextToken());
                mappingList.put(index, destination);
            }
        }
        else
        {
            automaticMapping = true;
            logger.warn("no mapping configured");
        }

        // get filename of memory file
        memoryFileName = serviceConfiguration.getValue("memoryFile");
        // memoryFile is mandatory because the counters are saved there after every deposit and
        // counter update.
        if (memoryFileName == null)
            throw new JposException(JPOS_E_FAILURE, "config parameter 'memoryFile' not configured");

       udmCompatible = serviceConfiguration.getOptionalValue("udmCompatible", false);

    }

    /**
     * @param   index hardware value
     * @return  if  destination value can be found in moneyTypes
     */
    protected boolean isMappedIndexFound(int index)
    {
        // A hardware index counts as found only when it has a mapping and the mapped destination
        // is the hardwareIndex of a moneyTypes entry.
        Integer dest = (Integer) mappingList.get(new Integer(index));

        if (dest == null)
        {
            return (false);
        }

        for (int i = 0; i < moneyTypes.length; i++)
        {
            if (moneyTypes[i] != null &&moneyTypes[i].hardwareIndex==dest.intValue()) return (true);
        }

        return (false);
    } // isMappedIndexFound


    /**
     * @param   index hardware value
     * @param   pos   number of moneyTypes entries to search
     * @return  if  the hardware index is found in the first pos entries of moneyTypes
     */
    protected boolean isIndexFound(int index, int pos)
    {
        // Only the first pos entries are searched, so entries from pos on are ignored; null
        // entries are skipped.
        for (int i = 0; i < pos; i++)
        {
            if (moneyTypes[i] != null &&moneyTypes[i].hardwareIndex==index) return (true);
        }
        return (false);
    } // isIndexFound


    /**
     * opens the device connection and reads the configuration
     *
     * @throws JposException if reading the configuration fails
     */
    protected void openInternal() throws JposException
    {
        cc.open("JavaPOS_CashChanger", logicalname, conf_getDMIInfo);

        // An existing dcal is reused. If creation fails, open fails.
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
                e.printStackTrace();
                traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "cannot create JCM device instance"));
            }
        }

        // The default is set before readConfiguration, so a configured polling speed can override
        // it.
        conf_PollingSpeed = 190 ; // default poll speed
        readConfiguration();
       
        cc.logHint(0, 1, "JCM Note Acceptor " + logicalname + " is opened ", "");
       	CIMCollectConfigParameters();
        CIMUpdateCounterStatistics();

    }

    /**
     * closes the device connection
     *
     * @throws JposException if closing fails
     */
    protected void closeInternal() throws JposException
    {
        if (dcal != null)
        {
            // dcal is set to null after closing so that the next open creates a new instance.
            dcal.close();
            dcal = null;
        }

         cc.logHint(0, 2, "JCM Note Acceptor " + logicalname + " is closed ", "");
       cc.close();

    }

    /**
     * implements get deviceStatus.
     *
     * @return deviceStatus-Code
     *
     * @throws JposException if the operation fails.
     */
    protected final int getDeviceStatusInternal() throws JposException
    {
        try
        {
            // A device that is not enabled reports 0. If dcal is null or the check throws, the
            // exception is caught and ends in the communications error below.
            if (!dcal.isEnabled()) return (CHAN_STATUS_OK);

            // also device should be healthy
            if (!noteHWDevice.statusOk()) return (CHAN_STATUS_JAM);
            else return (CHAN_STATUS_OK);
        }
        catch (Exception e)
        {
        }

        // This always throws, so the return is reached only if traceAndThrowJposException returns
        // normally.
        traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Communications Error"));
        // never get here... only for the java compiler
        return (CHAN_STATUS_JAM);
    }

    /**
     * updates the fullstatus of device from the note counters.
     */
    void getFullStatusInternal()
    {
        fullStatus = CHAN_STATUS_OK;
        // Stored pieces plus the pieces of the running deposit are counted, so the full state can
        // be reached during a deposit.
        int cc = moneyTypes[moneyTypesDepositNumCoinPos].getCount() + getCurrentDepositPieces();

        if (cc >= conf_NearFullThreshold) fullStatus = CHAN_STATUS_NEARFULL;
        // The full check comes second so that it overrides near-full, e.g. with thresholds 450 and
        // 500, a count of 480 gives 22 and 520 gives 21; below both it stays 0.
        if (cc >= conf_FullThreshold) fullStatus = CHAN_STATUS_FULL;
    }


    /**
     * add a currencycode to the currencyCodeLists
     *
     * @param number index of moneytype
     *
     * @throws JposException
     */
    public final void addCurrencyCode(int number) throws JposException
    {
        // Every money type number must have a configured currency code, otherwise the call fails.
        String code = (String) codeList.get(new Integer(number));

        if (code == null) traceAndThrowJposException(new JposException(JPOS_E_FAILURE,
                    "Found unconfigured currencynumber: " + number));

        // look if old list includes his code
        StringTokenizer tokenizer = new StringTokenizer(depositCodeList, ",");

        // A code already in depositCodeList is not added again, and then neither list changes.
        while (tokenizer.hasMoreTokens())
        {
            String act = tokenizer.nextToken();

            if (act.equals(code))
            {
                return;
            }
        }

        if (depositCodeList.length() > 0) depositCodeList += ",";
        depositCodeList += code;

        if (currencyCodeList.length() > 0) currencyCodeList += ",";
        currencyCodeList += code;

        // The first code added becomes currencyCode; later codes never replace it.
        if (currencyCode.equals("")) currencyCode = code;
    } // addCurrencyCode

   void CIMCollectConfigParameters()
    {
		 cc.update("CONF_OPENNAME", logicalname);
        cc.update("CONF_SERVICECLASS", this.getClass().getName());
        cc.update("CONF_CATEGORY", "CashChanger");
        cc.update("CONF_DESCRIPTION",physicalDeviceDescription);
        cc.update("CONF_DRIVER_VERSION",""+deviceServiceVersion);
        cc.update("CONF_DRIVER_DESCRIPTION",deviceServiceDescription);
        if ( dcal == null)
            cc.update("CONF_CONNECTION","<not used>");
        else
            cc.update("CONF_CONNECTION",""+dcal.getDescription(0));
        if ( serviceConfiguration==null)
            cc.update("CONF_ADDITIONALCONNECTION","");
        else
            cc.update("CONF_ADDITIONALCONNECTION","setRTS="+serviceConfiguration.getValue("setRTS")+" / setDTR="+serviceConfiguration.getValue("setDTR")+" / dsrControl="+serviceConfiguration.getValue("dsrControl")+"");

        String money = serviceConfiguration.getValue("money");
        cc.update("CONF_CASHTYPES",money);
        cc.update("CONF_POLLINGSPEED",Integer.toString(conf_PollingSpeed));
        cc.update("CONF_EXITCASHLIST",exitCashList);
        cc.update("CONF_CURRENCYCASHLIST",currencyCashList);
        cc.update("CONF_DEPOSITCASHLIST",depositCashList);
         String cl = conf_CodeList.toString();
         // The first and last characters of the list text are dropped, e.g. "[EUR, USD]" becomes
         // "EUR, USD".
         cc.update("CONF_CURRENCYCODES",cl.substring(1,cl.length()-1));
        cc.update("CONF_MEMORYFILE",memoryFileName);
        cc.update("CONF_FULLTHRESHOLD",""+conf_FullThreshold);
        cc.update("CONF_NEARFULLTHRESHOLD",""+conf_NearFullThreshold);
        cc.commit();
    }

  
   void CIMCollectDeviceParameters()
    {
        String ver = "<not available>";

        String cfg = "";

        if ( noteHWDevice != null )
        {
            // The version fields are reported as they were last read from the hardware.
            ver = "bootfirmware='"+noteHWDevice.versionBootFirmware+"' firmware='"+noteHWDevice.versionFirmware+"'";
        }

        cc.update("DEVICE_FIRMWARE_VERSION",ver);
        cc.update("DEVICE_CONFIGURATION",cfg);
        cc.update("DEVICE_CURRENCYCODELIST",currencyCodeList);
        cc.update("DEVICE_DEPOSITCODELIST",depositCodeList);
        cc.commit();
    
    }

} // CashChangerJCMBase
