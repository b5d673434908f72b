package com.wn.retail.jpos113.javavend;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.ADSBase0113dCashChanger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Generic DefaultService and BaseService class for JavaVendService.
 */
@SuppressWarnings("deprecation")
public abstract class AJavaVendBaseService extends ADSBase0113dCashChanger implements JposConst {

	public static final String SVN_REVISION = "$Revision: 13089 $";

	public static final String SVN_DATE = "$LastChangedDate:: 2013-10-14 11:13:52#$";

	static boolean debug;

	static boolean queueDebug;

	static {
		boolean tdbg;
		boolean tqueueDebug;
		tdbg = false;
		tqueueDebug = false;
		try {
			// Reading a system property can be blocked by a SecurityManager. Both debug flags then
			// stay false.
			tdbg = Boolean.getBoolean("WNJavaPOS.debug.ds");
			tqueueDebug = Boolean.getBoolean("WNJavaPOS.debug.ds.queue");
		}
		catch (java.lang.SecurityException se) {
			System.out.println("cannot get system property 'WNJavaPOS.debug.ds', running in browser ?");
		}
		debug = tdbg;
		queueDebug = tqueueDebug;
	};

	protected static int eventThreadFinalizationDelay = 0;
	static {
		try {
			// A missing or non-numeric property leaves the delay at 0.
			eventThreadFinalizationDelay = Integer.parseInt(System.getProperty("WNTest.eventThreadFinalizationDelay"));
		}
		catch (Exception e) {
		}
	}

	/** reference to WN-Logger-Class */
	public final WNLogger logger;

	protected AJavaVendBaseService(String traceProfile) {
		this(traceProfile, false);
	}

	protected AJavaVendBaseService(String loggername, boolean withEventQueue) {
		this.logger = WNLibLoggerFactory.getLogger(loggername);
		this.traceModule = loggername;
		if (logger.isTraceEnabled()) {
			logger.trace("<ctor> called");

			try {
				// Only called to log the description at trace level; errors are ignored.
				getDeviceServiceDescription();
			}
			catch (JposException jposException) {
			}

		}
		this.withEventQueue = withEventQueue;

	}

	protected AJavaVendBaseService(String loggername, boolean withEventQueue, boolean withAsyncThread) {
		this.logger = WNLibLoggerFactory.getLogger(loggername);
		if (logger.isTraceEnabled()) {
			logger.trace("<ctor> called");

			try {
				getDeviceServiceDescription();
			}
			catch (JposException jposException) {
			}

		}
		// This constructor does not set traceModule, so it keeps "not set".
		this.withEventQueue = withEventQueue;
		this.withAsyncThread = withAsyncThread;
	}

	// -----------------------------------------------------------------------------------------
	// Section: Specific Methods
	// for JposBase-Interface
	// -----------------------------------------------------------------------------------------
	/**
	 * Check the state of the Service
	 * 
	 * @param level
	 *            level how extended checkHealth works
	 * @throws JposException
	 *             DeviceNotClaimed, Disabled
	 */
	public void checkHealth(int level) throws JposException {
		logger.debug("checkHealth(level = %d)", level);

		// device claimed ?
		if (claimed == false) {
			traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));
		}

		if (deviceEnabled == false) {
			// device accessible (enabled) ?
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not enabled"));
		}

		// do the real work
		checkHealthInternal(level);

		logger.debug("checkHealth(level = %d) return with checkHealthText=%s", new Object[] { level, checkHealthText });
	}

	abstract void checkHealthInternal(int level) throws JposException;

	/**
	 * Claim the Device for exclusive access. Service should initialize Device
	 * for communication.
	 * <p>
	 * JposConst.JPOS_E_ILLEGAL and JposConst.JPOS_E_DISABLED is already
	 * controlled.
	 * </p>
	 * 
	 * @param timeout
	 *            timeout for claim
	 * @throws JposException
	 *             Ilegal or Timeout
	 */
	public void claim(int timeout) throws JposException {
		logger.debug("claim(timeout = %d)", timeout);

		if (opened == false) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not opened"));
		}

		// The only accepted values are -1, meaning wait forever, and zero or more. The claim is
		// tried at least once, so with 0 it fails with a timeout only if that one try fails.
		if (timeout < 0 && (timeout != -1)) {
			traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "illegal parameter"));
		}

		// --------------------------
		// do the normal OPos-Stuff
		// --------------------------
		JposException last_jape = null;
		IOException last_ioe = null;

		if (claimed == false) {
			// already claimed ?
			long startclaiming = System.currentTimeMillis();
			// a timeout of -1 waits forever
			do {
				// try to claim

				try {
					// When no device object is set, the loop breaks without setting claimed, and
					// the check below reports a timeout.
					if (dcal != null) {
						dcal.claim();
						try {
							// Gives the device a short settling pause after a claim succeeds,
							// before the service counts it as claimed.
							Thread.sleep(50);
						}
						catch (InterruptedException ignored) {
						}

						claimed = true;
					}
					break;
				}
				catch (JposException jape) {
					// wait some time
					last_jape = jape;
					try {
						Thread.sleep(100);
					}
					catch (Exception ein) {
					}
				}
			} while (timeout == -1 || System.currentTimeMillis() - startclaiming < (long) timeout);
		}

		if (!claimed) {
			traceAndThrowJposException(new JposException(JPOS_E_TIMEOUT, "Service could not be claimed within timeout"
					+ "time: " + last_jape + ", " + last_ioe));
		}

		// after claiming, all waiting events are cleared
		clearAllEvents();

		logger.debug("claim() returns");
	}

	/**
	 * Always returns false, whether claimed or not.
	 */
	protected boolean checkClaimedByOther() {
		if (claimed == true) {
			return false;
		}
		return false;
	}

	/**
	 * Send directIO. This function have no knowledge about the function of the
	 * DirectIO command. These is responsibility of the derived services.
	 * 
	 * @throws JposException
	 *             IllegalArgument or IO-Error
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {
		logger.debug("directIO(command = %d, ...)", command);

		if (opened == false) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not opened"));
		}

		// Derived class act as master for the command with the
		// given number
		directIOInternal(command, data, object);
		// Only logs. A missing event queue also counts as full here, so services built without an
		// event queue log this warning on every call.
		if (eventQueueIsFull() == true) {
			logger.warn("warning: eventqueue full");
		}

		logger.debug("directIO(command = %d, ...) returns", command);
	}

	abstract void directIOInternal(int command, int[] data, Object object) throws JposException;

	/**
	 * Open the Service. This services have to do the followign things <br/>
	 * - initialize eventqueue, if used <br/>
	 * - initialize threads, if used <br/>
	 * - and get the base data for the class <br/>
	 * 
	 * @param logicalName
	 *            LogicalName given from JCM
	 * @param cb
	 *            callback for events
	 * @throws JposException
	 *             JPOS_E_ILLEGAL if the service configuration can't be created
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		logicalname = logicalName;
		callbacks = cb;
		logger.debug("open(logicalName = \"%s\", ...)", logicalName);

		// Calling open again while already opened returns quietly without reconfiguring anything;
		// it still overwrites the logical name and the callbacks.
		if (state != JPOS_S_CLOSED) // device allready opened ?
		{
			return;
		}

		// create new Service Configuration
		try {
			serviceConfiguration = new OSServiceConfiguration(logicalname);
		}
		catch (Exception e) {
			logger.error("can't create object: OSServiceConfiguration");
			JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, "can't create object");
			traceAndThrowJposException(je);
		}

		logger.debug("open(%s, ..) called with following configuration %s", new Object[] { logicalName,
				serviceConfiguration.getJposEntry().toString() });

		// should the service use an event queue ?
		startEventThread(physicalDeviceDescription + "-EventThread", 50);

		// optional: start a service thread for asynchronous outputs
		startAsyncThread();

		// do the work depending on the Service
		try {
			openInternal();
		}
		catch (Exception e) {
			stopEventThread();
			stopAsyncThread();
			throw e;
		}

		// Opened and JPOS_S_IDLE are set only after openInternal succeeds. If anything before this
		// throws, the service stays closed and the threads started above are stopped again.
		opened = true;
		state = JPOS_S_IDLE;
		logger.debug("open() returns");
	}

	abstract void openInternal() throws JposException;

	/**
	 * Close Service. Service should close connection to device, and unset all
	 * claims on this deice.
	 * 
	 * @throws JposException
	 */
	public void close() throws JposException {
		logger.debug("close()");

		if (opened == false) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device already closed"));
		}

		// device still enabled ?
		if (deviceEnabled == true) {
			setDeviceEnabled(false);
		}

		// still claimed ?
		if (claimed == true) {
			release();
		}

		// all waiting events are dropped !
		clearAllEvents();

		// stop eventqueue
		stopEventThread();

		// stop threads
		stopAsyncThread();

		// do the real work of a closing
		closeInternal();

		// The device object is closed after closeInternal, so subclasses can still use it there.
		if (dcal != null) {
			dcal.close();
			dcal = null;
		}

		state = JPOS_S_CLOSED;
		opened = false;
		// Resets the subclass fields so the service can be opened again from a clean start.
		initializeMembers();
	}

	abstract void initializeMembers();

	abstract void closeInternal() throws JposException;

	/**
	 * Release the service from exclusive access. This function must release the
	 * claimed device of the current POS.
	 * 
	 * @throws JposException
	 */
	public void release() throws JposException {
		logger.debug("release()");

		if (opened == false) {
			traceAndThrowJposException(new JposException(JPOS_E_DISABLED, "device not opened"));
		}
		// device claimed = online and exclusive access
		if (claimed == false) {
			traceAndThrowJposException(new JposException(JPOS_E_NOTCLAIMED, "device not claimed"));
		}

		// --------------------------
		// do the normal OPos-Stuff
		// --------------------------
		try {
			// release must disable device
			setDeviceEnabled(false);

			if (dcal != null) {
				// The device is disabled only if it is still enabled, before it is released.
				if (dcal.isEnabled()) {
					dcal.disable();
				}
				dcal.release();
			}
			claimed = false;
		}
		catch (Exception e) {
			traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Error during release : " + e));
		}
		logger.debug("release() returns");
	}

	/**
	 * @return description of the installed Service
	 * @throws JposException
	 */
	public String getDeviceServiceDescription() throws JposException {
		return returnGetStringProperties("getDeviceServiceDescription()", deviceServiceDescription);
	}

	/**
	 * @return the number of the installed Service
	 * @throws JposException
	 */
	public int getDeviceServiceVersion() throws JposException {
		return returnGetIntProperties("getDeviceServiceVersion()", deviceServiceVersion);
	}

	/**
	 * Return the result of the last CheckHealh (as String)
	 */
	public String getCheckHealthText() throws JposException {
		return returnGetStringProperties("getCheckHealthText()", checkHealthText);
	}

	/**
	 * Return Value, if the Service currently has the Claim
	 */
	public boolean getClaimed() throws JposException {
		return returnGetBooleanProperties("getClaimed()", claimed);
	}

	/**
	 * Return Value, if the Service is enabled
	 */
	public boolean getDeviceEnabled() throws JposException {
		return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
	}

	/**
	 * Return Value, if the Service freezing its messages
	 */
	public boolean getFreezeEvents() throws JposException {
		return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
	}

	/**
	 * Return value, if the Service is currently initialized with open
	 */
	public int getState() throws JposException {
		return returnGetIntProperties("getState()", state);
	}

	/**
	 * Return Value, Description of the Physical Device the Service belongs to
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		return returnGetStringProperties("getPhysicalDeviceDescription()", physicalDeviceDescription);
	}

	/**
	 * Return Value, Name of the Physical Device the Service belongs to
	 */
	public String getPhysicalDeviceName() throws JposException {
		return returnGetStringProperties("getPhysicalDeviceName()", physicalDeviceName);
	}

	/**
	 * Return the value, if the Service can do normal PowerReporting
	 */
	public int getCapPowerReporting() throws JposException {
		return returnGetIntProperties("getCapPowerReporting()", capPowerReporting);
	}

	/**
	 * Return, if the Service informs about Power State changes. Power notify can be one of
	 * <ul>
	 * <li><b>JPOS_PN_DISABLED (0) </b> PowerNotification is disabled</li>
	 * <li><b>JPOS_PN_ENABLED (1) </b> PowerNotification is enabled</li>
	 * </ul>
	 */
	public int getPowerNotify() throws JposException {
		return returnGetIntProperties("getPowerNotify()", powerNotify);
	}

	/**
	 * Return the current state from the power
	 */
	public int getPowerState() throws JposException {
		return returnGetIntProperties("getPowerState()", powerState);
	}

	/**
	 * Return the Count of waiting messages in the message queue
	 */
	public int getDataCount() throws JposException {
		return returnGetIntProperties("getDataCount()", dataCount);
	}

	/**
	 * Return the value, if the data event is enabled
	 */
	public boolean getDataEventEnabled() throws JposException {
		return returnGetBooleanProperties("getDataEventEnabled()", dataEventEnabled);
	}

	/**
	 * Return the value, if the Autodisable is enabled
	 */
	public boolean getAutoDisable() throws JposException {
		return returnGetBooleanProperties("getAutoDisable()", autoDisable);
	}

	/**
	 * Return current OutputID. This ID is used to differ outputs from different services
	 * (or threads) from each other
	 */
	public int getOutputID() throws JposException {
		return returnGetIntProperties("getOutputID()", outputID);
	}

	// -----------------------------------------------------------------------------------------
	// Section: Helper Routines for JposBase-Interface
	// -----------------------------------------------------------------------------------------

	/**
	 * Internal Routine for reading integer properties. The Name of the parameters is for informational and
	 * debugging purposes.
	 * 
	 * @param Name
	 *            Optional Name to use for the value
	 * @param value
	 *            Given value to use
	 * @return value
	 * @throws JposException
	 *             Possible Errors that will be generated here
	 */
	protected int returnGetIntProperties(String Name, int value) throws JposException {
		logger.debug("returns %d", value);
		return value;
	}

	/**
	 * Internal Routine for reading boolean properties. The Name of the parameters is for informational and
	 * debugging purposes.
	 * 
	 * @param Name
	 *            Optional Name to use for the value
	 * @param value
	 *            Given value to use
	 * @return value
	 * @throws JposException
	 *             Possible Errors that will be generated here
	 */
	protected boolean returnGetBooleanProperties(String Name, boolean value) throws JposException {
		logger.debug("returns %b", value);
		return value;
	}

	/**
	 * Internal Routine for reading string properties. The Name of the parameters is for informational and
	 * debugging purposes.
	 * 
	 * @param Name
	 *            Optional Name to use for the value
	 * @param value
	 *            Given value to use
	 * @return value
	 * @throws JposException
	 *             Possible Errors that will be generated here
	 */
	protected String returnGetStringProperties(String Name, String value) throws JposException {
		logger.debug("returns \"%s\"", value);
		return value;
	}

	/**
	 * Internal Routine for reading BufferParams. Name, value and perhaps Buffer is for information and debugging
	 * purposes.
	 * 
	 * @param Name
	 *            Optional Name to use for the value
	 * @param value
	 *            Given value to use
	 * @param len
	 *            number of bytes to copy from value
	 * @return buffer prepared buffer for putting value to it.
	 * @throws JposException
	 * 
	 */
	protected byte[] returnGetByteArrayProperties(String Name, byte value[], int len) throws JposException {
		logger.debug(Name);
		byte b[] = new byte[len];
		if (len > 0) {
			// Takes the first len bytes of value; a len larger than value.length throws
			// ArrayIndexOutOfBoundsException. With len 0 the result is an empty array.
			System.arraycopy(value, 0, b, 0, len);
		}
		logger.debug("returns (bytearray:len=%d, \"%s\")", new Object[] { b.length, new String(b) });
		return b;
	}

	protected byte[] returnGetByteArrayProperties(String Name, byte value[], int len, int addOffset)
			throws JposException {
		logger.debug(Name);

		byte b[] = new byte[len];
		if (len > 0) {
			if (addOffset == 0) {
				System.arraycopy(value, 0, b, 0, len);
			}
			else {
				for (int i = 0; i < len; i++) {
					// Each byte is shifted by addOffset and wraps modulo 256; a byte of 0x30 with
					// offset 1 becomes 0x31.
					b[i] = (byte) (value[i] + addOffset);
				}
			}
		}
		logger.debug("returns (bytearray:len=%d, \"%s\")", new Object[] { b.length, new String(b) });
		return b;
	}

	// ---------------------------------------------------------------------------------------------------------
	// ERROR_ROUTINES:
	// ---------------------------------------------------------------------------------------------------------

	/**
	 * Throw an JPOS-Exception, that is transformed from an DCAL-Exception.
	 */
	protected void traceAndThrowExceptionFromDCAL(JposException je, String addText) throws JposException {
		// Keeps the error code and extended code of the device error and only adds text to the
		// message.
		traceAndThrowJposException(new JposException(je.getErrorCode(), je.getErrorCodeExtended(), "DCAL error:"
				+ addText + ":" + je.getMessage()));
	}

	/**
	 * Trace the JposException and throw it.
	 */
	protected void traceAndThrowJposException(JposException je) throws JposException {
		// The message is logged only when error logging is on, but the exception is always thrown.
		if (logger.isErrorEnabled()) {
			String errorText;

			switch (je.getErrorCode()) {
			case JposConst.JPOS_SUCCESS:
				errorText = "JPOS_SUCCESS";
				break;

			case JposConst.JPOS_E_CLOSED:
				errorText = "JPOS_E_CLOSED";
				break;

			case JposConst.JPOS_E_CLAIMED:
				errorText = "JPOS_E_CLAIMED";
				break;

			case JposConst.JPOS_E_NOTCLAIMED:
				errorText = "JPOS_E_NOTCLAIMED";
				break;

			case JposConst.JPOS_E_NOSERVICE:
				errorText = "JPOS_E_NOSERVICE";
				break;

			case JposConst.JPOS_E_DISABLED:
				errorText = "JPOS_E_DISABLED";
				break;

			case JposConst.JPOS_E_ILLEGAL:
				errorText = "JPOS_E_ILLEGAL";
				break;

			case JposConst.JPOS_E_NOHARDWARE:
				errorText = "JPOS_E_NOHARDWARE";
				break;

			case JposConst.JPOS_E_OFFLINE:
				errorText = "JPOS_E_OFFLINE";
				break;

			case JposConst.JPOS_E_NOEXIST:
				errorText = "JPOS_E_NOEXIST";
				break;

			case JposConst.JPOS_E_EXISTS:
				errorText = "JPOS_E_EXISTS";
				break;

			case JposConst.JPOS_E_FAILURE:
				errorText = "JPOS_E_FAILURE";
				break;

			case JposConst.JPOS_E_TIMEOUT:
				errorText = "JPOS_E_TIMEOUT";
				break;

			case JposConst.JPOS_E_BUSY:
				errorText = "JPOS_E_BUSY";
				break;

			case JposConst.JPOS_E_EXTENDED:
				errorText = "JPOS_E_EXTENDED";
				break;

			default:
				errorText = "unknown JPOS error";
				break;
			}
			logger.error("throws JposException(errorCode = %d = %s, errorCodeExtended = %d, Msg = %s)", new Object[] {
					je.getErrorCode(), errorText, je.getErrorCodeExtended(), je.getMessage() });
		}
		throw je;
	}

	// -------------------------------------------------------------------------------
	// AsyncWorker functionality
	// -------------------------------------------------------------------------------

	/** flag: should an async worker thread be used ? */
	private boolean withAsyncThread = true;

	/** thread class that represents the asynchronuous worker thread */
	public class AsyncWorker extends Thread {

		boolean running = true;

		volatile boolean is_clearOutput = false;

		private Vector jobs = new Vector(30);

		private long maxWaitTime = 120000; //ms

		AsyncWorker() {
			super("Async Worker Thread");
		}

		public synchronized void putJob(AsyncJob job) {
			jobs.addElement(job);
			// Each job takes the current output ID and the counter moves on by one, so IDs rise in
			// the order jobs are queued, starting at the value set when the service is opened.
			job.jobID = AJavaVendBaseService.this.outputID;
			AJavaVendBaseService.this.outputID++;
			notify();
			// JPOS_S_BUSY is reported to the job while the worker's lock is still held.
			job.statusChangeInternal(JPOS_S_BUSY);
		}

		private AsyncJob getJob() {
			synchronized (jobs) {
				if (jobs.isEmpty()) {
					return null;
				}
				AsyncJob job = (AsyncJob) jobs.firstElement();
				jobs.removeElementAt(0);
				return job;
			}
		}

		public int getNumberOfJobs() {
			return jobs.size();
		}

		/**
		 * This method does not wait for the worker's lock; it holds the job list's lock, as getJob
		 * does. The flag makes the worker stop its current batch after the job it is running now.
		 */
		public void clearAll() {
			synchronized (jobs) {
				if (jobs.size() > 0) {
					is_clearOutput = true;
					jobs.removeAllElements();
				}
			}
		}

		public synchronized void shutdown() {
			running = false;
			notifyAll();
		}

		/**
		 * The worker holds its own lock while running jobs, so a putJob or shutdown call blocks
		 * until the worker calls wait().
		 */
		public synchronized void run() {
			while (running) {

				while (running) {
					try {
						if (jobs.size() == 0) {
							// A single wait with no loop around it; if a wakeup comes with no
							// jobs, the batch loop does nothing and the outer loop checks again.
							wait();
						}
					}
					catch (java.lang.InterruptedException interrupted) {
					}

					if (!running) {
						break;
					}
					AsyncJob lastJob = null;
					while (jobs.size() > 0 && !is_clearOutput) {
						AsyncJob job;
						job = getJob();
						lastJob = job;
						if (job == null) {
							break;
						}
						try {
							job.execute();
							// A job that finishes produces an OutputCompleteEvent carrying its ID.
							// A failed job produces an output ErrorEvent with the clear response
							// instead.
							putEvent(new OutputCompleteEvent(job, job.jobID), null);
						}
						catch (JposException e) {
							putEvent(new ErrorEvent(job, e.getErrorCode(), e.getErrorCodeExtended(), JPOS_EL_OUTPUT,
									JPOS_ER_CLEAR), null);
						}
					}
					// JPOS_S_IDLE goes only to the last job taken in the batch. lastJob is null when
					// the batch was cleared or empty before a job was taken, and then gets none.
					if (lastJob != null) {
						lastJob.statusChangeInternal(JPOS_S_IDLE);
					}
					if (is_clearOutput) {
						is_clearOutput = false;
					}
				}
			}

		}
	}

	/** first Output-ID which is send, when service opens */
	protected int outputID = 0;

	/** flag: is the claim() called and succesfully run through ? */
	protected boolean claimed = false;

	/** string-id of the Service (if undefined, "not set"*/
	protected String deviceServiceDescription = "not set";

	/** number of the Service (version) */
	protected int deviceServiceVersion = 0;

	/** Description of the Device */
	protected String physicalDeviceDescription = "not set";

	/** Name of the Device */
	protected String physicalDeviceName = "not set";

	/** Current state of the Service */
	protected int state = JPOS_S_CLOSED;

	/** can the Service set its power in a low=power state when service is not used ? */
	protected int capPowerReporting = 0;

	/** on which state is the device ? */
	protected int powerState = JPOS_PS_UNKNOWN; // 2000

	/** Message on check health. */
	protected String checkHealthText = "";

	/** Count of waiting events in the Event-Queue */
	protected int dataCount = 0;

	/** value, if the data event is enabled (or by standard disabled) */
	protected boolean dataEventEnabled = false;

	/** if enabled, the value is cleared, if the data arrived from the port */
	protected boolean autoDisable = false;

	/** value, if device currently online or by workgroup-printers offline
	 * <p>
	 * Is independent from autodisable */
	protected boolean deviceEnabled = false;

	/** set power-notification. off by default */
	protected int powerNotify = 0;

	/**
	 * While true, the event thread is woken again only when the flag is cleared.
	 */
	protected boolean freezeEvents = false;

	/** reference to WNJava-DCAL*/
	protected IRetailDevice dcal = null;

	/** reference to the event-callbacks */
	protected EventCallbacks callbacks = null;

	/** logical name of the service */
	protected String logicalname = "not set";

	/** class for the reference to support info from jposentry.xml */
	protected OSServiceConfiguration serviceConfiguration = null;

	/** name of the module trace */
	protected String traceModule = "not set";

	/** only if opened, proceeding is allowed */
	protected boolean opened = false;

	/** should the service use a events queue ? */
	private boolean withEventQueue = false;

	/** reference to the AsyncWorker Thread */
	protected AsyncWorker asyncWorker = null;

	/** start asyncworker-Thread for outputs */
	protected void startAsyncThread() {
		if (!withAsyncThread) {
			return;
		}

		if (asyncWorker == null) {
			asyncWorker = new AsyncWorker();
			asyncWorker.start();
		}
	}

	/** stop asyncworker-Thread for outputs */
	protected void stopAsyncThread() {
		if (!withAsyncThread) {
			return;
		}

		if (asyncWorker != null) {
			asyncWorker.shutdown();

			asyncWorker = null;
		}
	}

	/**
	 * wrapper-class for the async thread
	 */
	abstract class AsyncJob {
		public int jobID;

		abstract void execute() throws JposException;

		abstract void statusChangeInternal(int status);
	}

	/**
	 * Set only while the event thread runs. Every queue helper in this class does nothing when it
	 * is null.
	 */
	private WNBaseServiceEventQueue Queue = null;

	/**
	 * overrideable event-thread-function. starts the serviceeventThread-thread by standard
	 * <p>
	 * This function can be overriden to generate the own class-specific event thread
	 */
	protected void startEventThread() {
		startEventThread(null);
	}

	/**
	 * starts the serviceeventThread-thread with maximum eventQueue size
	 * 
	 * @param name
	 *            name for the eventThread
	 * @param maxNum
	 *            initial queue size
	 */
	protected void startEventThread(String name, int maxNum) {
		if (!withEventQueue) {
			return;
		}

		// The queue is replaced without stopping any queue that is already running, so this must
		// only be called after stopEventThread, as open and close do.
		Queue = new WNBaseServiceEventQueue(this, maxNum);
		if (name != null) {
			Queue.setName(name);
		}
		Queue.threadShouldFinish = false;
		Queue.start();
		return;
	}

	/**
	 * starts the serviceeventThread-thread with limited eventQueue size = default-size
	 * 
	 * @param name
	 *            name for the eventThread
	 */
	protected void startEventThread(String name) {
		if (!withEventQueue) {
			return;
		}

		Queue = new WNBaseServiceEventQueue(this);
		if (name != null) {
			Queue.setName(name);
		}
		Queue.threadShouldFinish = false;
		Queue.start();
		return;
	}

	/**
	 * stops the serviceeventThread-thread
	 */
	protected void stopEventThread() {
		if (!withEventQueue) {
			return;
		}
		if (Queue != null) {
			// Setting the flag and then notifying wakes the thread so it can see the flag. join
			// then waits until it has actually stopped.
			Queue.threadShouldFinish = true;

			synchronized (Queue) {
				Queue.notify();
			}

			try {
				Queue.join();
			}
			catch (InterruptedException ie) {
			}

			Queue = null;
		}
	}

	/**
	 * Set the value, if the data event is enabled or not (or by standard disabled).
	 * <p>
	 * This routine is used by many services, if an event thread is used.
	 * 
	 * @param de
	 *            new value for the DataEvent-Enabled flag
	 * @throws JposException
	 *             illegal or claimed by other thread
	 */
	public void setDataEventEnabled(boolean de) throws JposException {
		logger.debug("setDataEventEnabled(%b)", de);
		// Enabling again when already enabled does not wake the event thread.
		if (dataEventEnabled == de) {
			return;
		}

		dataEventEnabled = de;

		if (de == true) {
			checkEvents();
		}

		logger.debug("setDataEventEnabled() returns");
	}

	/**
	 * Set, if the event freeze is enabled or not (or by standard disabled)
	 * 
	 * @param fe
	 *            new value for FreezeEvents flag
	 * @throws JposException
	 *             illegal and so on
	 */
	public void setFreezeEvents(boolean fe) throws JposException {
		logger.debug("setFreezeEvents (%b)", fe);
		freezeEvents = fe;

		// Unfreezing wakes the event thread so that events held back while frozen can be
		// delivered.
		if (fe == false) {
			checkEvents();
		}
		logger.debug("setFreezeEvents() returns");
	}

	/**
	 * wakeup the eventthread
	 */
	protected void checkEvents() {
		if (Queue == null) {
			return;
		}

		synchronized (Queue) {
			Queue.notify();
		}
	}

	/** clears all waiting output events */
	protected void clearOutputEvents() {
		if (Queue == null) {
			return;
		}
		// Event and extra-data entries are stored in parallel at the same index, and this lock
		// keeps both lists in step. On a removal i stays put, because the next entry moves into
		// slot i.
		synchronized (Queue.eventObjects) {
			int max = Queue.eventEvents.getSize();
			for (int i = 0; i < max;) {
				JposEvent e = (JposEvent) Queue.eventEvents.peekElement(i);
				boolean doRemove = false;
				if (e instanceof OutputCompleteEvent) {
					doRemove = true;
				}
				if (e instanceof ErrorEvent) {
					ErrorEvent ee = (ErrorEvent) e;
					if (ee.getErrorLocus() == JPOS_EL_OUTPUT) {
						doRemove = true;
					}
				}
				if (doRemove == true) {
					Queue.eventEvents.removeElement(e);
					Object o = Queue.eventObjects.peekElement(i);
					Queue.eventObjects.removeElement(o);
					max--;
				}
				else {
					i++;
				}
			}
		}
	}

	/** clears all waiting data events */
	protected void clearInputEvents() {
		if (Queue == null) {
			return;
		}
		synchronized (Queue.eventObjects) {
			int max = Queue.eventEvents.getSize();
			for (int i = 0; i < max;) {
				JposEvent e = (JposEvent) Queue.eventEvents.peekElement(i);
				boolean doRemove = false;
				if (e instanceof DataEvent) {
					doRemove = true;
				}
				if (e instanceof ErrorEvent) {
					ErrorEvent ee = (ErrorEvent) e;
					if (ee.getErrorLocus() == JPOS_EL_INPUT || ee.getErrorLocus() == JPOS_EL_INPUT_DATA) {
						doRemove = true;
					}
				}
				if (doRemove == true) {
					Queue.eventEvents.removeElement(e);
					Object o = Queue.eventObjects.peekElement(i);
					Queue.eventObjects.removeElement(o);
					max--;
				}
				else {
					i++;
				}
			}
		}
	}

	/** clears all waiting data events AND all output events */
	protected void clearAllEvents() {
		if (Queue == null) {
			return;
		}
		synchronized (Queue.eventObjects) {
			Queue.eventObjects.removeAllElements();
			Queue.eventEvents.removeAllElements();
		}
	}

	/**
	 * puts an event into the queue, if it is full, it is kept
	 * 
	 * @return true if element could be put in outout queue.
	 */
	protected boolean putEvent(JposEvent e, Object additionalData) {
		if (Queue == null) {
			return false;
		}

		boolean b = false;
		synchronized (Queue.eventObjects) {
			// Extra data is added even when adding the event fails, so on a full queue the two
			// lists can drift out of step.
			Queue.eventObjects.putElement(additionalData);
			b = Queue.eventEvents.putElement(e);
			if (queueDebug == true) {
				System.out.println("Input-Queue.putEvent:");
				for (int i = 0; i < Queue.eventObjects.getSize(); i++) {
					System.out.println("\t\t" + i + " " + Queue.eventObjects.peekElement(i));
				}
			}
		}

		// Wakes the event thread even when the event was not stored.
		checkEvents();
		return b;
	}

	/**
	 * do,the event can be put to queue or should not ?
	 */
	protected boolean eventQueueIsFull() {
		if (Queue == null) {
			return true;
		}

		boolean b = false;

		synchronized (Queue.eventObjects) {
			// Only the extra-data list is checked for being full.
			b = Queue.eventObjects.isFull();
		}

		return b;
	}

	/**
	 * Do stuff before firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 * 
	 * @return Sendout-Criteria. use this function as indirect disable for the data-event
	 */
	protected boolean preDataEvent(Object additionalData, DataEvent dataEvent) {
		return true;
	}

	/**
	 * Do stuff after firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 */
	protected void postDataEvent(Object additionalData, DataEvent dataEvent) {
	}

	/**
	 * Do stuff before firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 * 
	 * @return Sendout-Criteria. use this function as indirect disable for the error-event
	 */
	protected boolean preErrorEvent(Object additionalData, ErrorEvent errorEvent) {
		return true;
	}

	/**
	 * Do stuff after firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 */
	protected void postErrorEvent(Object additionalData, ErrorEvent errorEvent) {
	}

	/**
	 * Do stuff before firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 * 
	 * @return Sendout-Criteria. use this function as indirect disable for the output complete-event
	 */
	protected boolean preOutputCompleteEvent(Object additionalData, OutputCompleteEvent outputCompleteEvent) {
		return true;
	}

	/**
	 * Do stuff after firing the events.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 */
	protected void postOutputCompleteEvent(Object additionalData, OutputCompleteEvent outputCompleteEvent) {
	}

	/**
	 * Do stuff before firing the event.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 * 
	 * @return Sendout-Criteria. use this function as indirect disable for the statusupdate-event
	 */
	protected boolean preStatusUpdateEvent(Object additionalData, StatusUpdateEvent statusUpdateEvent) {
		return true;
	}

	/**
	 * Do stuff after firing the events.
	 * <p>
	 * f.i. send this message over a socketserver interface to listening Thin Client...
	 */
	protected void postStatusUpdateEvent(Object additionalData, StatusUpdateEvent statusUpdateEvent) {
	}

	/**
	 * transform the String 's' to a Bytebuffer
	 * <p>
	 * This command is intended for the test-functions. The following definition is used:
	 * <li>more-or-less: the String is from ASCII-Chars, controlcharacters or '\' must be escaped with a backslash
	 * <li>Hex-Characters always must be expressed with '\x'+two chars in any Case
	 */
	protected static byte[] transformToByteArray(String s) {
		byte[] b1 = new byte[s.length()];
		int idx = 0;
		byte bret[];

		for (int i = 0; i < s.length() && idx < b1.length; i++) {
			if (s.charAt(i) != '\\') {
				// first test: move this char to buffer
				b1[idx++] = (byte) s.charAt(i);
			}
			else {
				// the next chars specifies a backslash ?
				if (i + 3 < b1.length && s.charAt(i + 1) == 'x') {
					// Hex: "\x" given, transform
					int high = s.charAt(i + 2);
					int low = s.charAt(i + 3);
					// Moves past the 'x' and both digits; the loop's own i++ then steps to the
					// next character.
					i = i + 3;
					int val = 0;

					// transform the first char (high)
					if (high <= '9' && high >= '0') {
						val = high - '0';
					}
					else {
						if (high <= 'f' && high >= 'a') {
							val = (high + 10) - 'a';
						}
						else if (high <= 'F' && high >= 'A') {
							val = (high + 10) - 'A';
						}
					}
					// The high digit is shifted by one hex place; "\x4F" gives 4*16 + 15 = 79. A
					// character that is not a hex digit counts as 0.
					val *= 16;

					// transform the second char (lowvalue)
					if (low <= '9' && low >= '0') {
						val += low - '0';
					}
					else {
						if (low <= 'f' && low >= 'a') {
							val += (low + 10) - 'a';
						}
						else if (low <= 'F' && low >= 'A') {
							val += (low + 10) - 'A';
						}
					}
					// store the value
					b1[idx++] = (byte) val;
				}
				else if (i + 1 < s.length() && s.charAt(i + 1) == '\\') {
					// "\\" gives one backslash
					b1[idx++] = (byte) s.charAt(++i);
				}
			}
		}
		// now copy the calculated bytearray into right using System.arraycopy()
		bret = new byte[idx];
		System.arraycopy(b1, 0, bret, 0, idx);

		return bret;
	}

	/**
	 * transform the given string to a String which can be read.
	 * <p>
	 * This command is intended for the test-functions. The following definition is used:
	 * <li>more-or-less: the String is for ASCII-Chars, controlcharaters being escaped with '\''x01', f.i. STX being
	 * expressed as '\x02'
	 * <li>Characters are always expressed in lowercase
	 */
	protected static String transformFromByteArray(byte[] b) {
		if (b == null)
			return "<null>";
		return transformFromByteArray(b, 0, b.length);
	}

	/**
	 * transform the given string to a String which can be read.
	 * <p>
	 * This command is intended for the test-functions. The following definition is used:
	 * <li>more-or-less: the String is for ASCII-Chars, controlcharaters being escaped with '\''x01', f.i. STX being
	 * expressed as '\x02'
	 * <li>Characters are always expressed in lowercase
	 */
	protected static String transformFromByteArray(byte[] b, int offset, int len) {
		StringBuffer sb = new StringBuffer();

		if (b == null)
			return "<null>";

		for (int i = offset; i < offset + len; i++) {
			// Bytes are signed, so values 0x80 and above are negative and get escaped just like
			// control characters and the blank; 0xA0 becomes "\xa0".
			if ((b[i] > 0x20)) {
				// print "normal" characters unchanged
				sb.append((char) b[i]);
			}
			else {
				// scan all nonletters for other contents
				sb.append("\\x");
				// Masking with 0xff turns the sign-extended byte back into 0..255, so -1 prints as
				// "ff" and not "ffffffff".
				String s = Integer.toHexString(b[i] & 0xff);
				if (s.length() == 1)
					sb.append("0");
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * transform the given bytes to a readable String of two-digit lowercase hex values, each followed by a
	 * blank.
	 * <p>
	 * This command is intended for the test-functions.
	 */
	protected static String transformFromByteArray2(byte[] b, int offset, int len) {
		StringBuffer sb = new StringBuffer();

		if (b == null)
			return "<null>";

		for (int i = offset; i < offset + len; i++) {
			// Masking makes the value 0..255, so 0x0A prints as "0a ": two digits, then a blank.
			int val = b[i] & 0xff;
			String s = Integer.toHexString(val);
			if (s.length() == 1)
				sb.append("0");
			sb.append(s);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * checks, if theString matches a given Pattern. Returns 1 on a match, 0 on a mismatch and the negated
	 * pattern position of an unclosed '['.
	 * <p>
	 * Currently, the following pattern-matches are implemented: <br/>
	 * '.' &rightarrow; any character <br/>
	 * '*' &rightarrow; anything <br/>
	 * '[]' &rightarrow; any one character (f.i. [abc]<br/>
	 * '-' &rightarrow; within [], a series can be noted by this character (f.i. [abc0-9]<br/>
	 * '[^]' &rightarrow; any character not in sequence (f.i. [^abc]<br/>
	 */
	public static int compareStringPattern(byte[] pattern, byte[] theString, int theStringOffset, int theStringLen) {
		int si, pi, pch;

		for (si = 0, pi = 0; si < theStringLen; si++) {
			// Once the pattern is used up while text remains, the result is a mismatch; a pattern
			// "abc" against "abcd" returns 0.
			if (pi >= pattern.length) {
				return 0; // length of text is longer than pattern
			}

			pch = pattern[pi];

			// A '*' ends matching at once with 1, so anything after it in the pattern is never
			// looked at; "ab*x" matches "abzzz".
			if (pch == '*') {
				return 1; // wildcard: wins, next iteration not important
			}

			int ch = theString[theStringOffset + si];

			if (pch == '.') {
				pi++;
			}
			else if (pch == '[') {
				boolean doesFit = false;
				boolean shouldMatch = true;
				int pi_max = -1;

				for (int i = pi; i < pattern.length; i++) {
					if (pattern[i] == ']') {
						pi_max = i;
						break;
					}
				}

				// With no closing ']' the result is the negated position of the '['. That position
				// is 0 when the bracket starts the pattern, and then the result cannot be told
				// apart from a mismatch.
				if (pi_max < 0) {
					return -pi;
				}

				// try to match one character in the given pattern a number of chars in [ ]
				pch = pattern[pi + 1]; // compare ch with pch

				// if there is a caret, then filter "any characters contained"

				if (pch == '^') {
					shouldMatch = false;
					pi++;
				}
				// scan the legal characters in the filter expression (after the '[' or '^'):
				for (pi++; pi < pi_max; pi++) {
					pch = pattern[pi];

					// Reads one byte ahead, so the ']' at pi_max is the furthest byte read when
					// pch is the last member of the set.
					int pch_next = pattern[pi + 1];

					// A range "a-z" takes three pattern bytes, so pi moves past the dash to the
					// upper bound; "[0-9]" matches '5' because '0' <= '5' <= '9'.
					if (pch_next == '-') {
						pi += 2;
						pch_next = pattern[pi];

						if (ch >= pch && ch <= pch_next) {
							// compare with boundaries
							doesFit = true;
							break;
						}
					}
					else if (pch == ch) {
						// compare with single characters
						doesFit = true;
						break;
					}
				}

				// Matching always continues just after the ']', whether the loop above broke early
				// or not.
				pi = pi_max;

				// A plain set needs a hit and a negated set ("[^...]") needs a miss. Every other
				// combination is a mismatch.
				if (shouldMatch && doesFit) {
				}
				else if (!shouldMatch && !doesFit) {
				}
				else {
					return 0;
				}

				pi++;

				continue;
			}
			else {
				// compare with exact patterns: mismatch returns with no match
				if (pch != ch)
					return 0;
				pi++;
			}
		}

		// The text is used up, so the match holds only when the pattern is used up too. A pattern
		// left with a trailing '*' does not match here, because '*' is only seen inside the loop.
		if (pi >= pattern.length)
			return 1; // text exhausted, wins if pattern is exhauste

		return 0; // text exhausted, loser if pattern is not

	}

	/**
	 * Enables or disables the device. On a failed disable, all waiting events are cleared.
	 * 
	 * @param flag
	 *            new value for the DeviceEnabled flag
	 */
	public void setDeviceEnabled(boolean flag) throws JposException {
		logger.debug("setDeviceEnabled (%b)", flag);

		// Enabling or disabling before open is refused.
		if (state == JPOS_S_CLOSED) { // device definitely closed ???
			traceAndThrowJposException(new JposException(JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
		}

		if (deviceEnabled == flag) {
			return;
		}

		boolean oldStatus = deviceEnabled;

		try {
			// If the subclass throws, the old flag is restored. If the device then counts as
			// disabled, all waiting events are cleared before the error is passed on.
			setDeviceEnabledInternal(flag);
		}
		catch (JposException e) {
			deviceEnabled = oldStatus;
			if (deviceEnabled == false) {
				// when disabling, clear eventqueue
				clearAllEvents();
			}
			throw e;
		}
		deviceEnabled = flag;
		if (deviceEnabled == true) {
			// wake up events
			checkEvents();
		}
		logger.debug("setDeviceEnabled returns");
	}

	abstract void setDeviceEnabledInternal(boolean flag) throws JposException;

	public IRetailDevice getDcal() {
		return dcal;
	}
}
