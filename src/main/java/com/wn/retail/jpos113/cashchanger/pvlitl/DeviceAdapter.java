/*
 * Connects a cash changer service to a coin and note recycling controller reached over TCP,
 * turning service calls into controller commands and controller events into service events and
 * counters. open only reads configuration. claimDevice connects through a fresh DeviceInterface,
 * checks system and device status, rebuilds the payout and cash box models from the device
 * channels and configuration, and sends inhibits, colors and level limits; enableDevice then loads
 * inventories, sends routing and raises the initial status events. Cash operations send a command
 * and then block in a DeviceInterface wait method, while the inner listener receives device events
 * and updates the sums, box counters, deltas and per-device flags that the blocked method checks
 * afterwards. The interface object, controller info, payout boxes, dispense delta and several mode
 * flags are static, so every instance and the static wait helpers share them.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.cashchanger.Denomination;
import com.wn.retail.jpos113.cashchanger.ICashBox;
import com.wn.retail.jpos113.cashchanger.IDenomination;
import com.wn.retail.jpos113.cashchanger.IDispenseTarget;
import com.wn.retail.jpos113.cashchanger.WNCashChanger;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.CashboxLimits;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceChannel;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceControllerInfo;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceInfo;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceInventory;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceStatus;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.ECashboxState;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.EDeviceState;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.PayoutLimits;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.SystemInfo;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.SystemStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * Instance fields hold configuration, claim flags and the cash boxes. The static fields are the
 * ones the static helpers waitInitializingFinished and waitJammedFinished need, so anything
 * changed there is seen by every instance of the adapter.
 */
public class DeviceAdapter implements WNCashChanger.IWNCashChangerDeviceAdapter
{

	// IDispenseTarget targets
	protected static final IDispenseTarget TARGET_OUTPUT_TRAY = new IDispenseTarget()
	{
		@Override
		public String name()
		{
			// emptyCashBoxes compares the target name with this exact string and refuses the
			// operation, so renaming it would let emptying go to the output tray.
			return "OutputTray";
		}

		@Override
		public boolean isExternal()
		{
			return true;
		}
	};

	protected static final IDispenseTarget TARGET_CASH_BOX = new IDispenseTarget()
	{
		@Override
		public String name()
		{
			// dispenseAmount refuses this name, and dispenseCash and emptyCashBoxes treat it as a
			// float into the recycler rather than a payout. All of these compare the string
			// returned here, not the object.
			return "CashBox";
		}

		@Override
		public boolean isExternal()
		{
			return false;
		}
	};
	
	// Validation timeouts in ms used while finalizing a deposit
	private final long NOTE_TIMEOUT = 32000;
	/**
	 * finalizeDeposit passes these values to getValidateTimer for the coin and the note device and
	 * keeps waiting in 500 ms steps for as long as that call returns true.
	 */
	private final long COIN_TIMEOUT = 24000;

	/**
	 * Set only as the last step of a successful enableDevice and cleared by disableDevice. Static
	 * so that checkEnabled can read it. Most listener callbacks forward to the service only while
	 * it is true, but the door, payout-blocked, routing-error and some device-error events are
	 * sent regardless.
	 */
	private static boolean isEnabled = false;
	/**
	 * Set by the onPayinPayoutStart event and cleared by onPayInOutEnd. The pause and restart
	 * direct IO commands are refused while it is false.
	 */
	private static boolean isPayinPayoutStart = false;
	/**
	 * Set by onPayInOutAbort, and only when retainMode is true. Cleared by onPayinPayoutStart and
	 * again after payInPayOut has reported the abort with a zero change amount.
	 */
	private static boolean isPayinPayoutAbort = false;
	
	
	/**
	 * directIO checks this flag and isOpened before running any of its commands. claimDevice sets
	 * it only after the whole claim sequence has succeeded.
	 */
	private boolean isClaimed = false;
	private boolean isOpened = false;
	private WNCashChanger.BackReference wnCashChanger = null;
	private WNLogger logger = null;
	/**
	 * Stored by enableDevice and cleared by disableDevice. volatile because the listener runs
	 * outside the caller's method calls.
	 */
	private volatile boolean powerNotifyEnabled = false;
	/**
	 * Set by beginDeposit. onValueStoredOccurred raises a deposit update only while this flag and
	 * isEnabled are both true.
	 */
	private boolean realTimeDataEnabled = true;
	/**
	 * Set when a cashbox Warning or Critical state has been reported, so that a later return to OK
	 * can report FULLOK once and then clear it.
	 */
	private boolean uposLastNotOK = false;
	/**
	 * Toggled by direct IO. In beginDeposit it rejects the deposit once the note payout holds
	 * NOTE_MAX_NUMBER notes or more, and it leaves out note denominations that have reached their
	 * critical maximum. The pause and restart commands are refused while it is on.
	 */
	private boolean refillMode = false;
	/**
	 * Chosen by payInPayOutAbort: true when the money is not rejected. onPayInOutAbort marks the
	 * transaction as aborted only in this mode.
	 */
	private boolean retainMode = false;
	/**
	 * Set by the pause direct IO command. restart requires it, and payInPayOut and
	 * payInPayOutAbort clear it. The local variable of the same name in enableDevice does not
	 * touch it.
	 */
	private boolean pauseMode = false;
	
	private OSServiceConfiguration deviceConfiguration;
	/**
	 * Placeholder values; open overwrites address, port and timeout from mandatory configuration
	 * keys before claimDevice connects.
	 */
	private String ipAddrPVL = "127.0.0.1";
	private int	   portPVL = 1111;
	private int	connectTimeout = 1000;
	/**
	 * Null when noteBezelColor is not configured. Otherwise it holds the comma-separated parts as
	 * strings, which sendConfig2Device converts in order into red, green and blue.
	 */
	private List<String> conf_colorNote = null;
	private List<String> conf_colorCoin = null;
	
	/** Name of logical JPOS device used in open call. */
	private String openName = null;


	/**
	 * Note channels listed under noteRouting. readDeviceConfiguration keeps them out of the
	 * dispensable denominations, and enableDevice sends them with setRouting. enableDevice fails
	 * if the payout already holds such a denomination.
	 */
	private final List<DeviceChannel> configuredNoteRouting = new ArrayList<>();
	private final List<DeviceChannel> configuredCoinRouting = new ArrayList<>();
	/**
	 * Shared by note and coin entries, because open clears it once and then fills it from both
	 * noteDisableChannels and coinDisableChannels. A channel that matches gets no supported
	 * denomination in either box.
	 */
	private final List<DeviceChannel> disabledChannel = new ArrayList<>();


	// device interface for commands and events
	private static DeviceInterface deviceI = null;
	
	/**
	 * The four sums are written by listener callbacks and read by the blocked operation
	 * afterwards, hence volatile. payinSum grows with each credit event.
	 */
	private volatile int payinSum = 0;
	/**
	 * Expected change or payout amount. dispenseCash sets it from the request; during payInPayOut
	 * it comes from onPayInOutChange or is derived in onPayInOutEnd.
	 */
	private volatile int payoutSum = 0;
	private volatile int requestSum = 0;
	/**
	 * Total actually paid out, summed by onPayoutEnd and onDeviceFloatEndOccurred. Operations
	 * reset it before sending a command and compare it with the expected amount after the wait.
	 */
	private volatile int realPayout = 0;
	
		
	private final List<IDispenseTarget> targetList;
	/**
	 * Per-denomination count of items stored since the last resetDepositDelta. Only denominations
	 * acceptable to a payout box are counted.
	 */
	private Map<IDenomination, Integer> lastDepositCounter = new HashMap<>();
	/**
	 * Per-denomination count of items paid out or floated since the last resetDispenseDelta.
	 * Static because waitInitializingFinished adds counter decreases to it.
	 */
	private static Map<IDenomination, Integer> lastDispenseCounter = new HashMap<>();
	/**
	 * Filled by readDeviceConfiguration during claim and cleared by releaseDevice. Static, so it
	 * is shared with every instance.
	 */
	private static final List<ICashBox> cashBoxList = new ArrayList<>();

	/**
	 * The four boxes are replaced with new objects on each claim. Code that keeps a reference to
	 * an old box will not see later counter changes.
	 */
	private CashBoxImpl coinCashBox = new CashBoxImpl("CoinCashBox");
	private CashBoxImpl noteCashBox = new CashBoxImpl("NoteCashBox");
	private static RecycleBoxImpl coinPayoutBox = new RecycleBoxImpl("CoinPayoutBox");
	private static RecycleBoxImpl notePayoutBox = new RecycleBoxImpl("NotePayoutBox");
	
	/**
	 * Holds the device list and per-device state for the claimed controller. The device list is
	 * replaced in claimDevice and emptied on release or on a failed claim.
	 */
	private static final DeviceControllerInfo controllerInfo = new DeviceControllerInfo();



	/**
	 * The list always holds the output tray first and the cash box second, and cannot be changed
	 * afterwards.
	 */
	public DeviceAdapter()
	{		
		final List<IDispenseTarget>tmpList = new ArrayList<>();
		tmpList.add(TARGET_OUTPUT_TRAY);
		tmpList.add(TARGET_CASH_BOX);
		this.targetList = Collections.unmodifiableList(tmpList);		
	}

	/**
	 * Must be called before open, because open and the other methods log through the logger taken
	 * from this reference and send events through it.
	 */
	@Override
	public void setWNCashChangerBackReference(WNCashChanger.BackReference wnCashChanger)
	{
		this.wnCashChanger = wnCashChanger;
		this.logger = wnCashChanger.logger();
	}
	
	@Override
	public int getCapPowerReporting()
	{
		return JposConst.JPOS_PR_STANDARD;
	}

	@Override 
	public String getPhysicalDeviceDescription()
	{
		return "RCM_PVL Coin and Note Recycler";
	}

	@Override
	public String getPhysicalDeviceName()
	{
		return "RCM_PVL";
	}
	
	@Override
	public boolean getCapPayInPayOut()
	{
		return true;
	}	


	/**
	 * Reads and stores configuration without contacting the device. A missing ipAddrPVL, port or
	 * connectTimeout throws JPOS_E_ILLEGAL, and a port or timeout that is not an integer throws
	 * NumberFormatException. The channel lists use a comma between entries and a colon between
	 * currency and value: for example, noteRouting "EUR:500,EUR:1000" yields two routing channels.
	 */
	@Override
	public void open(final String logicalName, final OSServiceConfiguration deviceConfiguration) throws JposException
	{	
		openName=logicalName;

		logger.debug("open POS Value Line device name:" + logicalName);
		this.deviceConfiguration = deviceConfiguration;

		// mandatory config values for TCPIP network connection
		ipAddrPVL = getMandatoryStringValue(deviceConfiguration, "ipAddrPVL"); 
		logger.debug("ipAddrPVL = %s", ipAddrPVL);
		portPVL = Integer.parseInt(getMandatoryStringValue(deviceConfiguration, "port"));
		logger.debug("port = %d", portPVL);
		connectTimeout = Integer.parseInt(getMandatoryStringValue(deviceConfiguration, "connectTimeout"));
		logger.debug("connectTimeout = %d", connectTimeout);
		
		// optional note bezel color
		final String colorStr = this.deviceConfiguration.getValue("noteBezelColor"); 
		if(colorStr!=null)
		{
			conf_colorNote = new ArrayList<>();
			final StringTokenizer tokenizer = new StringTokenizer(colorStr,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		conf_colorNote.add(act);
	    	}
		}
		else
		{
			conf_colorNote = null;
			logger.debug("CONFIG parameter noteBezelColor not configured, use default! ");
		}

		// optional coin bezel color
		String colorStr1 = this.deviceConfiguration.getValue("coinBezelColor"); 
		if(colorStr1!=null)
		{
			conf_colorCoin = new ArrayList<>();
			final StringTokenizer tokenizer = new StringTokenizer(colorStr1,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		conf_colorCoin.add(act);
	    	}	
		}		
		else
		{
			conf_colorCoin = null;
			logger.debug("CONFIG parameter coinBezelColor not configured, use default!");
		}

		// disabled note channels
		disabledChannel.clear();
		String disableNoteList = this.deviceConfiguration.getValue("noteDisableChannels");
		if (disableNoteList!=null)
		{
			final StringTokenizer tokenizer = new StringTokenizer(disableNoteList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		// Each entry needs both a currency and a value. An entry without a colon makes
	    		// nextToken throw NoSuchElementException, and a non-numeric value throws
	    		// NumberFormatException, so open fails.
	    		final String currency = new String(second.nextToken());
	    		final Integer denom = new Integer(second.nextToken());
	    		logger.debug("Config: Disable Channels for Notes: Denomination: " + denom + " [" + currency + "]");
	    		final DeviceChannel channel = new DeviceChannel(currency,denom);
	    		disabledChannel.add(channel);
	    	}	
		}
		else
		{
			logger.debug("All Note channels are active");
		}
		
		// addNoteRouting
		configuredNoteRouting.clear();
		String routingList = this.deviceConfiguration.getValue("noteRouting");
		if (routingList!=null)
		{
			final StringTokenizer tokenizer = new StringTokenizer(routingList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer denom = new Integer(second.nextToken());
	    		logger.debug("Config: Routing Channels Notes Denomination: " + denom + " [" + currency + "]");
	    		final DeviceChannel channel = new DeviceChannel(currency,denom);
	    		configuredNoteRouting.add(channel);
	    	}
		}
		else
		{
			logger.debug("No Note Routing in configuration founded, use default");
		}
		
		// addDisableCoinChannel
		final String disableCoinList = this.deviceConfiguration.getValue("coinDisableChannels");
		if (disableCoinList!=null)
		{
			final StringTokenizer tokenizer = new StringTokenizer(disableCoinList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer denom = new Integer(second.nextToken());
	    		logger.debug("Config: Disable Channels for Coins Denomination: " + denom + " [" + currency + "]");
	    		final DeviceChannel channel = new DeviceChannel(currency,denom);
	    		disabledChannel.add(channel);
	    	}	
		}
		else
		{
			logger.debug("All Coin channels are active");
		}
		
		// addCoinRouting
		configuredCoinRouting.clear();
		routingList = this.deviceConfiguration.getValue("coinRouting");
		if (routingList!=null)
		{
			final StringTokenizer tokenizer = new StringTokenizer(routingList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer denom = new Integer(second.nextToken());
	    		logger.debug("Config: Routing Channels Coins Denomination: " + denom + " [" + currency + "]");
	    		final DeviceChannel channel = new DeviceChannel(currency,denom);
	    		configuredCoinRouting.add(channel);
	    	}	
		}
		else
		{
			logger.debug("No Coin Routing in configuration founded, use default");
		}
		// directIO relies on this flag. close clears it again.
		isOpened = true;
	}
	
	

	/**
	 * Read single configuration value or throw JposException if key is missing in device service configuration.
	 * @param deviceConfiguration
	 * @param key
	 * @return
	 * @throws JposException if key is missing in device service configuration.
	 */
	private String getMandatoryStringValue(final OSServiceConfiguration deviceConfiguration, final String key) throws JposException
	{
		final String value = deviceConfiguration.getValue(key);
		if(value == null)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "mandatory device service configuration key = '" + key + "' not set");
		}
		else
		{
			// Surrounding whitespace is removed, so a value of " 1111 " still parses as port 1111.
			return value.trim();
		}
	}

	/**
	 * Only marks the adapter closed. The TCP connection is opened in claimDevice and closed in
	 * releaseDevice or when a claim fails.
	 */
	@Override
	public void close() throws JposException
	{
		logger.debug("close POS Value Line device: " + openName);
		isOpened = false;

	}

	/**
	 * The claim sequence is: connect, check that the system is ready, load system and device info,
	 * store each device's status, rebuild the box models, send the configuration to the device,
	 * and abort any pending pay-in/pay-out. If the connection is not up after connectDevice, the
	 * method returns without an exception and isClaimed stays false.
	 */
	@Override
	public void claimDevice(int timeout) throws JposException
	{

		// Creates a new DeviceInterface on every claim and registers this adapter's listener on
		// it, replacing the static one from any earlier claim.
		connectDevice();

		if (deviceI.isConnected())
		{
			final SystemStatus state = deviceI.getSystemStatus();

			if (state.isReady == false)
			{
				logger.info("SystemStatus=" + state.toString());
				disconnectDevice();
				// The controller error code is shifted by 100 into the extended result: for
				// example, errCode 3 is reported as 103, together with the error description.
				throw new JposException(JposConst.JPOS_E_NOHARDWARE, (int) state.errCode + 100, state.errDescription);
			}


			// controller info with all devices
			final SystemInfo info = deviceI.getSystemInfo();
			logger.info("SystemInfo=" + info.toString());
	
			final List<DeviceInfo> tmpDevices = deviceI.getDevices();
			logger.info("DeviceInfo=" + tmpDevices.toString());
			// Replaces the controller's device list. The loop below works on the objects stored
			// there, which later code reads through controllerInfo.
			controllerInfo.setDeviceInfos(tmpDevices);
			
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				// Both flags are reset first, so enableDevice starts from the state reported by
				// this claim and not from a previous one.
				deviceInfo.setCashboxFull(false);
				deviceInfo.setCashboxMissing(false);
				
				final DeviceStatus deviceStatus = deviceI.getDeviceStatus(deviceInfo.getDeviceID());
				deviceInfo.setCurrentState(deviceStatus);
				final EDeviceState devstate = EDeviceState.forJSONName(deviceStatus.deviceStatus);
				
				// A device in error stops the claim before its state is stored; the connection is
				// closed and the device lists are emptied for the next claim.
				if (devstate == EDeviceState.DevError) //ERROR
				{
					controllerInfo.clearDeviceControllerLists();
					disconnectDevice();
					throw new JposException(JposConst.JPOS_E_FAILURE, "Device not accessable");
				}
				
				// These fields are later read by enableDevice for the initial events and by
				// checkDeviceState before every cash operation.
				deviceInfo.setDeviceStatus(devstate);
				deviceInfo.setDoorOpen(deviceStatus.doorStatus);
				deviceInfo.setPayBlocked(deviceStatus.payoutBlocked);
				deviceInfo.setIdle(deviceStatus.deviceStatus);
				deviceInfo.setPayoutStatus(deviceStatus.payoutStatus);
				deviceInfo.setPayoutLimit(deviceStatus.payoutLimit);
				if (deviceStatus.containerID != null)
					deviceInfo.setContainerID(deviceStatus.containerID);
				else
					deviceInfo.setContainerID("");
				
				final ECashboxState e_state = ECashboxState.forJSONName(deviceStatus.cashboxStatus);
				deviceInfo.setCashboxStatus(e_state);
				logger.debug("DeviceStatus=" + deviceStatus.toString());
				
			}			

			// Order matters here. readDeviceConfiguration builds the boxes and limits that
			// sendConfig2Device sends, and sendConfig2Device needs the device list stored above.
			readDeviceConfiguration();
			sendConfig2Device();
			
			// false means retain: any transaction still open on the controller is ended without
			// returning the money. Failures are only logged inside payInPayOutAbort.
			payInPayOutAbort(false);

			isClaimed = true;


		}
		
		
		return;
	}

	/**
	 * Clears the box list, resets the inhibits of every device, empties the controller lists and
	 * disconnects. isClaimed is cleared even if resetting the inhibits failed.
	 */
	@Override
	public void releaseDevice() throws JposException
	{
		cashBoxList.clear();
				
		boolean onlyNote = false;
		
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			
			if (deviceInfo.isCoinDevice())
			{
				onlyNote = false;
			}				
			else
			{
				// resetInhibits gets onlyNote = true for any device that is not a coin device.
				onlyNote = true;
			}
			// The device is released and disconnected even when resetting the inhibits fails, for
			// example because the connection was lost.
			try
			{
				deviceI.resetInhibits(deviceInfo.getDeviceID(),onlyNote);
			}
			catch (final JposException e)
			{
				logger.warn("releaseDevice: resetting the inhibits failed: " + e.getMessage());
			}
		}	
		
		controllerInfo.clearDeviceControllerLists();

                
		disconnectDevice();
			
		isClaimed = false;
		
		return;
	}

	/**
	 * Loads the payout and cash box counters from each device, refuses to enable when a routed
	 * denomination is still in the payout, sends routing, and raises events for door,
	 * payout-blocked, level, cashbox and device states. Any device state other than Idle,
	 * NoCashBox or CashBoxFull throws JPOS_E_FAILURE, leaving isEnabled false. The local flags
	 * make each of the four level statuses reported at most once per call, although both devices
	 * are checked.
	 */
	@Override
	public void enableDevice(final boolean powerNotifyEnabled) throws JposException
	{
		// get payout and cashbox inventory per device
		boolean nearEmpty = false;
		boolean emptySended = false;
		boolean nearFull = false;
		boolean fullSended = false;
		boolean pauseMode = false;
		long deviceID = 0;
		
		this.powerNotifyEnabled = powerNotifyEnabled;
		
		String svalue = "";
		for (final DeviceInfo dev: controllerInfo.getDevices())
		{
			if (dev.isNoteDevice())
			{
				// The ID comes from the controller's note device rather than from dev itself, so
				// this block assumes there is a single note device.
				deviceID = controllerInfo.getNoteDevice().getDeviceID();
				final List<DeviceInventory> inventoryPayNote = deviceI.getInventory(deviceID);
				for(final DeviceInventory inv : inventoryPayNote)
				{
					final long counter =  inv.getCounter();
					final long value =  inv.getValue();
					final String currency = inv.getCurrency();
					svalue = svalue + " [" + currency + "]-Value=" + value + ",Count=" + counter + ";";
					for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
					{
						// A reported denomination is matched by currency and value against the
						// acceptable denominations; unknown ones are only logged. If it is a
						// routed denomination and its count is not 0, enable fails: for example,
						// with noteRouting "EUR:500" and 3 notes of 500 in the payout,
						// JPOS_E_ILLEGAL is thrown.
						if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
						{							
							for (final DeviceChannel c : configuredNoteRouting)
							{
								if (c.getCurrency().equals(currency) && c.getValue() == value)
								{
									if (counter != 0)
									{
										final String errMsg = "Payout: Denomination [" + currency + "," + value + "] found. Routing not allowed.";
										throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
									}
									break;
								}																
							}
							// The device counter is a long but is stored in the box as an int.
							notePayoutBox.setCounter(d, (int) counter);
							break;
						}
					}					
				}
				logger.debug("PayoutInventory:" + svalue);
				
				List<DeviceInventory> inventoryCashNote = deviceI.getCashBoxCounter(deviceID);
				svalue = "";
				for(final DeviceInventory inv : inventoryCashNote)
				{
					final long counter =  inv.getCounter();
					final long value =  inv.getValue();
					final String currency = inv.getCurrency();
					svalue = svalue + " [" + currency + "]-Value=" + value + ",Count=" + counter + ";";
					for (final IDenomination d : noteCashBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
						{
							noteCashBox.setCounter(d, (int) counter);
							break;
						}
					}					
				}
				logger.debug("CashBoxInventory:" + svalue);
				
				// report the safebag container ID
				final String containerID = dev.getContainerID();

				// An empty or missing container ID is reported as a cassette without a safebag, so
				// the service always gets one of the two container events for the note device.
				if ((containerID!= null) && !containerID.isEmpty())
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_CONTAINERID, 0, containerID);
				}
				else
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_CONTAINERID_NOSAFEBAG, 0, "cassette without a safebag");
				}
			}
			
			if (dev.isCoinDevice())
			{
				deviceID = controllerInfo.getCoinDevice().getDeviceID();

				final List<DeviceInventory> inventoryPayCoin = deviceI.getInventory(deviceID);
				svalue = "";				
				for(final DeviceInventory inv : inventoryPayCoin)
				{
					final long counter =  inv.getCounter();
					final long value =  inv.getValue();
					final String currency = inv.getCurrency();
					svalue = svalue + " [" + currency + "]-Value=" + value + ",Count=" + counter + ";";
					for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
						{
							for (final DeviceChannel c : configuredCoinRouting)
							{
								if (c.getCurrency().equals(currency) && c.getValue() == value)
								{
									if (counter != 0)
									{
										final String errMsg = "Payout: Denomination [" + currency + "," + value + "] found. Routing not allowed.";
										throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
									}
									break;
								}																
							}
							coinPayoutBox.setCounter(d, (int) counter);
							break;
						}
					}					
				}
				logger.debug("PayoutInventory:" + svalue);
				
				final List<DeviceInventory> inventoryCashCoin = deviceI.getCashBoxCounter(deviceID);
				svalue = "";
				for(final DeviceInventory inv : inventoryCashCoin)
				{
					final long counter =  inv.getCounter();
					final long value =  inv.getValue();
					final String currency = inv.getCurrency();
					svalue = svalue + " [" + currency + "]-Value=" + value + ",Count=" + counter + ";";
					for (final IDenomination d : coinCashBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
						{
							coinCashBox.setCounter(d, (int) counter);
							break;
						}
					}					
				}
				logger.debug("CashBoxInventory:" + svalue);
			}
		}
		
		
		// Routing is sent only after both inventories have passed the routed-denomination check
		// above. Each device gets the routing list of its own type.
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			
			if (deviceInfo.isCoinDevice())
			{
				deviceI.setRouting(deviceInfo.getDeviceID(),configuredCoinRouting);
			}
			else if (deviceInfo.isNoteDevice())
			{
				deviceI.setRouting(deviceInfo.getDeviceID(),configuredNoteRouting);
			}
		}	
		
		for (final DeviceInfo dev: controllerInfo.getDevices())
		{			
			//Init DeviceStates
			if (dev.isDoorOpen())//DOOR OPEN
			{
				// Any device whose ID is not the coin device's is reported with the note event
				// codes.
				if (dev.id == controllerInfo.getCoinDevice().getDeviceID())
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_DOOR_OPEN, 0, "Coin door is open");
				}
				else
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_DOOR_OPEN, 0, "Note door is open");
				}
			}
			
			if (dev.isPayBlocked()) //PAY BLOCKED
			{
				if (dev.id == controllerInfo.getCoinDevice().getDeviceID())
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_PAYOUT_BLOCKED, 0, "Coin payout is blocked");
				}
				else
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_PAYOUT_BLOCKED, 0, "Note payout is blocked");
				}
			}
			
			
			//Payout level limits
			final int devLevelState = checkLevelLimits(dev);
			switch (devLevelState)
			{
            case CashChangerConst.CHAN_STATUS_EMPTY: // empty
            	if (!emptySended)
            		wnCashChanger.onEmptyStatusChanged(devLevelState);
            	emptySended = true;
                break;
            
            case CashChangerConst.CHAN_STATUS_NEAREMPTY: // near empty
            	if (!nearEmpty)
            		wnCashChanger.onEmptyStatusChanged(devLevelState);
            	nearEmpty = true;
				break;

            case CashChangerConst.CHAN_STATUS_FULL: // full
            	if (!fullSended)
            		wnCashChanger.onFullStatusChanged(devLevelState);
            	fullSended = true;
            	break;
			case CashChangerConst.CHAN_STATUS_NEARFULL: // near full
            	if (!nearFull)
            	  wnCashChanger.onFullStatusChanged(devLevelState);
            	nearFull = true;
            	break;
			default:
				break;
			}


			//Cashbox states
			ECashboxState state = dev.getCashboxStatus();
			if (state == ECashboxState.Warning)
			{
				if (!nearFull)
					wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_NEARFULL);		
				nearFull = true;
			}
			else if (state == ECashboxState.Critical)
			{
				if (!fullSended)
					wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_FULL);
				fullSended = true;
			}
			

			
			//Device SubStates
			final EDeviceState devstate = dev.getDeviceStatus();

			// A null state cannot be switched on, so it is rejected here with its own message.
			if (devstate == null)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "Device controller state unknown." + devstate);
			}

			switch(devstate)
			{
				case Idle:
					break;
					
				case NoCashBox:
					// A missing or full cashbox raises a device-specific event and sets the device
					// flag, but does not stop the enable. onDeviceStatusChanged later reports the
					// OK event and clears the flag when the device goes idle.
					if (dev.id == controllerInfo.getCoinDevice().getDeviceID())//Coins
					{
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_NO_CASHBOX,0, "Coin cashbox missing");
					}
					else //Bills
					{
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_NO_CASHBOX,0, "Note cashbox missing");
					}
					dev.setCashboxMissing(true);
					break;						
					
				case CashBoxFull:
					if (dev.id == controllerInfo.getCoinDevice().getDeviceID()) //Coins
					{
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_CASHBOX_FULL,0, "Coin cashbox full");
					}
					else //Bills
					{
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_CASHBOX_FULL,0, "Note cashbox full");
					}
					dev.setCashboxFull(true);
					break;
					
				// Every remaining state means the controller is busy or in error. Throwing here
				// leaves isEnabled false, so the service stays disabled until a later enable
				// succeeds.
				case Initializing:
					final String errMsg = "Device controller not ready - Controller initializing.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
			
				case Jammed:
					String errMsg1 = "Device controller not ready - Controller jammed.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);
			
				case Fraud:
					errMsg1 = "Device controller not ready - Controller fraud attempt.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case Floating:
					errMsg1 = "Device controller is busy in floating mode.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case Payout:
					errMsg1 = "Device controller is busy in payout mode.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case Emptying:
					errMsg1 = "Device controller is busy in emptying mode.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case Validating:
					errMsg1 = "Device controller is in busy in validating mode.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case DevError:
					errMsg1 = "Device controller has an error state.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				case FWError:
					errMsg1 = "Device controller has an firmware error state.";
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);

				default:
					errMsg1 = "Device controller state unknown." + devstate;
					throw new JposException(JposConst.JPOS_E_FAILURE, errMsg1);					
			}
		}
		
		isEnabled = true;
	}
	
	/**
	 * Maps the payout level of a device to a status: 0 ok, 11 empty, 12 near empty, 21 full, 22 near full.
	 */
	private int checkLevelLimits(final DeviceInfo dev)
	{
		// A level of "ok" always gives OK. Otherwise the limit picks the direction: with "high",
		// "warning" gives NEARFULL and "critical" gives FULL; with "low", "warning" gives
		// NEAREMPTY and "critical" gives EMPTY. For example, limit "high" with level "Critical"
		// gives FULL. A null level, or any other combination, stays OK.
		String level = "";
		String limit = "";
		int newLevelState = CashChangerConst.CHAN_STATUS_OK;
		
		level = dev.getPayoutStatus();
		limit = dev.getPayoutLimit();
		if (level != null)
		{
			if ("ok".equalsIgnoreCase(level))
				newLevelState = CashChangerConst.CHAN_STATUS_OK;
			else if (limit != null && "high".equalsIgnoreCase(limit))
			{
				if (level != null && "warning".equalsIgnoreCase(level))
					newLevelState = CashChangerConst.CHAN_STATUS_NEARFULL;
				else if (level != null && "critical".equalsIgnoreCase(level))
					newLevelState = CashChangerConst.CHAN_STATUS_FULL;
			}
			else if (limit != null && "low".equals(limit))
			{
				if (level != null && "warning".equalsIgnoreCase(level))
					newLevelState = CashChangerConst.CHAN_STATUS_NEAREMPTY;
				else if (level != null && "critical".equalsIgnoreCase(level))
					newLevelState = CashChangerConst.CHAN_STATUS_EMPTY;
			}
		}
		return newLevelState;
	}
	

	/**
	 * Disable device service
	 */
	@Override
	public void disableDevice() throws JposException
	{
		// No device command is sent. The device keeps its inhibits, and listener callbacks stop
		// forwarding the events that check isEnabled.
		powerNotifyEnabled = false;
		isEnabled = false;
		
	}

	@Override
	public String checkHealthInternal() throws JposException
	{
		 String checkHealthText=" ";

		 // One system status query. A communication failure propagates as a JposException instead
		 // of producing a health text.
		 final SystemStatus state = deviceI.getSystemStatus();

		 if (state.isReady == false)
			 checkHealthText = "System is not ready";
		 else
			 checkHealthText = "System is ready";
		

		return checkHealthText;
	}

	@Override
	public String checkHealthExternal() throws JposException
	{
		// Not supported; checkHealthInteractive delegates here and throws the same exception.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported by service");
	}

	@Override
	public String checkHealthInteractive() throws JposException
	{
		return checkHealthExternal();
	}

	/**
	 * Describes the device-specific commands together with the object each one expects: a String
	 * array for the lookups, null for lock and unlock, a Boolean for the GUI toggles and refill
	 * mode, and a String for dispense auto and pause/restart.
	 */
	@Override
	public List<DirectIOCommandDescriptor> directIO999()
	{
		final List<DirectIOCommandDescriptor> ret = new ArrayList<>();
		
		 final List<Object> objectList = new ArrayList<>();
			
			objectList.add(new String[0]);

		
		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_DEVICETYPE, 
				"Get device type", 
				null, 
				new String[0]));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_UNLOCK, 
				"Unlock Safebag", 
				null, 
				null));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_LOCK,
				"Lock Safebag", 
				null, 
				null));
		
		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_SHOWSERVICE, 
				"Show/Hide Service GUI", 
				null,  
				true));
		
		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_SHOWSTATUS, 
				"Show/Hide Status GUI", 
				null,  
				true));
		
		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_SHOWPAYIN, 
				"Show/Hide Payin GUI", 
				null,  
				true));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_CONTAINERID, 
				"Read Safebag Container ID", 
				null, 
				new String[0]));      

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_DEVICEID, 
				"Get device ID", 
				null, 
				new String[0]));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_REFILLMODE, 
				"Set/Reset refill mode", 
				null,  
				false));
		
		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_DISPENSEAUTO, 
				"Dispense cash auto", 
				null,
				new String("")));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_PAUSEPAYINPAYOUT, 
				"pause payin payout", 
				null,
				new String("")));

		ret.add(new DirectIOCommandDescriptor(IWNPVLConst.PVL_DIRECTIO_RESTARTPAYINPAYOUT, 
				"restart payin payout", 
				null,
				new String("")));

		
		return ret;
	}

	/**
	 * Perform a direct IO command.
	 *  - Command: 500..511, see directIO999()
	 *  - Data: integral value set by external party
	 *  - Object: different types depending on command
	 * @param command
	 * @param data
	 * @param obj
	 * @throws JposException
	 */
	@Override
	public void directIO(final int command, final int[] data, final Object obj) throws JposException
	{
		boolean bvalue = false;

		// Every command that directIO handles must pass these three checks, in this order: opened,
		// claimed, enabled. A command not in the list skips them and reaches the default branch,
		// which throws JPOS_E_ILLEGAL.
		if (	command == IWNPVLConst.PVL_DIRECTIO_UNLOCK
			 || command == IWNPVLConst.PVL_DIRECTIO_LOCK 
			 || command == IWNPVLConst.PVL_DIRECTIO_DEVICETYPE 			 
			 || command == IWNPVLConst.PVL_DIRECTIO_DEVICEID 
			 || command == IWNPVLConst.PVL_DIRECTIO_CONTAINERID
			 || command == IWNPVLConst.PVL_DIRECTIO_DEVICETYPE 
			 || command == IWNPVLConst.PVL_DIRECTIO_SHOWSERVICE	
			 || command == IWNPVLConst.PVL_DIRECTIO_SHOWSTATUS
			 || command == IWNPVLConst.PVL_DIRECTIO_SHOWPAYIN
			 || command == IWNPVLConst.PVL_DIRECTIO_REFILLMODE
			 || command == IWNPVLConst.PVL_DIRECTIO_PAUSEPAYINPAYOUT
			 || command == IWNPVLConst.PVL_DIRECTIO_RESTARTPAYINPAYOUT
			 || command == IWNPVLConst.PVL_DIRECTIO_DISPENSEAUTO
			 )
		{
			if (isOpened == false)
				throw new JposException(JposConst.JPOS_E_DISABLED, "device not opened");
			if (isClaimed == false)
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
			// service must be enabled !!!
			if (isEnabled == false)
				throw new JposException(JposConst.JPOS_E_DISABLED, "operation not allowed while service is not enabled");
		}
		
		switch (command)
		{
		// The caller passes a String array with the box name in slot 0, and the answer overwrites
		// that same slot. For example, {"CoinPayoutBox"} becomes {"coin-recycler"}. Names are
		// compared ignoring case; an unknown name throws JPOS_E_ILLEGAL.
		case IWNPVLConst.PVL_DIRECTIO_DEVICETYPE: // get device type: String[] = "<Cashbox name>", out = type
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			final String tmp = ((String[]) obj)[0];
			String type = null;

			if (tmp.equalsIgnoreCase(coinPayoutBox.name()))
			{
				type = "coin-recycler";
			}
			else if (tmp.equalsIgnoreCase(notePayoutBox.name()))
			{
				type = "note-recycler";
			}
			else if (tmp.equalsIgnoreCase(coinCashBox.name()))
			{
				type = "coin-acceptor"; 
			}
			else if (tmp.equalsIgnoreCase(noteCashBox.name()))
			{
				type = "note-acceptor"; 
			}
			else
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "unkonwn device name!");
			}
			
			try
			{
				((String[])obj)[0] = type;
			}
			catch ( final Exception e )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE,
										 "return directIO result failed due to invalid Object parameter (requiring String[1])" );
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_UNLOCK: // unlock safebag
			logger.debug("DirectIO UNLOCK Note device");
			// Works only on a note device that has a safebag; other models throw JPOS_E_ILLEGAL.
			// boxLock(true) unlocks and boxLock(false) locks.
			if (controllerInfo.getNoteDevice().isSafebagAvailable())
			{
				deviceI.boxLock(controllerInfo.getNoteDevice().getDeviceID(), true);
			}
			else
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "note device is not a safebag model");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_LOCK: // lock safebag
			logger.debug("DirectIO LOCK Note device");
			if (controllerInfo.getNoteDevice().isSafebagAvailable())
			{
				deviceI.boxLock(controllerInfo.getNoteDevice().getDeviceID(), false);
			}
			else
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "note device is not a safebag model");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_SHOWSERVICE:
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			// The object must be a Boolean: true shows the GUI at a fixed position and size, false
			// hides it.
			bvalue = (boolean)obj;
			if (bvalue)
			{
				final int position[]={20,20};
				final int size[]={600,480};
				logger.debug("DirectIO Show Service GUI");
				deviceI.showGUI("ShowServiceGUI", 0, "customer", position, size);
			}
			else
			{
				logger.debug("DirectIO Hide Service GUI");
				deviceI.hideGUI("HideServiceGUI", "customer");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_SHOWSTATUS:
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			bvalue = (boolean)obj;
			if (bvalue)
			{
				final int position[]={200,200};
				final int size[]={600,480};
				logger.debug("DirectIO Show Status GUI");
				deviceI.showGUI("ShowStatusGUI", 0, "operator", position, size);
			}
			else
			{
				logger.debug("DirectIO Hide Status GUI");
				deviceI.hideGUI("HideStatusGUI", "operator");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_SHOWPAYIN:
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			bvalue = (boolean)obj;
			if (bvalue)
			{
				final int position[]={20,300};
				final int size[]={600,480};
				logger.debug("DirectIO Show PayIN GUI");
				deviceI.showGUI("ShowPayinGUI", 0, "operator", position, size);
			}
			else
			{
				logger.debug("DirectIO Hide PayIN GUI");
				deviceI.hideGUI("HidePayinGUI", "operator");
			}
			break;

		case IWNPVLConst.PVL_DIRECTIO_CONTAINERID: // read container id
			if (obj== null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			// The answer goes into slot 0 of the caller's Object array: the stored container ID
			// for a safebag model, otherwise an empty string.
			if (controllerInfo.getNoteDevice().isSafebagAvailable())
			{
				((Object[]) obj)[0] = controllerInfo.getNoteDevice().getContainerID();
			}
			else
			{
				((Object[]) obj)[0] = "";
			}
			break;
		// The answer is returned through data[0] as an int. Both coin box names map to the coin
		// device ID and both note box names map to the note device ID.
		case IWNPVLConst.PVL_DIRECTIO_DEVICEID: // get device id: String[] = "<Cashbox name>", out = data[0]
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			final String devName = ((String[]) obj)[0];
			long dio_devID = 0;
			
			if (devName.equalsIgnoreCase(coinPayoutBox.name()))
			{
				dio_devID = controllerInfo.getCoinDevice().getDeviceID();
			}
			else if (devName.equalsIgnoreCase(coinCashBox.name()))
			{
				dio_devID = controllerInfo.getCoinDevice().getDeviceID();
			}
			else if (devName.equalsIgnoreCase(notePayoutBox.name()))
			{
				dio_devID = controllerInfo.getNoteDevice().getDeviceID();
			}
			else if (devName.equalsIgnoreCase(noteCashBox.name()))
			{
				dio_devID = controllerInfo.getNoteDevice().getDeviceID();
			}
			else
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "unkonwn device name!");
			}
			try
			{
				data[0] = (int)dio_devID;
			}
			catch ( final Exception e )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE,
										 "return directIO result failed due to invalid Object parameter (requiring Integer[1])" );
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_REFILLMODE: //obj==true on - obj==false off
			if (obj== null) 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: argument object is null!");
			// Only sets the flag. It takes effect at the next beginDeposit, or when a note is
			// stored, and it blocks pause and restart while on.
			bvalue = (boolean)obj;		
			if (bvalue)
			{
				refillMode=true;
				logger.debug("DirectIO Refill Mode ON");
			}	
			else
			{
				refillMode=false;
				logger.debug("DirectIO Refill Mode OFF");
			}	
			break;
		case IWNPVLConst.PVL_DIRECTIO_PAUSEPAYINPAYOUT:
			// Pausing resets the inhibits through stopDeposit, so the device stops accepting cash
			// while the transaction stays open on the controller.
			if (!isPayinPayoutStart)
			{	
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not in payinpayout mode!");
			}
			else if (refillMode)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "refill mode is on!");			
			}
			else
			{
				pauseMode = true;
				stopDeposit();
				logger.debug("DirectIO Pause PayinPayout");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_RESTARTPAYINPAYOUT:
			// All three conditions must hold. beginDeposit(true) then resends the inhibits built
			// from the current box state, with real-time data on.
			if (!isPayinPayoutStart)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not in payinpayout");
			}
			else if (refillMode)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "refill mode is on!");			
			}
			else if (!pauseMode)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not in pause mode");	
			}
			else
			{
				pauseMode=false;
				beginDeposit(true);
				logger.debug("DirectIO Restart PayinPayout");
			}
			break;
		case IWNPVLConst.PVL_DIRECTIO_DISPENSEAUTO:
			logger.debug("DirectIO DispenseCash auto");
			String boxesToFloat = null;
			DeviceInfo deviceInfo = null;
			final List<Long> ids = new ArrayList<>();
			long floatdevID = 0;
			
			try
			{
				// The object is a comma-separated list of payout box names: for example,
				// "CoinPayoutBox,NotePayoutBox" floats both devices and then waits for both.
				boxesToFloat = (String) obj;
			}
			catch ( final Exception e )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE, "parse directIO Object parameter failed (requiring String)" );
			}
			final String[] in = boxesToFloat.split(",");
	
			// Each box is checked without the payout-blocked test and starts floating as soon as
			// its name is read. A name that matches neither box throws after any earlier names in
			// the list have already started.
			for (final String s: in)
			{
				if (s.equalsIgnoreCase(coinPayoutBox.name()))
				{
					if (!controllerInfo.hasCoinDevice())
					{
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "no coin device mounted");
					}						
					deviceInfo = controllerInfo.getCoinDevice();
					checkDeviceState( deviceInfo, false);
					ids.add(deviceInfo.getDeviceID());
					floatdevID = controllerInfo.getCoinDevice().getDeviceID();	
					deviceI.floatDevice(floatdevID,"auto");
				}
				else if (s.equalsIgnoreCase(notePayoutBox.name()))
				{
					if (!controllerInfo.hasNoteDevice())
					{
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "no note device mounted");
					}						
					deviceInfo = controllerInfo.getNoteDevice();
					checkDeviceState( deviceInfo, false);
					ids.add(deviceInfo.getDeviceID());
					floatdevID = controllerInfo.getNoteDevice().getDeviceID();
					deviceI.floatDevice(floatdevID,"auto");
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown cash box name '" + s + "'");
				}
			}
			// Blocks until the devices in ids have finished floating.
			deviceI.waitForFloating(ids, controllerInfo);
			break;

		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported by service");
		}
		return;		
	}

	@Override
	public boolean getCapJamSensor()
	{
		return true;
	}
	
	
	@Override
	public List<IDispenseTarget> getDispenseTargets()
	{
		return this.targetList;
	}
	
	@Override
	public boolean getCapNearFullSensor()
	{
		return true;
	}

	@Override
	public boolean getCapNearEmptySensor()
	{
		return true;
	}
	
	@Override
	public boolean getCapFullSensor()
	{
		return true;
	}

	@Override
	public boolean getCapEmptySensor()
	{
		return true;
	}

	/**
	 * Capability of the Note Acceptor - cancel Cash In function not supported
	 *   -> return false
	 */
	@Override
	public boolean getCapRepayDeposit()
	{
		return false;
	}

	/**
	 * Capability of the Note Acceptor - pause / resume Cash In function not supported
	 *   -> return false
	 */
	@Override
	public boolean getCapPauseDeposit()
	{
		return false;
	}

	/**
	 * Deposit is supported
	 *   -> return true
	 */
	@Override
	public boolean getCapDeposit()
	{
		return true;
	}

	@Override
	public boolean getCapDepositDataEvent()
	{
		return true;
	}

	@Override
	public boolean getCapRealTimeData()
	{
		return true;
	}
	
	public boolean getCapDiscrepancey()
	{
		return false;		
	}


	/************************************************************************************************************************************
	 * 
	 ************************************************************** DISPENSE (PAY OUT) ***********************************************
	 * 
	 ************************************************************************************************************************************
	 */
	
	
	@Override
	public void dispenseAmount(final String currencyCode, final int amount, final IDispenseTarget target) throws JposException
	{
		// we don't support to dispense to the cashbox
		final List<Long> ids = new ArrayList<>();
		
		
		// Only the target name is tested, so any target whose name is not "CashBox" dispenses to
		// the output.
		if ("CashBox".equals(target.name()))
		{
			final String errMsg = "not possible to payout an amount into cashbox";
			throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
		}
		
		//Check Coin device
		DeviceInfo deviceInfo = controllerInfo.getCoinDevice();
		// true adds the payout-blocked test to the busy, cashbox and door checks. Both the coin
		// and the note device must pass before anything is sent.
		checkDeviceState( deviceInfo, true);
		ids.add(deviceInfo.getDeviceID());
		
		//Check Note device
		deviceInfo = controllerInfo.getNoteDevice();
		
		checkDeviceState( deviceInfo, true );
		// Reset before the command so that the onPayoutEnd events received during the wait add up
		// from zero.
		realPayout = 0;
		ids.add(deviceInfo.getDeviceID());
		
		//Send command to the device
		if (deviceI.isConnected()==true)
		{
			deviceI.payoutAmount(ids,currencyCode, amount);
		}
		
		// Waits for both devices even when the payout command was not sent because the connection
		// was down.
		deviceI.waitForDispense(ids ,controllerInfo);
		
		// For example, a request of 1250 with payout events totalling 1200 throws JPOS_E_EXTENDED
		// with OVERDISPENSE. A larger total than requested throws the same way.
		if (amount != realPayout)
		{
			logger.error("dispenseAmount() failed too less  paid out Amount=" + amount + " PaidOut=" + realPayout);
			throw new JposException( JposConst.JPOS_E_EXTENDED,CashChangerConst.JPOS_ECHAN_OVERDISPENSE,"cannot dispense specified amount due to cash shortage (amount currently not dispensable)");
		}
		return;			
	}
	
	
	/**
	 * Dispenses the given denominations; payoutSum is the amount to dispense.
	 * 
	 * @param counter
	 * @param exit in case that the wanted action is a float device or to the output tray 
	 */
	@Override
	public void dispenseCash(final Map<IDenomination, Integer> counter, final IDispenseTarget exit) throws JposException
	{
		String currency="";

		int count;
		final List<DeviceInventory> payouts = new ArrayList<>();
		final List<Long> ids = new ArrayList<>();
		
		payoutSum = 0;
		realPayout = 0;
		
		// Walks the same denomination map once for each device: coin entries go to the coin device
		// and bill entries to the note device. For example, {coin 200 x3, bill 500 x1} sends 3x200
		// to the coin device and 1x500 to the note device, and sets payoutSum to 600 + 500 = 1100.
		for (DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			if (deviceInfo.isCoinDevice())
			{
				for (final Map.Entry<IDenomination, Integer> entry: counter.entrySet())
				{
					if (IDenomination.Type.COIN == entry.getKey().getType())
					{
						currency = entry.getKey().getCurrencyCode();
						final long denom_value = entry.getKey().getValue();
						final long count1 = entry.getValue();
						final DeviceInventory paying = new DeviceInventory(count1, currency, denom_value);
						payouts.add(paying);
						
						payoutSum += (int) (count1 * denom_value);
					}					
				}
				
				// A device gets a command only when it has entries and the connection is up. A
				// target named "CashBox" floats the listed items instead of paying them out.
				if (deviceI.isConnected() == true && payouts.size() != 0)
				{
					checkDeviceState( deviceInfo, true );
					ids.add(deviceInfo.getDeviceID());
					if ("CashBox".equals(exit.name()))
					{
						deviceI.floatDevice(deviceInfo.getDeviceID(),payouts);	
					}	
					else
					{
						deviceI.payoutDenomination(deviceInfo.getDeviceID(),payouts);
					}
					// Cleared after sending so that the note pass does not repeat the coin
					// entries.
					payouts.clear();
				}
			}	
			if (deviceInfo.isNoteDevice())
			{
				for (final Map.Entry<IDenomination, Integer> entry: counter.entrySet())    
				{
					// deviceInfo is switched to the controller's note device, so the check and the
					// command below target it.
					deviceInfo = controllerInfo.getNoteDevice();	
					if (IDenomination.Type.BILL == entry.getKey().getType())
					{
						currency = entry.getKey().getCurrencyCode();
						final long denom_value = entry.getKey().getValue();
						count = entry.getValue();
						final DeviceInventory paying = new DeviceInventory(count, currency, denom_value);
						payouts.add(paying);
						
						payoutSum += (count*denom_value);
					}
				}
				
				if (deviceI.isConnected()==true && payouts.size() != 0)
				{
					checkDeviceState( deviceInfo, true );
					ids.add(deviceInfo.getDeviceID());
					if ("CashBox".equals(exit.name()))
					{
						deviceI.floatDevice(deviceInfo.getDeviceID(),payouts);	
					}
					else
					{
						deviceI.payoutDenomination(deviceInfo.getDeviceID(),payouts);
					}
					payouts.clear();
				}
			}
			
		}
		
		// The wait matches the command type chosen above for the same target, and is called even
		// when no device received a command.
		if ("CashBox".equals(exit.name()))
		{
			deviceI.waitForFloating(ids, controllerInfo);	
		}
		else
		{
			deviceI.waitForDispense(ids, controllerInfo);
		}
		
		// realPayout is filled by onPayoutEnd or onDeviceFloatEndOccurred during the wait. A total
		// that differs from the requested sum throws OVERDISPENSE.
		if (payoutSum != realPayout)
		{
			logger.error("dispenseCash() failed too less  paid out Amount=" + payoutSum + " PaidOut=" + realPayout);
			throw new JposException( JposConst.JPOS_E_EXTENDED,CashChangerConst.JPOS_ECHAN_OVERDISPENSE,"cannot dispense specified amount due to cash shortage (amount currently not dispensable)");
		}
		
		return ;
	}
	
	
	
	/**
	 * 
	 * @param cashBoxesToEmpty
	 * @param target
	 * @throws JposException
	 *             Task: empty all cash boxes specified in the list argument to the specified target. Valid targets
	 *             are cash box / float (=load cashbox) or payout.
	 */
	@Override
	public void emptyCashBoxes(final List<String> cashBoxesToEmpty, final IDispenseTarget target) throws JposException
	{
		final List<Long> ids = new ArrayList<>();
		
		DeviceInfo deviceInfo = null;
				
		// Emptying to the output tray is refused. Any other target empties the listed devices.
		if ("OutputTray".equals(target.name()))
		{
			final String errMsg = "not possible to empty device into payout";
			throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
		}
		
		for (String name: cashBoxesToEmpty)
		{
			// Only the two payout box names are acted on, ignoring case; other names in the list
			// are skipped without an error. Each device is checked without the payout-blocked test
			// before emptyDevice is sent.
			if (name.equalsIgnoreCase(coinPayoutBox.name()))
			{
				if (!controllerInfo.hasCoinDevice())
				{
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "no coin device mounted");
				}						
				deviceInfo = controllerInfo.getCoinDevice();
				checkDeviceState(deviceInfo, false);
				ids.add(deviceInfo.getDeviceID());
				deviceI.emptyDevice(deviceInfo.getDeviceID());
			}
			else if (name.equalsIgnoreCase("NotePayoutBox"))
			{
				if (!controllerInfo.hasNoteDevice())
				{
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "no note device mounted");			
				}						
				deviceInfo = controllerInfo.getNoteDevice();
				checkDeviceState(deviceInfo, false);
				ids.add(deviceInfo.getDeviceID());
				deviceI.emptyDevice(deviceInfo.getDeviceID());
			}
		}
		// Blocks until every device started above has finished emptying. With an empty list it is
		// called with no IDs.
		deviceI.waitForEmptyDone(ids);
		return;
	}
	
	@Override
	public boolean isDepositJam()
	{
              // we return always false for the time being
		return false;
	}

	/**
	 * Pay in the given amount and pay out the change.
	 *   - payinSum = cash brought in
	 *   - payoutSum = change back
	 *   
	 * @param amountToDeposit
	 * @param currencyCode
	 * @param dispenseTarget
	 * @param realTimeDataEnabled
	 * @throws JposException
	 */
	
	@Override
	public void payInPayOut(final int amountToDeposit, final String currencyCode, final IDispenseTarget dispenseTarget, final boolean realTimeDataEnabled)
			throws JposException
	{
		
		
		int i = 0;
		final List<Long> ids = new ArrayList<>();

		// The array has one slot per acceptable denomination of both payout boxes, but only
		// denominations in the requested currency are filled, note values first and then coins.
		// Slots left over stay 0: for example, EUR notes 500 and 1000 plus coins 100 and 200, with
		// one USD coin present, give [500,1000,100,200,0].
		final int payArray[] = new int[notePayoutBox.getAcceptableDenominations().size() + coinPayoutBox.getAcceptableDenominations().size()];
		
		for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
		{
			if (d.getCurrencyCode().equals(currencyCode))
			{
				payArray[i++] = d.getValue();
			}
		}

		for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
		{
			if (d.getCurrencyCode().equals(currencyCode))
			{
				payArray[i++] = d.getValue();
			}
		}

		//COIN
		DeviceInfo deviceInfo = controllerInfo.getCoinDevice();
		
		// If the device check fails, the service first gets a finished event with 0 in and 0 out
		// (when enabled), then the call throws extended code 225 for coins or 227 for notes.
		try
		{
			checkDeviceState( deviceInfo, true);
		}
		catch (final JposException e)
		{
			logger.error("payInPayOut() send Event 215", e);
			if (isEnabled)
				wnCashChanger.onPayInPayOutFinishedDeposit(0, 0);
			throw new JposException( JposConst.JPOS_E_EXTENDED, 225,"coin device not ready");
		}
		
		ids.add(deviceInfo.getDeviceID());
		
		//NOTE
		deviceInfo = controllerInfo.getNoteDevice();
		try
		{
			checkDeviceState(deviceInfo, true);
		}
		catch (final JposException e)
		{
			logger.error("payInPayOut() send Event 215", e);
			if (isEnabled)
				wnCashChanger.onPayInPayOutFinishedDeposit(0, 0);
			throw new JposException( JposConst.JPOS_E_EXTENDED, 227,"note device not ready");
		}
		
		
		ids.add(deviceInfo.getDeviceID());
		
		
		
                // Reset before the transaction starts, because the listener updates these sums
                // while waitForPayinPayout blocks.
                payinSum = 0;  // the sum we get from validate / event routed to payout box
                payoutSum = 0; // the sum to dispense as change
                requestSum = 0; // the sum to pay in or to be payed out
                realPayout = 0; // the sum really paid out 
               		
                if (deviceI.isConnected())
                {
                	// The same array is passed for both denomination arguments.
                	deviceI.transactionPayinPayout(currencyCode,amountToDeposit,payArray,payArray);
                }

                deviceI.waitForPayinPayout(ids, controllerInfo);

                pauseMode = false;
                
                // After an abort in retain mode, the money taken in is reported with zero change,
                // and the flag is cleared for the next transaction.
                if (isPayinPayoutAbort)
                {
                	logger.debug("PayinPayout send abort onPayInPayOutFinishedDeposit EVENT 215 PayinSum:" + payinSum + " Out: 0");
            		if (isEnabled)
            			wnCashChanger.onPayInPayOutFinishedDeposit(payinSum, 0);
            		isPayinPayoutAbort = false;
                }
                else
                {
                	logger.debug("PayinPayout send onPayInPayOutFinishedDeposit EVENT 215 PayinSum:" + payinSum + " payOutSum: " + payoutSum);
                	if (isEnabled)
                		wnCashChanger.onPayInPayOutFinishedDeposit(payinSum, payoutSum);
                }
                
                // Checked after the finished event has been sent. For example, change of 350 with
                // 300 actually paid out throws OVERDISPENSE although the service already got the
                // event.
                if (payoutSum != realPayout)
                {
                	logger.error("payInPayOut() failed too less  paid out Amount=" + payoutSum + " PaidOut=" + realPayout);
                	throw new JposException( JposConst.JPOS_E_EXTENDED,CashChangerConst.JPOS_ECHAN_OVERDISPENSE,"cannot dispense specified amount due to cash shortage (amount currently not dispensable)");
                }

                

		return;
	}
	
	

	
	/**
	 * Sends the abort only while connected. rejectMoney false keeps the money (retainMode true),
	 * which later makes onPayInOutAbort mark the transaction aborted. Errors are logged and never
	 * thrown.
	 */
	@Override
	public void payInPayOutAbort(final boolean rejectMoney)
	{
            // stop the transaction; money is retained unless rejectMoney is set
            pauseMode = false;
            try
            {
	        if (deviceI.isConnected())
	        {
	        	if (rejectMoney == false)
	        	{
	        		retainMode = true;
	        	}	
	        	else
	        	{
	        		retainMode = false;
	        	}
	        	deviceI.transactionPayinPayoutAbort(retainMode);
	        	logger.warn("Abort PayinPayout Mode ");
	        }
            }
            catch (final JposException e)
            {
                logger.error("payInPayOutAbort() failed with exception", e);
            }
	}
	
	

	/************************************************************************************************************************************
	 * 
	 ******************************************************** IDeviceAdapter deposit methods *****************************************
	 * 
	 ************************************************************************************************************************************
	 */
	
	/**
	 * Task: put the device into deposit mode, looking for cash.
	 * @param realTimeDataEnabled
	 * @throws JposException
	 */
	@Override
	public void beginDeposit(final boolean realTimeDataEnabled) throws JposException
	{
		
		DeviceStatus devstate = null;
		
		// Deposit credits are counted from zero for this deposit.
		payinSum = 0;
		
		this.realTimeDataEnabled = realTimeDataEnabled;
		
                               
		// Each device is checked without the payout-blocked test. A busy state, a cashbox that is
		// not OK, or an open door throws before any inhibit is sent.
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			if (deviceInfo.isCoinDevice() )
			{
				checkDeviceState( deviceInfo, false) ;
			}
			else if(deviceInfo.isNoteDevice())
			{
				checkDeviceState( deviceInfo,false) ;
			}
		}
		
		if (deviceI.isConnected() == true)
		{	
			//Set Inhibit => Routing
			final List<DeviceChannel> channel2send = new ArrayList<>();
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				// Each device builds its own allowed channel list, so the list is emptied before
				// each device.
				channel2send.clear();
				
				if (deviceInfo.isCoinDevice())
				{	
					final DeviceChannel[] channels = deviceInfo.getChannels();
					for (final DeviceChannel c : channels)
					{
						// A coin channel is allowed when it matches an acceptable payout
						// denomination; disabled channels have none and therefore stay inhibited.
						for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
						{
							if (d.getCurrencyCode().equals(c.getCurrency()) && d.getValue() == c.getValue())
							{
								DeviceChannel sendit = new DeviceChannel(c.getCurrency(),c.getValue());	
								channel2send.add(sendit);
							}
						}								
					}	
					deviceI.setInhibits(deviceInfo.getDeviceID(),false,refillMode,channel2send); // false is for coins
				}
				if (deviceInfo.isNoteDevice())
				{
					final DeviceChannel[] channels = deviceInfo.getChannels();
					
					if (refillMode)
					{
						long amount = 0;
						// Sums the counters over all note denominations, disabled ones included,
						// to compare against the note maximum.
						for (final IDenomination d : notePayoutBox.getTotalDenominations())
						{
							amount += notePayoutBox.getCounter(d);
						}

						// refill mode accepts at most 70 notes in the payout
						if (amount >= IWNPVLConst.NOTE_MAX_NUMBER)
						{
							logger.debug("beginDeposit Refill Mode: note payout device is full");
							throw new JposException(JposConst.JPOS_E_ILLEGAL, "payout device is full");
						}						
					}
					
					
					for (final DeviceChannel c : channels)
					{
						for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
						{
							long counter = 0;
							if (d.getCurrencyCode().equals(c.getCurrency()) && d.getValue() == c.getValue())
							{
								// In refill mode, a denomination whose counter has reached its
								// critical maximum is left out and reported. For example, with a
								// critical max of 20 and 20 notes of 500 in the payout, the 500
								// channel is not sent.
								if (refillMode)
								{
									counter = notePayoutBox.getCounter(d);
									final PayoutLimits l = notePayoutBox.getLimitCritical(d);
									if (counter >= l.getMax())
									{
										final String msg = "" + d.getCurrencyCode() + ":" + d.getValue(); 
										logger.debug("Note denomination[ " + msg + " ] has critical max state");
										wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_DENOM_FULL, 0, msg); 
									}
									else
									{
										DeviceChannel sendit = new DeviceChannel(c.getCurrency(),c.getValue());
										channel2send.add(sendit);
									}
								}
								else
								{
									DeviceChannel sendit = new DeviceChannel(c.getCurrency(),c.getValue());			
									channel2send.add(sendit);
								}
								// A channel matches at most one denomination, so the search stops
								// at the first match.
								break;
							}
						}								
					}	
					deviceI.setInhibits(deviceInfo.getDeviceID(),true,refillMode,channel2send); // true is for notes
				}
			}
		}	
	}



	
	@Override
	public void stopDeposit() throws JposException
	{
		boolean onlyNote = false;
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			
			if (deviceInfo.isCoinDevice())
				onlyNote = false;
			else
				onlyNote = true;
			// Every non-coin device is reset with onlyNote = true, the same rule as in
			// releaseDevice and sendConfig2Device.
			deviceI.resetInhibits(deviceInfo.getDeviceID(),onlyNote);
		}	
		return;
	}
	
	@Override
	public void pauseDeposit()
	{
		// no support for now
		return;
	}
	

	@Override
	public void restartPausedDeposit()
	{
		// no support for now
		return;
	}
	
	
	@Override
	/** 
	 * Finalize the deposit in progress: waits while a validation is still
	 * pending on the coin device and the note device.
	 */
	public void finalizeDeposit(final boolean repayDeposit) throws JposException
	{
		DeviceInfo dev = null;
		boolean expired = false;
		// Local object used only for the timed 500 ms waits; nothing else notifies it.
		final Object syncWaitEndDeposit = new Object();
		
		if (repayDeposit)
			logger.warn("finalizeDeposit(repayDeposit==TRUE) called unexpectedly");

		// Polls the coin device first and then the note device. The loop ends only when
		// getValidateTimer returns false, so how long this can take depends on the timeout
		// handling inside DeviceInfo. repayDeposit is only logged.
		if (controllerInfo.hasCoinDevice())
		{
			dev = controllerInfo.getCoinDevice();
			while (true)
			{
				expired = dev.getValidateTimer(COIN_TIMEOUT);
				if (expired)
				{	
					logger.debug("finalizeDeposit wait coin device is idle");
					synchronized (syncWaitEndDeposit)
					{
						try
						{
							syncWaitEndDeposit.wait(500);
						}
						catch (final InterruptedException e)
						{
							// The interrupt flag is set again and the loop goes on polling.
							Thread.currentThread().interrupt();
							
						}
					}	
					
				}	
				else
					break;
			}
		}

		if (controllerInfo.hasNoteDevice())
		{
			dev = controllerInfo.getNoteDevice();
			while (true)
			{
				expired = dev.getValidateTimer(NOTE_TIMEOUT);
				if (expired)
				{	
					logger.debug("finalizeDeposit wait note device is idle");
					synchronized (syncWaitEndDeposit)
					{
						try
						{
							syncWaitEndDeposit.wait(500);
						}
						catch (final InterruptedException e)
						{
							Thread.currentThread().interrupt();
							
						}
					}	
					
				}	
				else
					break;
			}
		}

		logger.warn("finalizeDeposit leave...");
	}

	@Override
	public void resetDepositDelta()
	{
		// Clears the map that the view returned by getDepositDelta reads, so earlier views show an
		// empty map afterwards.
		lastDepositCounter.clear();
	}

	@Override
	public void resetDispenseDelta()
	{
		// Clears the static map, which also clears what waitInitializingFinished and the payout
		// events have added.
		lastDispenseCounter.clear();
	}

	@Override
	public Map<IDenomination, Integer> getDepositDelta()
	{
		// Returns a read-only view, not a copy: it changes as later value-stored events arrive.
		return Collections.unmodifiableMap(lastDepositCounter);
	}

	@Override
	public Map<IDenomination, Integer> getDispenseDelta()
	{
		return Collections.unmodifiableMap(lastDispenseCounter);
	}
	
	
	@Override
	public void abortProcessing()
	{
		System.out.println("+++++ abortProcessing called +++++");
	}


	@Override
	public List<ICashBox> getCashBoxList()
	{
		// Read-only view over the static list, which is rebuilt at each claim and emptied at
		// release.
		return Collections.unmodifiableList(cashBoxList);
	}
	
	/************************************************************************************************************************************
	 * 
	 ******************************************** Device event listener class ************************************************************
	 * 
	 ************************************************************************************************************************************
	 */
 
	private final class EventHandlerListener implements  EventHandler.Listener
	{
		/**
		 * Set when the controller reports the change amount. If the transaction ends without it,
		 * onPayInOutEnd derives payoutSum itself.
		 */
		private volatile boolean isPayinPayoutChange = false;


		@Override		
		public void onSystemStatusChanged(boolean sysState)
		{
		}
		
		@Override
		public void onCreditOccurred(long devid, String currency, int value)
		{
			// Every credit event adds to payinSum, whichever device reported it.
			payinSum = payinSum + value;
		}
		
		/**
		 * Counts each stored item into the payout or cash box according to the routing text, adds
		 * it to the deposit delta and raises a deposit update. In refill mode it may also inhibit
		 * a note denomination that has just reached its critical maximum.
		 */
		@Override
		public void onValueStoredOccurred(long devid, String currency, int value, String routing)
		{
			boolean doInhibit = false;
			List<DeviceChannel> channel2send = new ArrayList<>();
			DeviceInfo deviceInfo = getDeviceInfoForJSONID(devid);
			
			if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins			
			{
				// The coin validation timer starts when a coin is stored. The note timer starts
				// when the device reports the Validating state.
				deviceInfo.startValidateTimer();
				logger.debug("ValueStored startValidateTimer device=" + devid);
				if (routing.equalsIgnoreCase("payout"))
				{
					coinPayoutBox.addCounter(new Denomination(IDenomination.Type.COIN, currency, value), 1);	
				}
				else if (routing.equalsIgnoreCase("cashbox"))
				{
					coinCashBox.addCounter(new Denomination(IDenomination.Type.COIN, currency, value), 1);
				}
					
				// create this Delta for event
				int newCounter = 1;
				for (IDenomination denom : coinPayoutBox.getAcceptableDenominations())
				{
					if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
					{
						if(lastDepositCounter.containsKey(denom))
						{
							newCounter += lastDepositCounter.get(denom);
						}
						
						lastDepositCounter.put(denom, newCounter);
						break;
					}
				}
			}
			else if (devid == controllerInfo.getNoteDevice().getDeviceID()) //Bills
			{
				if (routing.equalsIgnoreCase("payout"))
				{
					notePayoutBox.addCounter(new Denomination(IDenomination.Type.BILL, currency, value), 1);
					// Rebuilds the allowed note channels from the updated counters. When the
					// denomination just stored reaches its critical maximum, for example the 20th
					// note of 500 with a max of 20, an event is raised and the remaining channels
					// are sent as the new inhibit list.
					if (refillMode)
					{
							long counter = 0;
							
							DeviceChannel[] channels = deviceInfo.getChannels();
							
							for (DeviceChannel c : channels)
							{
								for (IDenomination d : notePayoutBox.getAcceptableDenominations())
								{
									if (d.getCurrencyCode().equals(c.getCurrency()) && d.getValue() == c.getValue())
									{
										counter = notePayoutBox.getCounter(d);
										final PayoutLimits l = notePayoutBox.getLimitCritical(d);
										if (counter >= l.getMax())
										{
											if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
											{
												final String msg = "" + d.getCurrencyCode() + ":" + d.getValue(); 
												logger.debug("Note denomination[ " + msg + " ] has critical max state");
												wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_DENOM_FULL, 0, msg); 
												doInhibit=true;
											}	
										}
										else
										{
											DeviceChannel sendit = new DeviceChannel(c.getCurrency(),c.getValue());
											channel2send.add(sendit);
										}
										break;
									}
								}								
							}
					}
				}
				else if (routing.equalsIgnoreCase("cashbox"))
				{
					noteCashBox.addCounter(new Denomination(IDenomination.Type.BILL, currency, value), 1);
				}				
				
				// create this Delta for event
				int newCounter = 1;
				for (IDenomination denom : notePayoutBox.getAcceptableDenominations())
				{
					if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
					{
						if(lastDepositCounter.containsKey(denom))
						{
							newCounter += lastDepositCounter.get(denom);
						}
						lastDepositCounter.put(denom, newCounter);
						break;
					}
				}
			}
			
			// Sent for every stored item, not only for those counted in the delta.
			if (realTimeDataEnabled && isEnabled)
				wnCashChanger.onDepositUpdateOccurred();
			
			//Refill Mode: inhibit denominations that reached the critical max level
			if (doInhibit)
			{
				try
				{
					// A failed inhibit update is printed and does not stop event processing.
					deviceI.setInhibits(devid,true,refillMode,channel2send);
				}
				catch (JposException e)
				{
					e.printStackTrace();
				}
			}
			
		}

		@Override
		public void onPayoutStarts()
		{
		}
		
		@Override
		public void onCashboxStatusChanged(long devid, ECashboxState state, final String containerID)
		{
			// lastState1 is this device's previous cashbox state. lastState is the state of the
			// other device, which is the last non-matching device when there are more than two.
			ECashboxState lastState = null;
			ECashboxState lastState1 = null;
			boolean cashboxFull = false;
						
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				if (devid == deviceInfo.getDeviceID())
				{
					lastState1 = deviceInfo.getCashboxStatus();
					cashboxFull = deviceInfo.isCashboxFull();
					deviceInfo.setCashboxStatus(state);
				}
				else
				{
					lastState = deviceInfo.getCashboxStatus();					
				}
			}
			
			if (state == ECashboxState.OK)
			{
				// For a note device with a safebag, a null ID means no safebag, an equal ID means
				// no change, and a new ID is stored and reported. In all three cases the note cash
				// box counters are then cleared on the device and locally.
				if ((devid == controllerInfo.getNoteDevice().getDeviceID()) && controllerInfo.getNoteDevice().isSafebagAvailable())
				{
					if (containerID == null)
					{
						//Safebag removed
						logger.warn("Cassette has no safebag inside");
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_CONTAINERID_NOSAFEBAG, 0, "Cassette has no safebag inside");
					}
					else if (containerID.equals(controllerInfo.getNoteDevice().getContainerID()))
					{
						//Same Safebag
						logger.warn("onContainer ID Safebag has NOT changed: " + containerID);
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_CONTAINERID_NOTCHANGED, 0, "Container ID Safebag has NOT changed");
					}
					else
					{
						//New safebag
						logger.debug("onContainer ID Safebag has changed: " + containerID);
						controllerInfo.getNoteDevice().setContainerID(containerID);
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_CONTAINERID, 0, containerID);
					}
					//reset note cashbox counter
					try
					{
						setCashBoxCounter("NoteCashBox", "0");
					}
					catch (JposException e)
					{
						// ignored
					}
				}
				
				// FULLOK is sent only when the other device's cashbox is also OK and a warning or
				// critical state was reported before. For example, if the note cashbox returns to
				// OK while the coin cashbox is still Warning, nothing is sent.
				if (lastState == state && uposLastNotOK)
				{
					uposLastNotOK = false;
					if (isEnabled)
						wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_FULLOK);
				}
			}
			else
			{
				// Repeated reports of the same non-OK state are ignored, and the stored state is
				// already up to date.
				if (lastState1 == state)
				{
					return;  //Same = no change
				}
				switch (state)
				{			
				case Warning:
					// A device that reaches the same state as the other device already has
					// produces no second event, because the service sees one combined status for
					// all cashboxes.
					if (lastState != state)
					{
						//Only one message for all cashboxes
						if (isEnabled)
							wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_NEARFULL);		
						uposLastNotOK = true;
					}					
					break;
				case Critical:
					if (lastState != state)
					{
						//Only one message for all cashboxes
						if (isEnabled)
							wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_FULL);	
						uposLastNotOK = true;
					}					
					break;
				default:
					break;
				}			
			}
		}
		
		@Override
		public void onDeviceStatusChanged(long devid, EDeviceState state)
		{
			EDeviceState lastState1 = null;
			boolean otherJammed = false;
			boolean actJammed = false;

			DeviceInfo deviceInfo = getDeviceInfoForJSONID(devid);
			
			lastState1 = deviceInfo.getDeviceStatus();
			
			// On Idle, the validation timer stops, a jam flag on this device is cleared, and JAMOK
			// is sent only if no other device is still jammed. Missing or full cashbox and fraud
			// flags are cleared with their OK events.
			if (state == EDeviceState.Idle)
			{
				for (final DeviceInfo deviceInfo1 : controllerInfo.getDevices())
				{

					if (devid == deviceInfo1.getDeviceID()) //Found my device
					{
						deviceInfo1.setIdle(true);
						deviceInfo1.stopValidateTimer();
						logger.debug("Idle received stopValidateTimer Device" + devid);
						if (deviceInfo1.isJammed())
						{
							deviceInfo1.setJammed(false);
							actJammed = true;
						}
						
					}
					else
					{
						otherJammed = deviceInfo1.isJammed();
					}
				}
				if (otherJammed == false && actJammed)
				{
						wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAMOK);
				}
				if (deviceInfo.isCashboxMissing() || deviceInfo.isCashboxFull())
				{
					if (deviceInfo.isCoinDevice()) //Coins
					{
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_CASHBOX_OK,0, "Coin cashbox o.k.");
					}
					else if (deviceInfo.isNoteDevice()) //Bills
					{
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_CASHBOX_OK,0, "Note cashbox o.k.");
					}
					deviceInfo.setCashboxMissing(false);  
					deviceInfo.setCashboxFull(false);
				}
				if (deviceInfo.isFraud())
				{
					if (deviceInfo.isCoinDevice()) //Coins
					{
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_NOT_FRAUD,0, "Coin device no more fraud.");
					}
					else if (deviceInfo.isNoteDevice()) //Bills
					{
						if (isEnabled)
							wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_NOT_FRAUD,0, "Note device no more fraud.");
					}
					deviceInfo.setFraud(false);
				}

			}
			else if (state == EDeviceState.CashBoxFull && !deviceInfo.isCashboxFull())
			{
				if (deviceInfo.isCoinDevice()) //Coins
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_CASHBOX_FULL,0, "Coin cashbox full.");
				}
				else if (deviceInfo.isNoteDevice()) //Bills
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_CASHBOX_FULL,0, "Note cashbox full.");					
				}
				deviceInfo.setCashboxFull(true);
				deviceInfo.setCashboxMissing(false);
				

			}
			else if (state == EDeviceState.NoCashBox && !deviceInfo.isCashboxMissing())
			{
				if (deviceInfo.isCoinDevice()) //Coins
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_NO_CASHBOX,0, "Coin cashbox missing.");
				}
				else if (deviceInfo.isNoteDevice()) //Bills
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_NO_CASHBOX,0, "Note cashbox missing.");
				}
				deviceInfo.setCashboxFull(false);
				deviceInfo.setCashboxMissing(true);
			}
			else if (state == EDeviceState.Fraud && !deviceInfo.isFraud())
			{
				if (deviceInfo.isCoinDevice()) //Coins
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_FRAUD_ATTEMPT,0, "Coin has fraud attempt.");
				}
				else if (deviceInfo.isNoteDevice()) //Bills
				{
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_FRAUD_ATTEMPT,0, "Note has fraud attempt.");
				}
				deviceInfo.setFraud(true);
			}
			else if (state == EDeviceState.Jammed && !deviceInfo.isJammed())
			{
				// JAM is sent only when the other device is not already jammed, so two jammed
				// devices give one JAM.
				for (final DeviceInfo deviceInfo1 : controllerInfo.getDevices())
				{
					if (devid != deviceInfo1.getDeviceID())
					{
						otherJammed = deviceInfo1.isJammed();
					}
				}
				if (otherJammed == false)
					wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAM);
				
				deviceInfo.setJammed(true);
			}
				
			
			// The new state is stored for every event, including ones that raised nothing.
			// checkDeviceState and the static wait helpers poll this value.
			deviceInfo.setDeviceStatus(state);
			if (state == EDeviceState.Validating)
			{
				// a validation has started
				deviceInfo.startValidateTimer();
				logger.debug("State changed startValidateTimer device=" + devid);
			}
		}

		
		@Override
		public void onDeviceFloatEndOccurred(long devid, List<DeviceInventory> payoutResult)
		{
			/**
			 * Ending of the floating.
			 * Get the amount from the dispensed money.
			 */
			String currency;
			int value;
			int count;
			
			// Adds the floated value to realPayout and to the dispense delta; the payout box
			// counters are not changed here. For example, 4 coins of 50 add 200 to realPayout and
			// 4 to the delta for 50.
			if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
			{	
				for (DeviceInventory inv : payoutResult) 
				{
					currency = inv.getCurrency();
					value =(int) inv.getValue();
					count =(int) inv.getCounter();
					realPayout = realPayout + (value * count);
					for (IDenomination denom : coinPayoutBox.getAcceptableDenominations())
					{
						if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
						{
							// count is increased only after its value has been added to
							// realPayout, so the sum counts just this event's items.
							if(lastDispenseCounter.containsKey(denom)){
							    count += lastDispenseCounter.get(denom);
							}
							lastDispenseCounter.put(denom, count);
							break;	
						}
					}			
				}
			}
			else if (devid == controllerInfo.getNoteDevice().getDeviceID()) //Bills
			{
				for (DeviceInventory inv : payoutResult) 
				{
					currency = inv.getCurrency();
					value =(int) inv.getValue();
					count =(int) inv.getCounter();
					realPayout += (value * count);
					for (IDenomination denom : notePayoutBox.getAcceptableDenominations())
					{
						if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
						{
							if(lastDispenseCounter.containsKey(denom)){
								count += lastDispenseCounter.get(denom);
							}	
							lastDispenseCounter.put(denom, count);
							break;
						}
					}
				}		
			}
		}


		@Override
		public void onCashTransferred(final long devid,  final String currency, final int value, final int count) 
		{
			// Moves count items from the payout box counter to the cash box counter. Only
			// denominations acceptable to the payout box are moved, and the method returns after
			// the first match.
			if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
			{
				for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
				{
					if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
					{							
						coinCashBox.addCounter(new Denomination(IDenomination.Type.COIN, currency, value), count);
						coinPayoutBox.subCounter(new Denomination(IDenomination.Type.COIN, currency, value), count);	
						return;
					}
				}
			}
			else if (devid == controllerInfo.getNoteDevice().getDeviceID()) //Bills
			{
				for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
				{
					if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
					{
						noteCashBox.addCounter(new Denomination(IDenomination.Type.BILL, currency, value), count);
						notePayoutBox.subCounter(new Denomination(IDenomination.Type.BILL, currency, value), count);
						return;
					}
				}
			}
		
		}
		
	
		
		@Override
		public void onPayoutStatusOccurred(long devid, String payoutLimits, String payoutStatus)
		{
			// The old and new levels are both computed with checkLevelLimits, before and after
			// storing the event values, and stateOtherID is the level of the other device.
			int stateOldID = CashChangerConst.CHAN_STATUS_OK;
			int stateActID = CashChangerConst.CHAN_STATUS_OK;
			
			int stateOtherID = CashChangerConst.CHAN_STATUS_OK;
			
			logger.debug("PayoutStatus received Device:" + devid + " Limits: " + payoutLimits + " Status: " + payoutStatus);
			
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				if (devid == deviceInfo.getDeviceID())
				{
					stateOldID = checkLevelLimits(deviceInfo);
					deviceInfo.setPayoutStatus(payoutStatus);
					deviceInfo.setPayoutLimit(payoutLimits);
					stateActID = checkLevelLimits(deviceInfo);
				}
				else
				{
					stateOtherID = checkLevelLimits(deviceInfo);					
				}
			}
			
			// The level did not change, so nothing is reported.
			if (stateOldID == stateActID)
				return;  // no change
			
			boolean oldState=false;
			switch(stateOldID)
			{
			case CashChangerConst.CHAN_STATUS_EMPTY:
			case CashChangerConst.CHAN_STATUS_NEAREMPTY:	
				oldState = true;
				
				break;
			default:
				break;
			}
			//Reset good state
			if (stateActID == CashChangerConst.CHAN_STATUS_OK)
			{
				if (oldState)
				{
					if (stateOtherID != CashChangerConst.CHAN_STATUS_EMPTY && stateOtherID != CashChangerConst.CHAN_STATUS_NEAREMPTY)
					{
						if (isEnabled)
							wnCashChanger.onEmptyStatusChanged(CashChangerConst.CHAN_STATUS_EMPTYOK);
					}
				}
				else
				{
					if (stateOtherID != CashChangerConst.CHAN_STATUS_FULL && stateOtherID != CashChangerConst.CHAN_STATUS_NEARFULL)
					{
						if (isEnabled)
							wnCashChanger.onFullStatusChanged(CashChangerConst.CHAN_STATUS_FULLOK);
					}
				}
			}			
			
			//Local check limits
			switch(stateActID)
			{
			case CashChangerConst.CHAN_STATUS_FULL:
				if (stateOtherID != CashChangerConst.CHAN_STATUS_FULL)
				{
					if (isEnabled)
						wnCashChanger.onFullStatusChanged(stateActID);
				}
				
				break;
			case CashChangerConst.CHAN_STATUS_NEARFULL:
				if (stateOtherID != CashChangerConst.CHAN_STATUS_NEARFULL && stateOtherID != CashChangerConst.CHAN_STATUS_FULL)
				{
					if (isEnabled)
						wnCashChanger.onFullStatusChanged(stateActID);
				}
				
				break;
			case CashChangerConst.CHAN_STATUS_EMPTY:
				if (stateOtherID != CashChangerConst.CHAN_STATUS_EMPTY)
				{
					if (isEnabled)
						wnCashChanger.onEmptyStatusChanged(stateActID);
				}
				
				break;
			case CashChangerConst.CHAN_STATUS_NEAREMPTY:
				if (stateOtherID != CashChangerConst.CHAN_STATUS_NEAREMPTY && stateOtherID != CashChangerConst.CHAN_STATUS_EMPTY)
				{
					if (isEnabled)
						wnCashChanger.onEmptyStatusChanged(stateActID);
				}
				
				break;
			default:
				break;
			}		
		}

		@Override
		public void onPayoutPauseOccured(long devid, boolean blocked)
		{
			logger.debug("PayoutPause received blocked:" + blocked);

			// Forwarded only while enabled; the blocked flag selects paused or continues.
			if (isEnabled)
			{
				if (blocked)
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_PAYOUTPAUSE_PAUSED,0, "The payout slot is blocked");
				}
				else
				{
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_PAYOUTPAUSE_CONTINUES,0, "The payout slot is free");
				}
			}
		}

		@Override
		public void onDoorStateChanged(long devid, boolean door)
		{
			boolean bvalue1 = false;
			
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				
				if (devid == deviceInfo.getDeviceID()) 
				{
					bvalue1 = deviceInfo.isDoorOpen();
					// Events are sent only on an actual change of the stored flag, and they are
					// sent even while the service is disabled.
					if (door != bvalue1)
					{
						deviceInfo.setDoorOpen(door);
						if (door)
						{
							if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_DOOR_OPEN,0, "Coin door is open");
							else
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_DOOR_OPEN,0, "Note door is open");
							
						}
						else
						{
							if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_DOOR_CLOSE,0, "Coin door is close");
							else
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_DOOR_CLOSE,0, "Note door is close");
						}
					}
				}
			}
		}
		
		
		@Override
		public void onPayoutBlocked(long devid, boolean blocking)
		{
			boolean bvalue = false;
			boolean bvalue1 = false;
			
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				
				if (devid == deviceInfo.getDeviceID()) 
				{
					// Same change test as the door handler, so repeated blocked reports raise one
					// event.
					bvalue1 = deviceInfo.isPayBlocked();
					if (blocking != bvalue1)
					{
						deviceInfo.setPayBlocked(blocking);
						if (blocking)
						{
							
							if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_PAYOUT_BLOCKED,0, "Coin payout blocked");
							else
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_PAYOUT_BLOCKED,0, "Note payout blocked");
							
						}
						else
						{
							if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_PAYOUT_OK,0, "Coin payout ok");
							else
								wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_PAYOUT_OK,0, "Note payout ok");
						}
					}
				}
			}
		}

		@Override
		public void onPayInOutCredit(String pi_currency, int pi_amount)
		{
		}
		
		@Override
		public void onPayinPayoutStart(int ri_amount)
		{
			// Starts a transaction: flags are reset, realPayout is zeroed and the requested amount
			// is stored.
			isPayinPayoutStart = true;
			isPayinPayoutChange = false;
			isPayinPayoutAbort = false;
			realPayout=0;
			requestSum = ri_amount;
		}
		
		@Override
		public void onPayInOutChange(String pi_currency, int po_amount)
		{
			isPayinPayoutChange = true;
			// The reported change becomes the expected payout that payInPayOut compares with
			// realPayout.
			payoutSum = po_amount;
			logger.debug("onPayinPayoutChange onPayInPayOutFinishedDeposit EVENT InSum:" + payinSum + " Out:" + po_amount);
		}

		
		@Override
		public void onPayInOutEnd(String pi_currency, int pi_value, int ri_value)
		{
			isPayinPayoutStart = false;	
			if (!isPayinPayoutAbort)
			{
				// Without a change event, the change is taken as the credit total minus pi_value.
				// For example, payinSum 2000 and pi_value 1250 give payoutSum 750.
				if (isPayinPayoutChange == false)
				{
					//get out value from PI and RI
					payoutSum = payinSum - pi_value;
					logger.debug("onPayInOutEnd not yet Change sended...send onPayInPayOutFinishedDeposit EVENT now In:" + payinSum + " Out:" + payoutSum);
				}				
			}
			else
			{
				logger.debug("onPayInOutEnd incoming in PayinOutAbort state, maybe further denomination received");
			}
		}

		@Override
		public void onPayInOutAbort()
		{
			// Only a retaining abort marks the transaction; a rejecting abort leaves payInPayOut
			// to report the normal sums.
			if (retainMode)
			{
				isPayinPayoutAbort=true;
			}
		}
		
		
		@Override
		public void onPayoutEnd(long devid, List<DeviceInventory> payoutResult)
		{
			/**
			 * Ending of the payout.
			 * Get the amount from the dispensed money.
			 */
			String currency;
			int value;
			int count;
			
			// Removes the paid items from the payout box counter, adds their value to realPayout,
			// and adds their count to the dispense delta. For example, 2 notes of 500 add 1000 to
			// realPayout.
			if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
			{
				for (final DeviceInventory inv : payoutResult) 
				{
					currency = inv.getCurrency();
					value =(int) inv.getValue();
					count =(int) inv.getCounter();
					//remove coins from the payout box
					coinPayoutBox.subCounter(new Denomination(IDenomination.Type.COIN, currency, value), count);	
					realPayout = realPayout + (value * count);
					for (IDenomination denom : coinPayoutBox.getAcceptableDenominations())
					{
						if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
						{
							if(lastDispenseCounter.containsKey(denom)){
							    count += lastDispenseCounter.get(denom);
							}
							lastDispenseCounter.put(denom, count);
						
							break;
						}
					}
				}
			}
			else if (devid == controllerInfo.getNoteDevice().getDeviceID()) //Bills
			{
				for (final DeviceInventory inv : payoutResult) 
				{
					currency = inv.getCurrency();
					value =(int) inv.getValue();
					count =(int) inv.getCounter();
					//remove notes from the payout box
					notePayoutBox.subCounter(new Denomination(IDenomination.Type.BILL, currency, value), count);
					realPayout = realPayout + (value * count);
			
					for (IDenomination denom : notePayoutBox.getAcceptableDenominations())
					{
						if (denom.getCurrencyCode().equals(currency) && denom.getValue() == value)
						{
							if(lastDispenseCounter.containsKey(denom)){
								count += lastDispenseCounter.get(denom);
							}
							lastDispenseCounter.put(denom, count);
							break;
						}
					}
				}		
			}
		}


		@Override
		public void onFWUpdateProgress(long devid, boolean done)
		{
			logger.warn("Firmware update in progress Device: " + devid + " State:" + done);
			
		}

		@Override
		public void onCashBoxClear(long devid)
		{
			logger.warn("Cashbox clear was called: " + devid);
		}


		@Override
		public void onPayoutRoutingError(long devid, String currency, int value, int count)
		{
			logger.warn("Event onPayoutRoutingError device=" + devid + "Denomination=" + value);
			
				// Any device other than the coin device is reported with the note event. The event
				// is sent even while the service is disabled.
				if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_COIN_PAYOUTROUTING,0, "Coin payout routing error");
				else
					wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_NOTE_PAYOUTROUTING,0, "Note payout routing error");

		}

		@Override
		public void onRejectDenomination(long devid, int code)
		{	
			String strI="";
			final ArrayList<String> pvlDescription = new ArrayList<>();
			pvlDescription.add("LENGTH FAIL");
			pvlDescription.add("AVERAGE FAIL");
			pvlDescription.add("COASTLINE FAIL");
			pvlDescription.add("GRAPH FAIL");
			pvlDescription.add("BURIED FAIL");
			pvlDescription.add("CHANNEL INHIBIT");
			pvlDescription.add("SECOND NOTE DETECTED");
			pvlDescription.add("REJECT BY HOST");
			pvlDescription.add("CROSS CHANNEL DETECTED");
			pvlDescription.add("REAR SENSOR ERROR");
			pvlDescription.add("NOTE TOO LONG");
			pvlDescription.add("DISABLED BY HOST");
			pvlDescription.add("SLOW MECH");
			pvlDescription.add("STRIM ATTEMPT");
			pvlDescription.add("FRAUD CHANNEL");
			pvlDescription.add("NO NOTES DETECTED");
			pvlDescription.add("PEAK DETECT FAIL");
			pvlDescription.add("TWISTED NOTE REJECT");
			pvlDescription.add("ESCROW TIME-OUT");
			pvlDescription.add("BAR CODE SCAN FAIL");
			pvlDescription.add("NO CAM ACTIVATE");
			pvlDescription.add("SLOT FAIL 1");
			pvlDescription.add("SLOT FAIL 2");
			pvlDescription.add("LENS OVERSAMPLE");
			pvlDescription.add("WIDTH DETECTION FAIL");
			pvlDescription.add("SHORT NOTE DETECT");
			pvlDescription.add("PAYOUT NOTE");
			pvlDescription.add("DOUBLE NOTE DETECTED");
			
			// The code indexes the description list in order; a code outside the list sends an
			// empty text.
			if (code >= 0 && code < pvlDescription.size())
				strI = Integer.toString(code) + "," + pvlDescription.get(code);
			
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
			{
				
				if (devid == deviceInfo.getDeviceID()) //Notes and coins
				{
					// A rejected item ends the pending validation, so finalizeDeposit stops
					// waiting on this device.
					deviceInfo.stopValidateTimer();
					logger.warn("stopValidateTimer Denomination recected code: " + code + " DeviceID: " + devid);
				}
				// The rejecting device raises its reject event: 229 for coins, 230 for notes.
				if (devid == deviceInfo.getDeviceID() && isEnabled)
				{
					wnCashChanger.onDeviceSpecificEventOccurred(deviceInfo.isCoinDevice() ? IWNPVLConst.PVL_EVENT_COIN_REJECT : IWNPVLConst.PVL_EVENT_NOTE_REJECT,0, strI);
				}
			}
		}


		@Override
		public void onDeviceError(final long devid, final int errorCommand, final int response)
		{
			logger.warn("Device error occurred on deviceID: " + devid + " ErrorCommand: " + errorCommand + " ErrorResponse: " + response);
			
			String strI="";
			String cat="";
			String mydesc="";
			boolean otherJammed = false;
			// cat comes from the reporting device; otherJammed comes from the other device.
			for (final DeviceInfo deviceInfo: controllerInfo.getDevices())

			{
				if (devid == deviceInfo.getDeviceID()) //Found device
				{
					deviceInfo.stopValidateTimer();
					logger.debug("Device error stopValidateTimer device=" + devid);
					cat = deviceInfo.getCategory();	
				}
				else
					otherJammed = deviceInfo.isJammed();
			}
			strI = "Device=" + cat + ",ErrorCommand=" + errorCommand + ",ErrorResponse=" + response + ",Desc="; 
						
			// For this command, each listed response gets a text and is sent as a device error
			// event while enabled. The jam responses instead report JAM and mark the matching
			// device jammed, coin responses for the coin device and note responses for the note
			// device.
			if (errorCommand == 7)
			{
				switch (response)
				{
				case 0x83:
					mydesc = "Device self calibration failed";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0x91:
					mydesc = "Note cashbox tampering detected";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xB1:
					mydesc = "Payout command was aborted due to an error";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xC4:
				case 0xD5:
					wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAM);
					if (devid == controllerInfo.getCoinDevice().getDeviceID()) //Coins
					{
						if (!otherJammed)
							wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAM);
						controllerInfo.getCoinDevice().setJammed(true);
					}
					break;
				case 0xC6:
					mydesc = "Payout goes out of service during operation";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xD9:
					mydesc = "Requested coins could not be found in time";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xDC:
					mydesc = "The device has detected on power up that the last payout was interrupted";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xDD:
					mydesc = "The device has detected on power up that the last float was interrupted";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xE6:
					mydesc = "Fraud attempt. Unexpected sequence of cash movement on device ";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xE9:
				case 0xEA:
					wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAM);
					if (devid == controllerInfo.getNoteDevice().getDeviceID()) //Bills
					{
						if (!otherJammed)
							wnCashChanger.onJamStatusChanged(CashChangerConst.CHAN_STATUS_JAM);
						controllerInfo.getNoteDevice().setJammed(true);
					}
					break;
				case 0x183:
				case 0x283:
				case 0x383:
				case 0x483:
				case 0x583:
				case 0x683:
				case 0x783:
				case 0x883:
				case 0x983:
				case 0xA83:
					mydesc = "Calibration fail ";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;	
				case 0x4000:
					mydesc = "Checksum error in command answer";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0x8000:
					mydesc = "No answer from device in time";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;

				default:
					mydesc = "Unkown error "; 
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
				}				
			}
			else if ((errorCommand == 34)||(errorCommand == 92))
			{
				// For these commands, most responses only set a text. Only the firmware response
				// and unknown responses are sent while enabled.
				switch(response)
				{
				case 0xF1:
					mydesc = "Device has reset and needs to be reinitialized"; 
					break;
				case 0xF2:
					mydesc = "Device does not know this eSSP Command";
					break;
				case 0xF3:
					mydesc = "eSSP Command has the wrong number of parameters";
					break;
				case 0xF4:
					mydesc = "eSSP Command Parameter is out of valid range";
					break;
				case 0xF5:
					mydesc = "eSSP Command Parameter is out of valid range";
					break;
				case 0xF6:
					mydesc = "Device firmware is wrong or corrupted";
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
					break;
				case 0xFA:
					mydesc = "eSSP Encryption not setup";
					break;

				default:
					mydesc = "Unkown error "; 
					if (isEnabled)
						wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, response, strI + mydesc);
				}
			}
			else
			{
				// Any other error command is always sent, with response code 0xFFFF and whether or
				// not the service is enabled.
				mydesc = "Unknown Error";
				wnCashChanger.onDeviceSpecificEventOccurred(IWNPVLConst.PVL_EVENT_DEVICE_ERROR_EVENT, 0xFFFF, strI + mydesc);
			}
		}

		@Override
		public void onDeviceReset(long devid)
		{
			logger.warn("auto DeviceReset received " + devid);
		}

	}
	
	
	
	/**
	 * One listener per adapter, registered again on the new DeviceInterface at each claim.
	 */
	private final EventHandlerListener eventProcessorListener = new EventHandlerListener();
	
	
	/************************************************************************************************************************************
	 * 
	 ******************************************************** Device connection and configuration ***********************************
	 * 
	 ************************************************************************************************************************************
	 */

	
	private void connectDevice() throws JposException
	{
		
		// The static interface is replaced on every claim, so all instances then talk to the
		// newest connection.
		deviceI = new DeviceInterface(logger, wnCashChanger);
		deviceI.connect(ipAddrPVL,portPVL, connectTimeout);
		
		deviceI.addEventListener(eventProcessorListener);
	}
	
	public DeviceInfo getDeviceInfoForJSONID(long devid)
	{
		// Linear search by device ID; returns null when no device matches.
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{	
			if (deviceInfo.getDeviceID() == devid)
			{
				return deviceInfo;
			}
		}
		return null;
	}
		
	
	private void disconnectDevice()
	{ 
		// Disconnect errors are swallowed so that releaseDevice and a failed claim can still
		// finish.
		try {
			deviceI.disconnect();
		} catch (final JposException e) {
			// nothing happens
		}

	}

	private void readDeviceConfiguration()
	{
		//Produce valid list for cashboxes
		
		// The boxes are made anew on each claim, so no denomination is added twice.
		notePayoutBox = new RecycleBoxImpl("NotePayoutBox");
		coinPayoutBox = new RecycleBoxImpl("CoinPayoutBox");
		noteCashBox = new CashBoxImpl("NoteCashBox");
		coinCashBox = new CashBoxImpl("CoinCashBox");
		DeviceInfo dev = null;
		// The flags are set by the inner searches and reset by hand before the next channel. A
		// disabled channel only goes into the total denominations. Otherwise it is supported in
		// both boxes, gets the default limits, and is dispensable unless routed. For example,
		// notes 500, 1000 and 2000 with "EUR:2000" disabled and "EUR:1000" routed give supported
		// 500 and 1000 and dispensable 500.
		int foundDisable = 0;
		int foundRouting = 0;
		if (controllerInfo.hasNoteDevice())
		{
			dev = controllerInfo.getNoteDevice();
			for (final DeviceChannel d:dev.getChannels())
			{
				final String cur = d.getCurrency();
				final int den = (int) d.getValue();
				
				 //check configured disable channels for NotePayoutBox
				for (final DeviceChannel c : disabledChannel)
				{
					if (c.getCurrency().equals(cur) && c.getValue() == den)
					{
						foundDisable=1;
						break;
					}
				}
						
				if (foundDisable == 0)
				{
					notePayoutBox.addSupportedDenoms(new Denomination(IDenomination.Type.BILL, cur, den));
					noteCashBox.addSupportedDenoms(new Denomination(IDenomination.Type.BILL, cur, den));
					
					notePayoutBox.setWarningLimit(new Denomination(IDenomination.Type.BILL, cur, den),new PayoutLimits(cur, den, IWNPVLConst.NOTE_PAY_MIN_WARNING, IWNPVLConst.NOTE_PAY_MAX_WARNING));
					notePayoutBox.setCriticalLimit(new Denomination(IDenomination.Type.BILL, cur, den),new PayoutLimits(cur, den,  IWNPVLConst.NOTE_PAY_MIN_CRITICAL, IWNPVLConst.NOTE_PAY_MAX_CRITICAL));
					
					 //configured routing channels for NotePayoutBox
					for (final DeviceChannel c : configuredNoteRouting)
					{
						if (c.getCurrency().equals(cur) && c.getValue() == den)
						{
							foundRouting = 1;
							break;
						}
					}
					if (foundRouting == 0)
						notePayoutBox.addDispensableDenoms(new Denomination(IDenomination.Type.BILL, cur, den));
					else
						foundRouting = 0;
				}
				else
					foundDisable = 0; 
		
				notePayoutBox.addTotalDenoms(new Denomination(IDenomination.Type.BILL, cur, den));
			}
			// The box list order is note cash box, note payout box, coin payout box, coin cash
			// box, for the devices that are present.
			cashBoxList.add(noteCashBox);
			cashBoxList.add(notePayoutBox);
		}
		
		if (controllerInfo.hasCoinDevice())
		{
			foundDisable = 0;
			foundRouting = 0;
			dev = controllerInfo.getCoinDevice();
			for (final DeviceChannel d:dev.getChannels())
			{
				final String cur = d.getCurrency();
				final int den = (int) d.getValue();
				
				 //check configured disable channels for CoinPayoutBox
				for (final DeviceChannel c : disabledChannel)
				{
					if (c.getCurrency().equals(cur) && c.getValue() == den)
					{
						foundDisable=1;
						break;
					}
				}
						
				if (foundDisable == 0)
				{
					coinPayoutBox.addSupportedDenoms(new Denomination(IDenomination.Type.COIN, cur, den));
					coinCashBox.addSupportedDenoms(new Denomination(IDenomination.Type.COIN, cur, den));
					
					coinPayoutBox.setWarningLimit(new Denomination(IDenomination.Type.COIN, cur, den),new PayoutLimits(cur, den,  IWNPVLConst.COIN_PAY_MIN_WARNING, IWNPVLConst.COIN_PAY_MAX_WARNING));
					coinPayoutBox.setCriticalLimit(new Denomination(IDenomination.Type.COIN, cur, den),new PayoutLimits(cur, den,  IWNPVLConst.COIN_PAY_MIN_CRITICAL, IWNPVLConst.COIN_PAY_MAX_CRITICAL));
					
					 //configured routing channels for CoinPayoutBox
					for (final DeviceChannel c : configuredCoinRouting)
					{
						if (c.getCurrency().equals(cur) && c.getValue() == den)
						{
							foundRouting = 1;
							break;
						}
					}
					if (foundRouting == 0)
						coinPayoutBox.addDispensableDenoms(new Denomination(IDenomination.Type.COIN, cur, den));
					else
						foundRouting = 0;
					
				}
				else
					foundDisable = 0; 
		
				coinPayoutBox.addTotalDenoms(new Denomination(IDenomination.Type.COIN, cur, den));
			}
			cashBoxList.add(coinPayoutBox);
			cashBoxList.add(coinCashBox);
		}
		
		// Entries read "currency:denomination:min:max". Missing parts keep the previous entry's
		// values, starting from these defaults, and values of 0 or less become 0. For example,
		// "EUR:200:10:80" sets the warning range of the 200 coin to 10..80. Only denominations
		// that already have a limit are changed.
		String pay_cur = "EUR";
		int pay_denom = 0;
		long pay_min = 30;
		long pay_max = 110;
		
	    String payLevelList = deviceConfiguration.getValue("coinWarningLevel"); 
	    if (payLevelList != null)
		{
		    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
		    	while(tokenizer.hasMoreTokens()) 
		    	{
		    		final String act = tokenizer.nextToken();
		    		final StringTokenizer second = new StringTokenizer(act, ":");
					if (second.hasMoreTokens())
					{
					    pay_cur = new String(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_denom = new Integer(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_min = new Integer(second.nextToken());
					}
					if(pay_min <= 0)
						pay_min = 0;
					
					if(second.hasMoreTokens())
					{
						pay_max = new Integer(second.nextToken());
					}
					if(pay_max <=0)
						pay_max = 0;
					
					for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
						{
							final PayoutLimits l = coinPayoutBox.getLimitWarning(d); 
							if (l != null)
							{
								l.setMin(pay_min);
								l.setMax(pay_max);
		                		break;
							}
						}
					}
		    	}
	    	logger.debug("Conf Set Coin payout warning level values");
		}
	    
		// Defaults for the coin critical entries; the same rules apply as for the warning entries.
		pay_cur = "EUR";
		pay_denom = 0;
		pay_min = 19;
		pay_max = 121;
	    
	    payLevelList = deviceConfiguration.getValue("coinCriticalLevel"); 
	    if (payLevelList != null)
		{
		    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
		    	while(tokenizer.hasMoreTokens()) 
		    	{
		    		final String act = tokenizer.nextToken();
		    		final StringTokenizer second = new StringTokenizer(act, ":");
					if (second.hasMoreTokens())
					{
					    pay_cur = new String(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_denom = new Integer(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_min = new Integer(second.nextToken());
					}
					if(pay_min <= 0)
						pay_min = 0;
					
					if(second.hasMoreTokens())
					{
						pay_max = new Integer(second.nextToken());
					}
					if(pay_max <=0)
						pay_max = 0;
		    	
		    		for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
						{
							final PayoutLimits l = coinPayoutBox.getLimitCritical(d); 
							if (l != null)
							{
								l.setMin(pay_min);
								l.setMax(pay_max);
		                		break;
							}
						}
					}
		    	}
		    	
	    	logger.debug("Conf Set Coin payout critical level values");
		}
	    
		// Defaults for the note warning and note critical entries below, which follow the same
		// parsing rules.
		pay_cur = "EUR";
		pay_denom = 0;
		pay_min = 2;
		pay_max = 19;
	    
	    payLevelList = deviceConfiguration.getValue("noteWarningLevel"); 
	    if (payLevelList != null)
		{
		    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
		    	while(tokenizer.hasMoreTokens()) 
		    	{
		    		final String act = tokenizer.nextToken();
		    		final StringTokenizer second = new StringTokenizer(act, ":");
					if (second.hasMoreTokens())
					{
					    pay_cur = new String(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_denom = new Integer(second.nextToken());
					}
					if(second.hasMoreTokens())
					{
						pay_min = new Integer(second.nextToken());
					}
					if(pay_min <= 0)
						pay_min = 0;
					
					if(second.hasMoreTokens())
					{
						pay_max = new Integer(second.nextToken());
					}
					if(pay_max <=0)
						pay_max = 0;
					
					for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
					{
						if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
						{
							final PayoutLimits l = notePayoutBox.getLimitWarning(d); 
							if (l != null)
							{
								l.setMin(pay_min);
								l.setMax(pay_max);
		                		break;
							}
						}
					}
		    	}
		    	
	    	logger.debug("Conf Set Note payout warning level values");
		}

		pay_cur = "EUR";
		pay_denom = 0;
		pay_min = 1;
		pay_max = 20;
	    
	    payLevelList = deviceConfiguration.getValue("noteCriticalLevel"); 
	    if (payLevelList != null)
		{
	    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
				if (second.hasMoreTokens())
				{
				    pay_cur = new String(second.nextToken());
				}
				if(second.hasMoreTokens())
				{
					pay_denom = new Integer(second.nextToken());
				}
				if(second.hasMoreTokens())
				{
					pay_min = new Integer(second.nextToken());
				}
				if(pay_min <= 0)
					pay_min = 0;
				
				if(second.hasMoreTokens())
				{
					pay_max = new Integer(second.nextToken());
				}
				if(pay_max <=0)
					pay_max = 0;
				
				for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
				{
					if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
					{
						final PayoutLimits l = notePayoutBox.getLimitCritical(d); 
						if (l != null)
						{
							l.setMin(pay_min);
							l.setMax(pay_max);
	                		break;
						}
					}
				}
	    	}
	    	
			logger.debug("Conf Set Coin payout critical level values");
		}
	    
	    // The cash box limits start from the constants and may then be overridden by the cash
	    // level keys below.
	    noteCashBox.setWarningLimit("EUR", IWNPVLConst.NOTE_CASH_WARNING_AMOUNT, IWNPVLConst.NOTE_CASH_WARNING_COUNT);
		noteCashBox.setCriticalLimit("EUR", IWNPVLConst.NOTE_CASH_CRITICAL_AMOUNT, IWNPVLConst.NOTE_CASH_CRITICAL_COUNT);
	    
		coinCashBox.setWarningLimit("EUR", IWNPVLConst.COIN_CASH_WARNING_AMOUNT, IWNPVLConst.COIN_CASH_WARNING_COUNT);
		coinCashBox.setCriticalLimit("EUR", IWNPVLConst.COIN_CASH_CRITICAL_AMOUNT, IWNPVLConst.COIN_CASH_CRITICAL_COUNT);
		

	    // Entries read "currency:maxCount:maxAmount", and all three parts are required. Each entry
	    // overwrites the same single limit, so the last entry wins: for example, "EUR:500:100000"
	    // sets a count of 500 and an amount of 100000.
	    payLevelList = deviceConfiguration.getValue("cashCoinWarningLevel"); 
	    if (payLevelList != null)
		{
	    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer maxcount = new Integer(second.nextToken());
	    		final Integer maxamount = new Integer(second.nextToken());
   
				final CashboxLimits l = coinCashBox.getLimitWarning(); 
				if (l != null)
				{
					l.setMaxCount(maxcount);
					l.setMaxAmount(maxamount);
				}
	    	}	
		}
	    
	    payLevelList = deviceConfiguration.getValue("cashCoinCriticalLevel"); 
	    if (payLevelList != null)
		{
	    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer maxcount = new Integer(second.nextToken());
	    		final Integer maxamount = new Integer(second.nextToken());	

				final CashboxLimits l = coinCashBox.getLimitCritical(); 
				if (l != null)
				{
					l.setMaxCount(maxcount);
					l.setMaxAmount(maxamount);
				}
	    	}		
		}

	    payLevelList = deviceConfiguration.getValue("cashNoteWarningLevel"); 
	    if (payLevelList != null)
		{
	    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer maxcount = new Integer(second.nextToken());
	    		final Integer maxamount = new Integer(second.nextToken());

				final CashboxLimits l = noteCashBox.getLimitWarning(); 
				if (l != null)
				{
					l.setMaxCount(maxcount);
					l.setMaxAmount(maxamount);
				}
	    	}	
		}


	    payLevelList = deviceConfiguration.getValue("cashNoteCriticalLevel"); 
	    if (payLevelList != null)
		{
	    	final StringTokenizer tokenizer = new StringTokenizer(payLevelList,",");
	    	while(tokenizer.hasMoreTokens()) 
	    	{
	    		final String act = tokenizer.nextToken();
	    		final StringTokenizer second = new StringTokenizer(act, ":");
	    		final String currency = new String(second.nextToken());
	    		final Integer maxcount = new Integer(second.nextToken());
	    		final Integer maxamount = new Integer(second.nextToken());

				final CashboxLimits l = noteCashBox.getLimitCritical(); 
				if (l != null)
				{
					l.setMaxCount(maxcount);
					l.setMaxAmount(maxamount);
				}
	    	}	
		}
	}

	private void sendConfig2Device() throws JposException
	{
		boolean onlyNote = false;
		
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			//Enable all channels to get events
			if (deviceInfo.isCoinDevice())
			{
				onlyNote = false;
			}
			else
			{
				onlyNote = true;
			}
			deviceI.resetInhibits(deviceInfo.getDeviceID(),onlyNote);
		}
		
		if (controllerInfo.hasNoteDevice())
		{	
			int[] color = new int[3];
			
			// Safebag models are locked at claim (boxLock with false).
			if (controllerInfo.getNoteDevice().isSafebagAvailable())
			{
				deviceI.boxLock(controllerInfo.getNoteDevice().getDeviceID(), false);
			}
			
  			// Parts are converted with Integer.valueOf, so a non-number throws
  			// NumberFormatException. Missing parts stay 0: for example, "255" gives red 255, green
  			// 0, blue 0.
  			if (conf_colorNote != null && conf_colorNote.size()>0)
  			{
  				Arrays.fill(color, 0);
  				for (int j= 0; j < conf_colorNote.size(); j++) 
  				{
  					color[j] = Integer.valueOf(conf_colorNote.get(j));
  				}
  				deviceI.setBezelColor(controllerInfo.getNoteDevice().getDeviceID(),color[0],color[1],color[2]);
  				logger.debug("SetBezelColor for Note with Red: " + color[0] + " Green: " + color[1] + " Blue: " + color[2]);
  			}
		}


		
		// Set cassette bezel color
		if (controllerInfo.hasCoinDevice())
		{
			int[] color = new int[3];
			if (conf_colorCoin != null && conf_colorCoin.size()>0)
  			{
  				Arrays.fill(color, 0);
  				for (int j= 0; j < conf_colorCoin.size(); j++) 
  				{
  					color[j] = Integer.valueOf(conf_colorCoin.get(j));
  				}
  				deviceI.setBezelColor(controllerInfo.getCoinDevice().getDeviceID(),color[0],color[1],color[2]);
  				logger.debug("SetBezelColor for Coin with Red: " + color[0] + " Green: " + color[1] + " Blue: " + color[2]);
  			}
		}
		
		//Limitcommands
		sendAllLevelLimits();
		
		return;
	}
			
			

	
	/**
	 * Send All Limits to the device
	 * @throws JposException
	 */
	private void sendAllLevelLimits() throws JposException
	{
			// Sends the limits for both payout boxes and both cash boxes. This needs both a note
			// and a coin device in the controller info.
			sendPayoutLimits(controllerInfo.getNoteDevice().getDeviceID(), notePayoutBox);

			sendPayoutLimits(controllerInfo.getCoinDevice().getDeviceID(), coinPayoutBox);

			sendCashboxLimits(controllerInfo.getNoteDevice().getDeviceID(), noteCashBox);

			sendCashboxLimits(controllerInfo.getCoinDevice().getDeviceID(), coinCashBox);

			return;
	}

	private void sendPayoutLimits(long deviceID, RecycleBoxImpl payoutbox) throws JposException
	{
		PayoutLimits limits;
		final List<PayoutLimits> payLimits = new ArrayList<>();
		
		// Sends one warning list and then one critical list, each with one entry per acceptable
		// denomination in the box's iteration order.
		for (final IDenomination d:payoutbox.getAcceptableDenominations())
		{
			limits = payoutbox.getLimitWarning(d);
			payLimits.add(limits);
		}
		deviceI.setPayoutLevelLimits(deviceID, "warning", payLimits);
		payLimits.clear();
		for (final IDenomination d:payoutbox.getAcceptableDenominations())
		{
			limits = payoutbox.getLimitCritical(d);
			payLimits.add(limits);
		}
		deviceI.setPayoutLevelLimits(deviceID, "critical", payLimits);

		return;		
	}
	
	
	private void sendCashboxLimits(long deviceID, CashBoxImpl cashbox) throws JposException
	{
		long maxCount = 0;
		
		final List<CashboxLimits> cashLimits = new ArrayList<>();
		
		// Each cash box limit is sent on its own, with its maximum count passed separately as well
		// as inside the list.
		CashboxLimits limits = cashbox.getLimitWarning();
		maxCount = limits.getMaxCount();
		cashLimits.add(limits);		
		deviceI.setCashboxLevelLimits(deviceID, "warning", maxCount , cashLimits);
		
		
		cashLimits.clear();
		limits = cashbox.getLimitCritical();
		maxCount = limits.getMaxCount();
		cashLimits.add(limits);		
		deviceI.setCashboxLevelLimits(deviceID, "critical", maxCount , cashLimits);
		
		
		return;
	}
	
	

	
	private void checkDeviceState(final DeviceInfo deviceInfo,final boolean flag) throws JposException
	{
		// Idle passes straight to the later checks. Initializing is polled once a second for up to
		// 25 s, and any other state throws at once. For example, a device that is Initializing for
		// 3 s and then goes Idle passes after about three polls.
		final Object syncWaitInit = new Object();
		final long STOP_INITIALIZING_TIMEOUT = 25000;
		final long stopTime = System.currentTimeMillis() + STOP_INITIALIZING_TIMEOUT;
		// Starts at the absolute stop time, which is positive, so the loop runs at least once.
		long remainingTimeout = stopTime;
		
		EDeviceState devState = deviceInfo.getDeviceStatus();
		
		if (!EDeviceState.Idle.equals(devState))
		{
			if ( !EDeviceState.Initializing.equals(devState) )
			{
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "device is busy: "+ devState + "-" + deviceInfo.category);
			}
			
			// the initializing state is waited for a certain time
			// if still the state has not changed, then leave the loop
			while (remainingTimeout > 0)
			{
				devState = deviceInfo.getDeviceStatus();
				remainingTimeout = stopTime - System.currentTimeMillis();
				if (devState == null)
				{
					continue;
				}
				else if (!EDeviceState.Initializing.equals(devState))
				{
					break;
				}
				else
				{
					synchronized (syncWaitInit)
					{
						try
						{
							syncWaitInit.wait(1000);
						}
						catch (final InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}
					}
					continue;					
				}
			}
			if (!EDeviceState.Idle.equals(devState))
			{
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "device is busy: " + devState + "-" + deviceInfo.category);
			}
		}

		
		// After the state check, the cashbox must be OK and the door closed. When flag is true,
		// the payout must also not be blocked; each failure throws JPOS_E_ILLEGAL naming the
		// device category.
		final ECashboxState cashState = deviceInfo.getCashboxStatus();
		if (!ECashboxState.OK.equals(cashState))
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Cashbox  state: " + cashState + "-" + deviceInfo.category);
		}
		
		if (deviceInfo.isDoorOpen())
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "door is open: " + deviceInfo.category);
		}

		if (flag && deviceInfo.isPayBlocked())
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "payout is blocked: " + deviceInfo.category);
		}
		return;
		
	}

	protected static boolean checkEnabled()
	{
		// Lets code outside the instance read the static enable flag.
		return isEnabled;
	}

	/**
	 * Waits until the device has left the initializing state and resynchronizes the payout counters.
	 * @param id
	 * @param waitInitTimeout
	 * @param actDenom if set, decreased counters are added to the dispense delta
	 * @throws JposException
	 */
	public static void waitInitializingFinished(long id, long waitInitTimeout, boolean actDenom) throws JposException
	{
		// Polls the device state until it is no longer Initializing or until the timeout, then
		// compares the stored payout counters with the device inventory once and returns. For
		// example, an old count of 10 against 7 on the device sets the counter to 7 and, when
		// actDenom is true, adds 3 to the dispense delta. An unknown ID or a timeout throws
		// JPOS_E_FAILURE.
		long stopTime = System.currentTimeMillis() + waitInitTimeout;
		long remainingTimeout = stopTime;
		long oldCounter = 0;
		Object syncCashBoxAccess = new Object();
		
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			if (deviceInfo.getDeviceID() == id)
			{
				while(remainingTimeout > 0)
				{
					EDeviceState evalue = deviceInfo.getDeviceStatus();
					remainingTimeout = stopTime - System.currentTimeMillis();
		            if (evalue == null)
		            {
		            	continue;
		            }
		            
		            if (evalue == EDeviceState.Initializing)
		            {
						synchronized (syncCashBoxAccess)
						{
							try
							{
								syncCashBoxAccess.wait(1000);
							}
							catch (final InterruptedException e)
							{
								Thread.currentThread().interrupt();
							}
						}
		            	continue;
		            }
		            
		            Map<IDenomination,Integer> mapCoins = new HashMap<>();
		            Map<IDenomination,Integer> mapBills = new HashMap<>();

		            // The snapshot is taken before the device inventory is read, so the
		            // differences below are measured against the counters held before the resync.
		            synchronized (syncCashBoxAccess)
		            {
			            if (coinPayoutBox.getTotalInventoryCounter() != null)			            			            
			            {
							for (Map.Entry<IDenomination, Integer> x : coinPayoutBox.getTotalInventoryCounter().entrySet())
							{
								IDenomination d = x.getKey();
								Integer count = x.getValue();
								// Every currency goes into the snapshot, keyed by denomination.
								if (d.getType() == IDenomination.Type.COIN)
								{
									mapCoins.put(d, count);
								}
							}
			            }
			            if (notePayoutBox.getTotalInventoryCounter() != null)			            			            
			            {
							for (Map.Entry<IDenomination, Integer> x : notePayoutBox.getTotalInventoryCounter().entrySet())
							{
								IDenomination d = x.getKey();
								Integer count = x.getValue();
								if (d.getType() == IDenomination.Type.BILL)
								{
									mapBills.put(d, count);
								}
							}
			            }
		            }
					final List<DeviceInventory> inventoryPayOut = deviceI.getInventory(id);
					for(final DeviceInventory inv : inventoryPayOut)
					{
						final long counter =  inv.getCounter();
						final long value =  inv.getValue();
						final String currency = inv.getCurrency();
						
						if (deviceInfo.isCoinDevice())
						{
							for (final IDenomination d : coinPayoutBox.getTotalDenominations())
							{
								if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
								{
									oldCounter = (long) mapCoins.get(d);
									// Only changed counters are rewritten, and only a decrease
									// counts as dispensed; an increase just updates the counter.
									if( oldCounter != counter)
									{
										coinPayoutBox.setCounter(d, (int) counter);
										if(actDenom == true && oldCounter > counter)
										{
									        int newCount = (int) (oldCounter-counter);
									        if(lastDispenseCounter.containsKey(d))
									        {
									            newCount += lastDispenseCounter.get(d);
									        }
									        lastDispenseCounter.put(d, newCount);
								        }
									}
									break;
								}
							}
						}
						else
						{
							for (final IDenomination d : notePayoutBox.getTotalDenominations())
							{
								if (d.getCurrencyCode().equals(currency) && d.getValue() == value)
								{
									oldCounter = (long) mapBills.get(d);
									if( oldCounter != counter)
									{
										notePayoutBox.setCounter(d, (int) counter);
										if(actDenom == true && oldCounter > counter)
										{
									        int newCount = (int) (oldCounter-counter);
									        if(lastDispenseCounter.containsKey(d))
									        {
									            newCount += lastDispenseCounter.get(d);
									        }
									        lastDispenseCounter.put(d, newCount);
								        }
									}
									break;
								}
							}
						}
					}		
					return;
				}
			}
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "device remains in initializing state(timeout)");
	}

	/**
	 * Waits until the device has left the jammed state.
	 * @param id
	 * @param waitInitTimeout
	 * @throws JposException
	 */
	public static void waitJammedFinished(final long id, final long waitInitTimeout) throws JposException
	{
		// Polls once a second while the device reports Jammed and returns as soon as it reports
		// any other state. A timeout or an unknown ID throws JPOS_E_FAILURE.
		long stopTime = System.currentTimeMillis() + waitInitTimeout;
		long remainingTimeout = stopTime;
		final Object syncCashBoxAccess = new Object();
		
		for (final DeviceInfo deviceInfo: controllerInfo.getDevices())
		{
			
			if (deviceInfo.getDeviceID() == id)
			{
				while(remainingTimeout > 0)
				{
					EDeviceState evalue = deviceInfo.getDeviceStatus();
					remainingTimeout = stopTime - System.currentTimeMillis();
		            if (evalue == null)
		            {
		            	continue;
		            }
		            
		            if (evalue == EDeviceState.Jammed)
		            {
						synchronized (syncCashBoxAccess)
						{
							try
							{
								syncCashBoxAccess.wait(1000);
							}
							catch (final InterruptedException e)
							{
								Thread.currentThread().interrupt();
							}
						}
		            	continue;
		            }
					return;
				}
			}
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "device remains in jammed state(timeout)");
	}

	public synchronized void setCashBoxCounter(String cashBoxName, String counter) throws JposException
	{
		// Only "0" is accepted: it clears the counters on the device first and then every local
		// counter of the named cash box. Any other value, or a box name other than the two cash
		// boxes, throws JPOS_E_ILLEGAL.
		if (!counter.equalsIgnoreCase("0"))
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "operation only with parameter '0'(clear all denomination) implemented");		
		}

		if ("CoinCashBox".equalsIgnoreCase(cashBoxName))
		{
			final long devid = controllerInfo.getCoinDevice().getDeviceID();
			deviceI.clearCashBoxCounter(devid);
			for ( final IDenomination d : coinCashBox.getAcceptableDenominations())
			{
				coinCashBox.setCounter( d, 0 );
			}
		}
		else if ("NoteCashBox".equalsIgnoreCase(cashBoxName))
		{
			final long devid = controllerInfo.getNoteDevice().getDeviceID();
			deviceI.clearCashBoxCounter(devid);
			for ( final IDenomination d : noteCashBox.getAcceptableDenominations())
			{
				noteCashBox.setCounter( d, 0 );
			}
		}
		else 
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "clear not available for box name: " + cashBoxName );
		}
		
		return;
	}

	public void setCashBoxThresholds(String cashBoxName, String thresholds) throws JposException
	{
		String pay_cur = "EUR";

		if (thresholds == null)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no thresholds founded");
		}
		// Payout box entries read
		// "currency:denomination:criticalMin:warningMin:warningMax:criticalMax". Parts carry over
		// between entries, and values of 0 or less become 0. For example, "EUR:200:5:10:90:120"
		// sets warning 10..90 and critical 5..120 for 200. The changed limits are sent to the
		// device at once.
		if ("CoinPayoutBox".equalsIgnoreCase(cashBoxName))
		{
			Integer pay_denom = 0;
			Integer pay_cmin = 0;
			Integer pay_cmax = 0;
			Integer pay_wmin = 0;
			Integer pay_wmax = 0;
			final StringTokenizer tokenizer = new StringTokenizer(thresholds, ",");
			while (tokenizer.hasMoreTokens())
			{
				final String act = tokenizer.nextToken();
				final StringTokenizer second = new StringTokenizer(act, ":");
				if (second.hasMoreTokens())
				{
					pay_cur = new String(second.nextToken());
				}
				if (second.hasMoreTokens())
				{
					pay_denom = new Integer(second.nextToken());
				}
				if (second.hasMoreTokens())
				{
					pay_cmin = new Integer(second.nextToken());
				}
				if (pay_cmin <= 0)
					pay_cmin = 0;

				if (second.hasMoreTokens())
				{
					pay_wmin = new Integer(second.nextToken());
				}
				if (pay_wmin <= 0)
					pay_wmin = 0;
				
				if (second.hasMoreTokens())
				{
					pay_wmax = new Integer(second.nextToken());
				}
				if (pay_wmax <= 0)
					pay_wmax = 0;
				
				if(second.hasMoreTokens())
				{
					pay_cmax = new Integer(second.nextToken());
				}
				if(pay_cmax <=0)
					pay_cmax = 0;
				
				for (final IDenomination d : coinPayoutBox.getAcceptableDenominations())
				{
					if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
					{
						PayoutLimits l = coinPayoutBox.getLimitWarning(d);
						if (l != null)
						{
							l.setMin(pay_wmin);
							l.setMax(pay_wmax);
						}
						l = coinPayoutBox.getLimitCritical(d);
						if (l != null)
						{
							l.setMin(pay_cmin);
							l.setMax(pay_cmax);
							break;
						}
					}
				}
			}
			logger.debug("Set LevelLimits for coinPayoutBox");
			sendPayoutLimits(controllerInfo.getCoinDevice().getDeviceID(), coinPayoutBox);					
		}
		else if ("NotePayoutBox".equalsIgnoreCase(cashBoxName))
		{
			Integer pay_denom = 0;
			Integer pay_cmin = 0;
			Integer pay_cmax = 0;
			Integer pay_wmin = 0;
			Integer pay_wmax = 0;
			final StringTokenizer tokenizer = new StringTokenizer(thresholds, ",");
			while (tokenizer.hasMoreTokens())
			{
				final String act = tokenizer.nextToken();
				final StringTokenizer second = new StringTokenizer(act, ":");
				if (second.hasMoreTokens())
				{
					pay_cur = new String(second.nextToken());
				}
				if (second.hasMoreTokens())
				{
					pay_denom = new Integer(second.nextToken());
				}
				if (second.hasMoreTokens())
				{
					pay_cmin = new Integer(second.nextToken());
				}
				if (pay_cmin <= 0)
					pay_cmin = 0;

				if (second.hasMoreTokens())
				{
					pay_wmin = new Integer(second.nextToken());
				}
				if (pay_wmin <= 0)
					pay_wmin = 0;
				
				if (second.hasMoreTokens())
				{
					pay_wmax = new Integer(second.nextToken());
				}
				if (pay_wmax <= 0)
					pay_wmax = 0;
				
				if(second.hasMoreTokens())
				{
					pay_cmax = new Integer(second.nextToken());	
				}
				if(pay_cmax <=0)
					pay_cmax = 0;
				
				for (final IDenomination d : notePayoutBox.getAcceptableDenominations())
				{
					if (d.getCurrencyCode().equals(pay_cur) && d.getValue() == pay_denom)
					{
						PayoutLimits l = notePayoutBox.getLimitWarning(d);
						if (l != null)
						{
							l.setMin(pay_wmin);
							l.setMax(pay_wmax);
						}
						l = notePayoutBox.getLimitCritical(d);
						if (l != null)
						{
							l.setMin(pay_cmin);
							l.setMax(pay_cmax);
							break;
						}
					}
				}
			}
			logger.debug("Set LevelLimits for notePayoutBox");
			sendPayoutLimits(controllerInfo.getNoteDevice().getDeviceID(), notePayoutBox);					
		}
		else if ("CoinCashBox".equalsIgnoreCase(cashBoxName))
		{
			// Cash box thresholds are a single entry
			// "currency:warningCount:criticalCount:warningAmount:criticalAmount", and all five
			// parts are required. For example, "EUR:400:500:80000:100000" sets a warning at 400
			// items or 80000 and a critical at 500 items or 100000; the limits are then sent to
			// the device.
			final StringTokenizer second = new StringTokenizer(thresholds, ":");

			String cur = new String(second.nextToken());
			
			Integer maxwcount = new Integer(second.nextToken());
			Integer maxccount = new Integer(second.nextToken());
				
			Integer maxwamount = new Integer(second.nextToken());
			Integer maxcamount = new Integer(second.nextToken());

			CashboxLimits l = coinCashBox.getLimitWarning();
			if (l != null)
			{
				l.setMaxCount(maxwcount);
				l.setMaxAmount(maxwamount);
			}

			l = coinCashBox.getLimitCritical();
			if (l != null)
			{
				l.setMaxCount(maxccount);
				l.setMaxAmount(maxcamount);
			}

			logger.debug("Set LevelLimits for coinCashBox");
			sendCashboxLimits(controllerInfo.getCoinDevice().getDeviceID(), coinCashBox);
		}
		else if ("NoteCashBox".equalsIgnoreCase(cashBoxName))
		{
			final StringTokenizer second = new StringTokenizer(thresholds, ":");
			
			String cur = new String(second.nextToken());
			
			Integer maxwcount = new Integer(second.nextToken());
			Integer maxccount = new Integer(second.nextToken());
				
			Integer maxwamount = new Integer(second.nextToken());
			Integer maxcamount = new Integer(second.nextToken());

			CashboxLimits l = noteCashBox.getLimitWarning();
			if (l != null)
			{
				l.setMaxCount(maxwcount);
				l.setMaxAmount(maxwamount);
			}

			l = noteCashBox.getLimitCritical();
			if (l != null)
			{
				l.setMaxCount(maxccount);
				l.setMaxAmount(maxcamount);
			}

			logger.debug("Set LevelLimits for noteCashBox");
			sendCashboxLimits(controllerInfo.getNoteDevice().getDeviceID(), noteCashBox);
		}
		else
		{
			// Any other box name is refused without changing or sending a limit.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "cashBoxName unknown: " + cashBoxName);
		}
	}


	
	
}
