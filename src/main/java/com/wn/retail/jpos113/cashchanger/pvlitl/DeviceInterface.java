/*
 * Talks to a cash device controller over one TCP socket. It sends JSON commands framed by STX and
 * ETX bytes and turns the replies into data objects for a JavaPOS cash changer. After connect, a
 * background InputThread splits incoming bytes into packets. Packets with an "Event" key go to an
 * EventHandler, whose listener here records payout, float, credit and device state events in
 * flags, lists and a per-device state map; packets with a "Command" key are queued for the waiting
 * caller. Most command methods build a JSON object, send it through transceive, which blocks until
 * the queued response with the same command name arrives, and pass a non-ok status to checkError,
 * which either raises a device-specific event or throws. The waitFor methods then poll the
 * listener's state about once a second until completion, error, lost connection or a
 * fifteen-minute limit.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl;

import com.wn.log.WNLogger;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * It represents the DeviceController and nothing more. Separation of concerns: This class handles strictly the <br>
 * 1. JSON communication over a TCP Socket with the DeviceController <br>
 * 2. offers interface methods to get information and to control the DeviceController
 */
public class DeviceInterface {

	/**
	 * Null before connect and again after a successful disconnect; isConnected and transceive both
	 * treat null as not connected.
	 */
	private Socket socket;
	/* TCP connection to device */
	private final WNLogger logger;
	/* a low level device interface is also valid for different JPOS devices, so inject a sub Logger for every JPOS device */
	private int connectTimeout = 2000;
	/**
	 * Command responses in arrival order; the InputThread appends and pollJSONPacket removes from
	 * the head, both while holding syncDataReceived.
	 */
	protected Vector<JSONObject> vDataReceived;
	/**
	 * Status value of the last response a command method read; getLastStatus returns it as text.
	 * getSystemStatus does not update it.
	 */
	protected Object json_status = null;
	/**
	 * Lock and wait/notify monitor pairing the InputThread with pollJSONPacket: the thread
	 * notifies after queuing a response, which ends a waiting poll early.
	 */
	private final Object syncDataReceived = new Object();
	private InputThread inputReceiver = null; /* listener Thread. handles the Socket data input and fills vDataReceived */
	/**
	 * Reset and set again by getDevices for each device in turn, so after a call it holds the
	 * value for the last device listed.
	 */
	private boolean hasSafebag = false;
	/**
	 * Created and started by connect; the InputThread hands every event packet to it, and
	 * addEventListener registers further listeners on it.
	 */
	private EventHandler eventProcessor = null;

	public static final String ERR_STRING = "error";
	public static final String NO_ANSWER = "no command response";
	public static final int NO_ANSWER_NO = 0;

	/**
	 * Milliseconds passed to DeviceAdapter.waitJammedFinished when waitForPayinPayout sees a
	 * Jammed state.
	 */
	private static final long WAIT_DEVICE_JAMMED = 6000L;

	/**
	 * Target of checkError when an error answer is to be reported as a device-specific event
	 * rather than thrown.
	 */
	private final WNCashChanger.BackReference wnCashChanger;


	/**
	 * Records the events that the waitFor loops poll; the callbacks that just return leave their
	 * events to any other registered listeners.
	 */
	private final class EventHandlerListener implements EventHandler.Listener {

		private volatile boolean isSystemReady = false;
		/**
		 * Set by a payout-start event; payoutAmount and payoutDenomination clear it before
		 * sending, and waitForDispense evaluates device states only after it turns true.
		 */
		private volatile boolean isPayoutStartet = false;
		/**
		 * Set by a payin-payout start event and cleared by transactionPayinPayout before sending;
		 * waitForPayinPayout needs it both to evaluate states and to send an abort on timeout.
		 */
		private volatile boolean isPayinPayoutStart = false;
		/**
		 * Set by change, abort and end events; waitForPayinPayout looks at device states only once
		 * this and the start flag are both set.
		 */
		private volatile boolean isPayinPayoutChange = false;
		/**
		 * Set by the end event; it is not kept per device, so once set waitForPayinPayout counts
		 * every ID it checks as ended.
		 */
		private volatile boolean isPayinPayoutEnd = false;
		/**
		 * The last reported state per device ID. The wait loops remove an entry once they have
		 * read it, so each reported state is evaluated only once. The map and the lists below are
		 * synchronized, because the event thread fills them while the wait loops read them.
		 */
		private Map<Long, EDeviceState> currentState = Collections.synchronizedMap(new HashMap<Long, EDeviceState>());
		/**
		 * Device IDs that reported payout end; payoutAmount clears it, payoutDenomination removes
		 * one ID and waitForDispense reads it. add does not check for duplicates, so an ID can
		 * appear more than once.
		 */
		private final List<Long> payoutEndReceivedList = Collections.synchronizedList(new ArrayList<Long>());
		/**
		 * Device IDs that reported float end, read by waitForFloating; each floatDevice call first
		 * removes one entry for its device.
		 */
		private final List<Long> floatEndReceivedList = Collections.synchronizedList(new ArrayList<Long>());
		/**
		 * Device IDs with a credit event whose value-stored event has not come yet;
		 * waitForPayinPayout keeps waiting while any of its IDs is in here.
		 */
		private final List<Long> creditReceivedList = Collections.synchronizedList(new ArrayList<Long>());

		@Override
		public void onSystemStatusChanged(final boolean sysState) {
			isSystemReady = sysState;
			if (!isSystemReady) {
				logger.warn("System not ready");
			}
		}

		@Override
		public void onPayoutStarts() {
			isPayoutStartet = true;
		}

		@Override
		public void onPayinPayoutStart(final int ri_value) {
			isPayinPayoutStart = true;
		}

		@Override
		public void onPayInOutAbort() {
			isPayinPayoutChange = true;
		}

		@Override
		public void onPayoutEnd(final long devid, final List<DeviceInventory> payoutResult) {
			// Only the device ID is kept; the payout result list is not stored.
			payoutEndReceivedList.add(devid);
		}

		@Override
		public void onPayInOutChange(final String pi_currency, final int pi_amount) {
			isPayinPayoutChange = true;
		}

		@Override
		public void onPayInOutEnd(final String pi_currency, final int pi_value, final int ri_value) {
			// The end also counts as a change, so the start-and-change check in waitForPayinPayout
			// passes even when no separate change event came.
			isPayinPayoutEnd = true;
			isPayinPayoutChange = true;
		}

		@Override
		public void onDeviceFloatEndOccurred(final long devid, final List<DeviceInventory> devInvList) {
			floatEndReceivedList.add(devid);
		}

		@Override
		public void onDeviceReset(final long devid) {
			return;
		}

		@Override
		public void onDeviceError(final long devId, final int errCode, final int extErrCode) {
			return;
		}

		@Override
		public void onDoorStateChanged(final long devId, final boolean isOpen) {
			return;
		}

		@Override
		public void onCashboxStatusChanged(final long devId, final ECashboxState state, final String diag_dest) {
			return;
		}

		@Override
		public void onPayoutPauseOccured(final long devId, final boolean completed) {
			return;
		}

		@Override
		public void onPayoutRoutingError(final long devId, final String currency, final int value, final int cnt) {
			return;
		}

		@Override
		public void onPayoutStatusOccurred(final long id, final String status, final String value) {
			return;
		}

		@Override
		public void onDeviceStatusChanged(final long devid, final EDeviceState devState) {
			// A later state for the same device replaces an unread one, so a wait loop sees only
			// the latest state reported since its last read.
			currentState.put(devid, devState);
		}

		@Override
		public void onPayoutBlocked(final long devId, final boolean isBlocked) {
			return;
		}

		@Override
		public void onCreditOccurred(final long id, final String c, final int v) {
			creditReceivedList.add(id);
		}

		@Override
		public void onValueStoredOccurred(final long id, final String c, final int v, final String dest) {
			// The long id is boxed, so List.remove(Object) runs and removes one matching entry,
			// not an element by index; two credits for one device need two value-stored events to
			// clear.
			if (creditReceivedList.contains(id)) creditReceivedList.remove(id);
		}

		@Override
		public void onPayInOutCredit(final String c, final int v) {
			return;
		}

		@Override
		public void onCashTransferred(final long devid, final String currency, final int value, final int quantity) {
			return;
		}

		@Override
		public void onRejectDenomination(final long devid, final int value) {
			return;
		}

		@Override
		public void onFWUpdateProgress(final long devid, final boolean error) {
			return;
		}

		@Override
		public void onCashBoxClear(final long devid) {
			return;
		}

	}

	// Eventhandler
	private EventHandlerListener eventProcessorListener = new EventHandlerListener();

	/**
	 * Creates a new DeviceInterface class instance.
	 *
	 * @param logger The logger to which the communication should write its protocol
	 * @param wnCashChanger
	 * @throws JposException
	 */
	public DeviceInterface (final WNLogger logger, final WNCashChanger.BackReference wnCashChanger) throws JposException {
		this.logger = logger;
		this.wnCashChanger = wnCashChanger;
		// No socket or threads exist yet; connect must run before any command, and
		// addEventListener needs the event processor that connect creates.
		vDataReceived = new Vector<JSONObject>();
	}

	/**
	 * Establishes the connection to the pvlitl device
	 *
	 * @param host the host of the pvlitl device as a string
	 * @param port the port of the pvlitl device as an integer
	 * @param connectTimeout the connect and command response timeout in milliseconds
	 * @return true if connection was established successfully
	 * @throws JposException with JPOS_E_TIMEOUT if the device could not be connected
	 **/
	public boolean connect (final String host, final int port, final int connectTimeout) throws JposException {
		logger.info("connect to device(%s) with port(%d) within = %d s", new Object[] { host, port, connectTimeout });
		// Stored before connecting because it also bounds each response wait in
		// getCommandResponse.
		this.connectTimeout = connectTimeout;
		socket = new Socket();
		try {
			// Any failure here, an unknown host or a refused connection as well as a real timeout,
			// is reported as JPOS_E_TIMEOUT.
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		} catch (final Exception e) {
			logger.error("no connection to device" + e.getMessage(), e);
			throw new JposException(JposConst.JPOS_E_TIMEOUT,
					"device connection timed out, or device not available");
		}
		// The event processor is started before the InputThread, since the thread hands event
		// packets to it as soon as they arrive.
		eventProcessor = new EventHandler("JsonEventProcessor", logger);
		eventProcessor.addListener(eventProcessorListener);
		eventProcessor.start();

		inputReceiver = new InputThread();
		inputReceiver.setName("InputThread");
		inputReceiver.finishThread = false;
		inputReceiver.start();

		// Every path that does not throw returns true.
		return (true);
	}

	/**
	 * Breaks the connection to the pvlitl device
	 *
	 * @throws JposException
	 */
	public void disconnect () throws JposException {
		logger.info("DeviceInterface disconnected ");
		// Nothing to do when never connected or already disconnected.
		if (socket == null) return;

		if (eventProcessor != null) {
			eventProcessor.stopProcessor();
		}
		try {
			// Closing the socket makes the InputThread's blocking read fail, which ends its loop,
			// so the join below can return.
			socket.close();
			// Once nulled, isConnected and transceive report the device as not connected.
			socket = null;
		} catch (final IOException e) {
			logger.error("DeviceInterface() disconnect failed!");
		}
		if (inputReceiver != null) {
			// Set so the InputThread loop ends and later read failures are not logged as errors.
			inputReceiver.finishThread = true;
			synchronized (inputReceiver) {
				inputReceiver.notify();
			}
			try {
				inputReceiver.join();
			} catch (final InterruptedException ie) {
				// The interrupt flag is restored so the caller can still see it; the join is then
				// abandoned.
				Thread.currentThread().interrupt();
				logger.warn("DeviceInterface() stopping Thread has been interrupted!");
			}
		}
	}

	/**
	 * Returns true if the device is connected.
	 *
	 * @return true if connected
	 */
	public boolean isConnected () {
		// Socket.isConnected stays true after a connection was once made, so this mainly reflects
		// whether disconnect has nulled the socket.
		return socket != null && socket.isConnected();
	}

	/**
	 * Returns the next queued response whose Command equals cmd. Each poll waits up to
	 * connectTimeout and the wait restarts after each discarded response, so the total can exceed
	 * it: with 2000 ms, a stale answer at 1500 ms is dropped and a second wait of up to 2000 ms
	 * begins. JPOS_E_FAILURE is thrown once a poll returns nothing.
	 */
	public JSONObject getCommandResponse (final String cmd) throws JposException {
		JSONObject response = pollJSONPacket(connectTimeout);
		// Responses are taken in arrival order. A response whose "Command" differs from cmd, such
		// as the late answer to an earlier command that timed out, is consumed and discarded here.
		while ((response != null) && (!cmd.equals(response.get("Command"))))
			response = pollJSONPacket(connectTimeout);
		if (response == null) {
			logger.error("command error: errorDescription: " + "no command response");
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Command without answer: " + cmd);
		}
		return (response);
	}

	/**
	 * Polls a JSON packet from the input queue. The method waits up to timer milliseconds if no packet is
	 * available yet.
	 *
	 * @param timer the timeout time in milliseconds
	 * @return a packet if there is any, otherwise null
	 */
	private JSONObject pollJSONPacket (final int timer) {
		JSONObject json_obj = null;
		synchronized (syncDataReceived) {
			// Waits at most once: a notify from the InputThread ends the wait early, and after a
			// timeout or interrupt the queue is checked one more time and null is returned if it
			// is still empty.
			if (vDataReceived.size() <= 0) { // no data, wait for some
				try {
					syncDataReceived.wait(timer);
				} catch (final InterruptedException e) {
					// Interrupt flag restored; the method falls through and returns whatever the
					// queue holds.
					Thread.currentThread().interrupt();
				}
			}
			if (vDataReceived.size() > 0) { // data available
				// Takes the head of the queue, so responses are consumed oldest first.
				json_obj = vDataReceived.elementAt(0);
				logger.debug("next JSON available");
				vDataReceived.removeElementAt(0);
			}
		}
		return (json_obj);
	}

	/**
	 * Sends one framed command and returns its matching response. It never returns null, since
	 * getCommandResponse throws instead, so the null checks in the command methods are not reached
	 * on a missing answer.
	 */
	protected JSONObject transceive (final JSONObject cmd) throws JposException {

		// A command without a Command key is rejected too, as its response could not be matched;
		// the message names only the connection.
		if ((socket == null) || (!socket.isConnected()) || (cmd.get("Command") == null))
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device not connected");

		OutputStream out = null;
		try {
			out = socket.getOutputStream();
			final String json_cmd = cmd.toJSONString();
			// commands carrying a password are logged without their content
			logger.debug(" SENT: " + (cmd.get("Password") != null ? "Command " + cmd.get("Command") : json_cmd));
			// Frame on the wire: one STX byte 0x02, the JSON text, one ETX byte 0x03; the
			// InputThread splits incoming data by the same bytes.
			out.write(0x02); // STX
			out.write(json_cmd.getBytes());
			out.write(0x03); // ETX
			out.flush();
			// Blocks the calling thread until the matching response arrives or a poll times out.
			return (getCommandResponse((String) cmd.get("Command")));
		} catch (final IOException e) {
			e.printStackTrace();
			// Write failures become JPOS_E_FAILURE with the IOException as cause.
			throw new JposException(JposConst.JPOS_E_FAILURE, "Command could not be sent: " + cmd.get("Command"), e);
		}
	}

	/**
	 * Listener for incoming TCP data from the DeviceController. It fills the input buffer byte by byte, cares about
	 * the STX and ETX control signs and passes json Events and json Response data to their corresponding containers.
	 * The thread is stopped via the <code>finishThread</code> flag or when the connection is closed.
	 */
	public class InputThread
			extends Thread {
		/**
		 * Volatile because disconnect sets it from another thread while run reads it.
		 */
		private volatile boolean finishThread = false;
		/**
		 * Holds the bytes of one packet between STX and ETX, 65536 bytes in size.
		 */
		private final ByteBuffer recv_buffer = ByteBuffer.allocate(1024 * 64);

		public void run () {
			InputStream inputStream = null;
			while (!finishThread) {
				try {
					if (inputStream == null) {
						// Fetched once on the first pass and reused afterwards.
						inputStream = socket.getInputStream();
					}

					// Blocks for one byte; -1 means the remote side closed the stream.
					final int b = inputStream.read();
					// A zero byte read after a stop request ends the loop without touching the
					// buffer.
					if (b == 0x00 && finishThread) break;
					if (b < 0) {
						logger.error(" **** Connection closed by remote host.****");
						finishThread = true;
						return;
					}

					if (b == 0x02) {// STX
						// Bytes left from a packet that never got its ETX are dropped, and reading
						// starts over with the new packet.
						if (recv_buffer.position() > 0) {
							logger.warn("Socket input buffer is not empty at receive beginn a package");
							recv_buffer.clear();
						}
						continue;
					}
					if (b == 0x03) {// ETX
						// new String without a charset decodes with the platform default; the
						// buffer is cleared before parsing, so a bad packet does not affect the
						// next one.
						final String json_response = new String(recv_buffer.array(), 0, recv_buffer.position());
						recv_buffer.clear();

						// JSONValue.parse returns null for text it cannot parse, which is logged
						// and skipped below.
						final JSONObject json_obj = (JSONObject) JSONValue.parse(json_response);
						if (json_obj == null) {
							logger.error(" JSON parser failed, invalid packet received: " + json_response);
							continue;
						}

						// A packet with an Event key goes to the event processor even if it also
						// has a Command key; only packets without Event are queued as responses.
						if (json_obj.get("Event") != null) { // found event
							logger.debug("EVENT: " + json_response);
							eventProcessor.addEvent(json_obj);
						}
						else if (json_obj.get("Command") != null) {
							logger.debug(" RECV: " + json_response);
							synchronized (syncDataReceived) {
								vDataReceived.addElement(json_obj);
								// Wakes a caller blocked in pollJSONPacket.
								syncDataReceived.notify(); // wake up reading thread
							}
						}
						else {
							logger.debug("Ignored unknown json input type: " + json_obj.toString());
						}
						continue;
					}
					// Line feeds are dropped anywhere, inside packets too.
					if (b == 0x0a)// Line Feed
						continue;

					// Every other byte, including bytes before the first STX, is appended to the
					// packet buffer.
					recv_buffer.put((byte) b);
				} catch (final IOException e) {
					// The error is logged only when no stop was requested; either way the loop
					// ends.
					if (!finishThread)
						logger.error(" **** Error while trying to get TCP data.****", e);
					finishThread = true;
				}
			}
			logger.debug("### InputThread DeviceInterface background has finished ");
		}
	}

	// ****************************
	// interface commands to device
	// ****************************

	public String getLastStatus () {
		// json_status is null until a command method has stored a status; null is returned then.
		return (json_status == null ? null : json_status.toString());
	}

	/**
	 * Unlike the other queries, reads Ready and Status directly and never calls checkError, so a
	 * not-ready system is returned as data with Code and Desc filled in; json_status is not
	 * touched.
	 */
	public SystemStatus getSystemStatus () throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetSystemStatus");

		final JSONObject response = transceive(cmd);

		if (response != null) {
			final SystemStatus state = new SystemStatus();

			state.isReady = (Boolean) response.get("Ready");
			state.sysStatus = (String) response.get("Status");
			if (!state.isReady) {
				state.errCode = (Long) response.get("Code");
				state.errDescription = (String) response.get("Desc");
			}
			return (state);
		}
		return (null);
	}

	/**
	 * A status other than ok goes to checkError with flag true, which reports an event and lets
	 * the method go on, so the returned info can hold nulls from an error answer.
	 */
	public SystemInfo getSystemInfo () throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetSystemInfo");

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final SystemInfo info = new SystemInfo();
			info.firmwareVersion = (String) response.get("FirmwareVersion");
			info.driverVersion = (String) response.get("DriverVersion");

			info.cntrlSerialNumber = (String) response.get("ControllerSerialNumber");
			info.ifaceSerialNumber = (String) response.get("IOInterfaceSerialNumber");

			return (info);
		}
		return (null);
	}

	/**
	 * Returns an empty list, never null, when the answer has no Devices array. Each device's
	 * serials, channels and supported commands are copied, and a device listing SetCashboxLock is
	 * marked as having a safebag.
	 */
	public List<DeviceInfo> getDevices () throws JposException {
		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetDevices");

		final JSONObject response = transceive(cmd);

		final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final JSONArray json_devices = (JSONArray) response.get("Devices");
			if (json_devices != null) {
				for (final Object json_device : json_devices) {
					final JSONObject json_device_obj = (JSONObject) json_device;

					final DeviceInfo device = new DeviceInfo((Long) json_device_obj.get("ID"),
							(String) json_device_obj.get("Category"), (String) json_device_obj.get("Firmware"),
							(String) json_device_obj.get("Manufacturer"), (String) json_device_obj.get("Interface"));

					final JSONArray json_device_serials = (JSONArray) json_device_obj.get("SerialNumbers");
					if (json_device_serials != null) {
						for (final Object json_device_serial : json_device_serials) {
							final String json_device_serial_obj = (String) json_device_serial;
							if (json_device_serial_obj != null) {
								device.serial_numbers.add(json_device_serial_obj);
							}
						}
					}

					final JSONArray json_device_channels = (JSONArray) json_device_obj.get("Channels");
					if (json_device_channels != null) {
						// The array is sized to the JSON channel count and filled in order, one
						// DeviceChannel per entry.
						device.channels = new DeviceChannel[json_device_channels.size()];
						int i = 0, founded = 0;
						for (final Object json_device_channel : json_device_channels) {
							final JSONObject json_device_channel_obj = (JSONObject) json_device_channel;
							final String currency = (String) json_device_channel_obj.get("Currency");
							final Long value = (Long) json_device_channel_obj.get("Value");
							final DeviceChannel chan = new DeviceChannel(currency, value);
							device.channels[i] = chan;
							i++;
						}
					}
					hasSafebag = false;
					final JSONArray json_device_commands = (JSONArray) json_device_obj.get("SupportedCommands");
					if (json_device_commands != null) {
						for (final Object json_device_command : json_device_commands) {
							final String json_device_command_obj = (String) json_device_command;
							if (json_device_command_obj != null) {
								// Compared without regard to case, so setCashboxLock also counts.
								if (json_device_command_obj.equalsIgnoreCase("SetCashboxLock"))
									hasSafebag = true;
								device.supported_commands.add(json_device_command_obj);
							}
						}
					}
					device.setSafebagAvailable(hasSafebag);
					devices.add(device);
				}
			}
		}
		return (devices);
	}

	private JSONObject getString (final String jsonStr) {
		return null;
	}

	/**
	 * Door, payout, cashbox and device status are passed on as raw strings; PayoutBlocked counts
	 * as true only when it is the JSON value true, so a missing key gives false.
	 */
	public DeviceStatus getDeviceStatus (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetDeviceStatus");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final DeviceStatus device = new DeviceStatus((String) response.get("DoorStatus"),
					Boolean.TRUE.equals(response.get("PayoutBlocked")), (String) response.get("ContainerID"),
					(String) response.get("DeviceStatus"), (String) response.get("PayoutStatus"),
					(String) response.get("PayoutLimit"), (String) response.get("CashboxStatus"));

			return (device);
		}
		return (null);
	}

	/**
	 * An error answer is reported as an event through checkError with flag true, not thrown.
	 */
	public void resetDevice (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "ResetDevice");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Builds one DeviceInventory per PayoutInventory entry from Count, Currency and Value; an
	 * answer without that array gives an empty list.
	 */
	public List<DeviceInventory> getInventory (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetInventory");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
			final List<DeviceInventory> inv_devices = new ArrayList<DeviceInventory>();
			final JSONArray json_device_inventory = (JSONArray) response.get("PayoutInventory");
			if (json_device_inventory != null) {
				for (final Object json_inventory : json_device_inventory) {
					final JSONObject json_device_inventory_obj = (JSONObject) json_inventory;

					final DeviceInventory inv = new DeviceInventory((Long) json_device_inventory_obj.get("Count"),
							(String) json_device_inventory_obj.get("Currency"),
							(Long) json_device_inventory_obj.get("Value"));

					inv_devices.add(inv);
				}
			}

			return (inv_devices);
		}
		return (null);
	}

	/**
	 * Error answers are reported as events through checkError with flag true.
	 */
	public void clearCashBoxCounter (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "ClearCashboxCounter");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Same parsing as getInventory, but from the CashboxCount array.
	 */
	public List<DeviceInventory> getCashBoxCounter (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetCashboxCounter");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
			final List<DeviceInventory> inv_devices = new ArrayList<DeviceInventory>();
			final JSONArray json_device_inventory = (JSONArray) response.get("CashboxCount");
			if (json_device_inventory != null) {
				for (final Object json_inventory : json_device_inventory) {
					final JSONObject json_device_inventory_obj = (JSONObject) json_inventory;

					final DeviceInventory inv = new DeviceInventory((Long) json_device_inventory_obj.get("Count"),
							(String) json_device_inventory_obj.get("Currency"),
							(Long) json_device_inventory_obj.get("Value"));

					inv_devices.add(inv);
				}
			}

			return (inv_devices);
		}
		return (null);
	}

	/**
	 * Passes flag false to checkError, so an error answer with a description is thrown to the
	 * caller; progress is reported later through device state events, which waitForEmptyDone
	 * reads.
	 */
	public void emptyDevice (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "Empty");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Sends the float counts as one preformatted string, where the other overload sends an array
	 * of DeviceInventory JSON objects; errors are thrown through checkError with flag false.
	 */
	public void floatDevice (final long devid, final String floatString) throws JposException {

		// This device's float-end entry from an earlier float is removed, so it does not end
		// waitForFloating.
		eventProcessorListener.floatEndReceivedList.remove(Long.valueOf(devid));

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "Float");
		cmd.put("Device", devid);
		cmd.put("FloatCounts", floatString);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Same command, with FloatCounts built from DeviceInventory.toJSON, one element per entry in
	 * list order.
	 */
	public void floatDevice (final long devid, final List<DeviceInventory> floating) throws JposException {

		eventProcessorListener.floatEndReceivedList.remove(Long.valueOf(devid));

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "Float");
		cmd.put("Device", devid);
		final JSONArray float_list = new JSONArray();
		for (final DeviceInventory i : floating) {
			float_list.add(i.toJSON());
		}
		cmd.put("FloatCounts", float_list);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Sends the transaction and receipt IDs; error answers become events, not exceptions.
	 */
	public void beginTransaction (final int transID, final int receiptID) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "BeginTransaction");
		cmd.put("ID", transID);
		cmd.put("Receipt", receiptID);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	public void endTransaction () throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "EndTransaction");

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * With flag false an error answer throws, except a busy answer, code 5, which checkError
	 * always reports as event 212 for this command.
	 */
	public void transactionPayinPayoutAbort (final boolean retainMode) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "PayinPayoutAbort");
		cmd.put("RetainMode", retainMode);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	public void transactionPayinPayout (final String currency, final int amount, final int PayinValues[], final int PayoutValues[]) throws JposException {

		// Flags and lists are reset before sending, so waitForPayinPayout sees only events of this
		// transaction; events that arrived before this point are discarded.
		eventProcessorListener.isPayinPayoutStart = false;
		eventProcessorListener.isPayinPayoutChange = false;
		eventProcessorListener.isPayinPayoutEnd = false;
		eventProcessorListener.payoutEndReceivedList.clear();
		eventProcessorListener.creditReceivedList.clear();

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "PayinPayout");

		// Amount is a nested object holding Currency and Value; the payin and payout values follow
		// as arrays of ints in their given order.
		final JSONObject json_obj_pay = new JSONObject();
		json_obj_pay.put("Currency", currency);
		json_obj_pay.put("Value", amount);
		cmd.put("Amount", json_obj_pay);

		final JSONArray payin_list = new JSONArray();
		for (int i = 0; i < PayinValues.length; i++) {
			payin_list.add(PayinValues[i]);
		}
		cmd.put("PayinValues", payin_list);
		final JSONArray payout_list = new JSONArray();
		for (int i = 0; i < PayoutValues.length; i++) {
			payout_list.add(PayoutValues[i]);
		}
		cmd.put("PayoutValues", payout_list);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				// A busy answer, code 5, becomes event 211 whatever the flag is.
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Reads the accepted denominations from the Accept array, one DeviceChannel per entry.
	 */
	public List<DeviceChannel> getInhibits (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetInhibits");
		cmd.put("Device", devid);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final List<DeviceChannel> inh_devices = new ArrayList<DeviceChannel>();

			final JSONArray json_device_inhibits = (JSONArray) response.get("Accept");

			if (json_device_inhibits != null) {
				for (final Object json_inhibits : json_device_inhibits) {
					final JSONObject json_device_inhibits_obj = (JSONObject) json_inhibits;

					final DeviceChannel inh = new DeviceChannel((String) json_device_inhibits_obj.get("Currency"),
							(Long) json_device_inhibits_obj.get("Value"));

					inh_devices.add(inh);
				}
			}

			return (inh_devices);
		}
		return (null);
	}

	public void setInhibits (final long devid, final boolean onlyNote, final boolean refill, final List<DeviceChannel> channel2send) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetInhibits");
		cmd.put("Device", devid);

		// RefillMode is sent only when onlyNote is true; otherwise the key is absent.
		if (onlyNote) cmd.put("RefillMode", refill);

		final JSONArray json_channels = new JSONArray();

		for (final DeviceChannel c : channel2send) {
			json_channels.add(c.toJSON());
		}
		cmd.put("Accept", json_channels);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Sends SetInhibits without an Accept list; RefillMode false is added only when onlyNote is
	 * true.
	 */
	public void resetInhibits (final long devid, final boolean onlyNote) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetInhibits");
		cmd.put("Device", devid);

		if (onlyNote) cmd.put("RefillMode", false);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	public void payoutDenomination (final long devid, final List<DeviceInventory> payouts) throws JposException {

		// As in payoutAmount, the payout start flag and this device's end entry are reset before
		// sending, so an end event from an earlier payout does not end waitForDispense.
		eventProcessorListener.isPayoutStartet = false;
		eventProcessorListener.payoutEndReceivedList.remove(Long.valueOf(devid));

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "PayoutDenomination");
		cmd.put("Device", devid);

		final JSONArray json_channels = new JSONArray();

		for (final DeviceInventory c : payouts) {
			json_channels.add(c.toJSON());
		}
		// One JSON entry per DeviceInventory; errors are thrown through checkError with flag
		// false.
		cmd.put("Payout", json_channels);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Asks the listed devices to pay out one amount in one currency. A null currency is rejected
	 * with JPOS_E_ILLEGAL before any listener state changes.
	 */
	public void payoutAmount (final List<Long> devices, final String currency, final int amount) throws JposException {

		if (currency == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "currency parameter missing");

		eventProcessorListener.isPayoutStartet = false;
		// The whole end list is cleared here, where payoutDenomination removes only its own
		// device.
		eventProcessorListener.payoutEndReceivedList.clear();

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "PayoutAmount");
		final JSONArray json_devices = new JSONArray();
		for (final Long number : devices) {
			json_devices.add(number);
		}
		cmd.put("Devices", json_devices);
		final JSONArray json_payouts = new JSONArray();
		final JSONObject json_payout = new JSONObject();
		json_payout.put("Currency", currency);
		json_payout.put("Amount", amount);
		// Payout is an array with a single Currency and Amount entry.
		json_payouts.add(json_payout);
		cmd.put("Payout", json_payouts);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(false, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * The onoff argument is sent as AllowUnlock.
	 */
	public void boxLock (final long devid, final boolean onoff) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetCashboxLock");
		cmd.put("Device", devid);
		cmd.put("AllowUnlock", onoff);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Sends the cashbox routing of a device.
	 *
	 * @param devid: Device number
	 * @param routing: cashbox assignment per denomination, not sent if null
	 * @throws JposException
	 */

	public void setRouting (final long devid, final List<DeviceChannel> routing) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetRouting");
		cmd.put("Device", devid);

		// With null routing, SetRouting goes out without a Cashbox key.
		if (routing != null) {
			final JSONArray json_channels = new JSONArray();

			for (final DeviceChannel d : routing) {
				json_channels.add(d.toJSON());
			}
			cmd.put("Cashbox", json_channels);
		}
		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Unlike the other getters, returns an empty list rather than null when there is no response,
	 * and also when no Cashbox array is present.
	 */
	public List<DeviceChannel> getRouting (final long devid) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetRouting");
		cmd.put("Device", devid);

		JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}

		final List<DeviceChannel> routing = new ArrayList<DeviceChannel>();

		final JSONArray json_device_routing = (response != null) ? (JSONArray) response.get("Cashbox") : null;

		if (json_device_routing != null) {
			for (final Object json_routing : json_device_routing) {
				final JSONObject json_device_routing_obj = (JSONObject) json_routing;

				final DeviceChannel routs = new DeviceChannel((String) json_device_routing_obj.get("Currency"),
						(Long) json_device_routing_obj.get("Value"));

				routing.add(routs);
			}
		}
		return (routing);
	}

	/**
	 * Sends the payout level limits of a device.
	 *
	 * @param devid
	 * @param severity
	 * @param payLimits
	 * @throws JposException
	 */
	public void setPayoutLevelLimits (final long devid, final String severity, final List<PayoutLimits> payLimits) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetPayoutLevelLimits");
		cmd.put("Device", devid);
		cmd.put("Severity", severity);

		if (payLimits != null) {
			// a max above 1 is sent reduced by 1 and a min above 0 increased by 1;
			// the limit objects are restored to their original values afterwards
			final List<PayoutLimits> tempLimits = new ArrayList<PayoutLimits>(payLimits.size());
			// The copied list holds the same objects as payLimits, so the caller's objects carry
			// the adjusted values while toJSON runs.
			tempLimits.addAll(payLimits);

			final JSONArray json_channels = new JSONArray();

			for (final PayoutLimits l : tempLimits) {
				// Worked example: max 10 and min 2 go out as 9 and 3, then the object is set back
				// to 10 and 2; max 1 and min 0 go out unchanged.
				long maxi = l.getMax();
				long mini = l.getMin();
				if (maxi > 1)
					l.setMax(maxi - 1);
				if (mini > 0)
					l.setMin(mini + 1);
				json_channels.add(l.toJSON());
				if (maxi > 1)
					l.setMax(maxi);
				if (mini > 0)
					l.setMin(mini);
			}
			cmd.put("Limits", json_channels);

		}
		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Builds PayoutLimits from Currency, Value, Min and Max as received, without the one-step
	 * adjustment applied when setting.
	 */
	public List<PayoutLimits> getPayoutLevelLimits (final long devid, final String severity) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetPayoutLevelLimits");
		cmd.put("Device", devid);
		cmd.put("Severity", severity);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final List<PayoutLimits> limits = new ArrayList<PayoutLimits>();

			final JSONArray json_device_limits = (JSONArray) response.get("Limits");

			if (json_device_limits != null) {
				for (final Object json_limits : json_device_limits) {
					final JSONObject json_device_limits_obj = (JSONObject) json_limits;

					final PayoutLimits lim = new PayoutLimits((String) json_device_limits_obj.get("Currency"),
							(Long) json_device_limits_obj.get("Value"),
							(Long) json_device_limits_obj.get("Min"),
							(Long) json_device_limits_obj.get("Max"));

					limits.add(lim);
				}
			}
			return (limits);
		}
		return (null);
	}

	/**
	 * MaxCount is always sent; MaxAmount only when cashLimits is not null.
	 */
	public void setCashboxLevelLimits (final long devid, final String severity, final long maxCount, final List<CashboxLimits> cashLimits) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetCashboxLevelLimits");
		cmd.put("Device", devid);
		cmd.put("Severity", severity);
		cmd.put("MaxCount", maxCount);

		if (cashLimits != null) {
			final JSONArray json_channels = new JSONArray();

			for (final CashboxLimits l : cashLimits) {
				json_channels.add(l.toJSON());
			}
			cmd.put("MaxAmount", json_channels);
		}

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Reads one CashboxLimits per MaxAmount entry from Currency and Amount.
	 */
	public List<CashboxLimits> getCashboxLevelLimits (final long devid, final String severity) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "GetCashboxLevelLimits");
		cmd.put("Device", devid);
		cmd.put("Severity", severity);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}

			final List<CashboxLimits> limits = new ArrayList<CashboxLimits>();

			final JSONArray json_cashbox_limits = (JSONArray) response.get("MaxAmount");

			if (json_cashbox_limits != null) {
				for (final Object json_limits : json_cashbox_limits) {
					final JSONObject json_cashbox_limits_obj = (JSONObject) json_limits;

					final CashboxLimits lim = new CashboxLimits((String) json_cashbox_limits_obj.get("Currency"),
							(long) json_cashbox_limits_obj.get("Amount"));

					limits.add(lim);
				}
			}
			return (limits);
		}
		return (null);
	}

	public void setBezelColor (final long devid, final int red, final int green, final int blue) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetBezelColor");
		cmd.put("Device", devid);
		cmd.put("R", red);
		cmd.put("G", green);
		cmd.put("B", blue);
		// Store is always sent as false.
		cmd.put("Store", false);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * With a null password, SetPassword is sent without a Password key; when it is present,
	 * transceive logs only the command name.
	 */
	public void setPassword (final String password) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", "SetPassword");
		if (password != null)
			cmd.put("Password", password);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * gui is sent as the command name, so the response is matched by that name; position and size
	 * go out as strings.
	 */
	public void showGUI (final String gui, final int screen, final String instance, final String position, final String size) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", gui);
		cmd.put("Screen", screen);
		cmd.put("Instance", instance);
		cmd.put("Position", position);
		cmd.put("Size", size);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Same as the string overload, but Position and Size are sent as JSON arrays of ints in array
	 * order.
	 */
	public void showGUI (final String gui, final int screen, final String instance, final int Position[], final int Size[]) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", gui);
		cmd.put("Screen", screen);
		cmd.put("Instance", instance);

		final JSONArray pos = new JSONArray();
		for (int i = 0; i < Position.length; i++) {
			pos.add(Position[i]);
		}
		cmd.put("Position", pos);
		final JSONArray size = new JSONArray();
		for (int i = 0; i < Size.length; i++) {
			size.add(Size[i]);
		}
		cmd.put("Size", size);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * As in showGUI, gui is the command name; only the instance is sent with it.
	 */
	public void hideGUI (final String gui, final String instance) throws JposException {

		final JSONObject cmd = new JSONObject();
		cmd.put("Command", gui);
		cmd.put("Instance", instance);

		final JSONObject response = transceive(cmd);

		if (response != null) {
			json_status = response.get("Status");

			if (!"ok".equals(json_status)) { // error case
				checkError(true, (long) response.get("Code"), (String) response.get("Command"),
						(String) response.get("Desc"));
			}
		}
	}

	/**
	 * Only valid after connect, since the event processor is created there and is null before.
	 */
	public void addEventListener (final EventHandler.Listener listener) {
		eventProcessor.addListener(listener);
	}

	/**
	 * Its wait times out after 1000 ms, which gives waitForEmptyDone its polling interval.
	 */
	private final Object syncWaitForEmptyDone = new Object();

	/**
	 * Waits till an empty is finished for every given device. Gives a failure through an exception if there is a
	 * problem; the first failure is thrown after all devices have been waited for.
	 *
	 * @param ids the deviceIds which have to be emptied
	 * @throws JposException
	 */
	public void waitForEmptyDone (final List<Long> ids) throws JposException {
		// Devices are awaited one after another, each with its own fifteen-minute limit, so two
		// devices can take up to thirty minutes.
		JposException firstEmptyException = null;
		for (final Long id : ids) {
			try {
				waitForEmptyDone(id);
			} catch (final JposException je) {
				if (firstEmptyException == null) firstEmptyException = je;
			}
		}
		if (firstEmptyException != null) throw firstEmptyException;
	}

	private void waitForEmptyDone (final Long id) throws JposException {
		// 300 * 3000 ms is 900,000 ms, fifteen minutes.
		final long stopTime = System.currentTimeMillis() + 300 * 3000;
		while (true) {
			if (System.currentTimeMillis() >= stopTime) {
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "command couldn't finish in time");
			}
			// signal from listener to proceed? wait max 1000ms for the signal
			synchronized (syncWaitForEmptyDone) {
				try {
					syncWaitForEmptyDone.wait(1000);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// check for break by connection lost
			if (!isConnected())
				throw new JposException(JposConst.JPOS_E_OFFLINE, "lean-driver to device connection lost");

			// The state is removed after reading, so each reported state is judged once and the
			// next pass waits for a new event.
			final EDeviceState evalue = eventProcessorListener.currentState.get(id);
			if (evalue == null) continue;
			eventProcessorListener.currentState.remove(id, evalue);

			if (evalue == EDeviceState.Emptying) continue; //still emptying, continue

			if (evalue == EDeviceState.Idle) return; //success

			if (evalue == EDeviceState.DevError)
				throw new JposException(JposConst.JPOS_E_FAILURE, "device is in error state");

			if (evalue == EDeviceState.FWError)
				throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fw-error state");

			// After waiting out initialization the loop goes on and waits for the next reported
			// state.
			if (evalue == EDeviceState.Initializing) {
				logger.warn("waitForEmptyDone Device in initializing state");
				DeviceAdapter.waitInitializingFinished(id, IWNPVLConst.WAIT_DEVICE_INITIALIZING, false);
			}

			if (evalue == EDeviceState.Fraud)
				throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fraud state");

			// Jammed ends the wait here; any state not tested above, such as Payout or Floating,
			// is consumed and the loop goes on.
			if (evalue == EDeviceState.Jammed) {
				logger.warn("waitForEmptyDone device in jammed state");
				throw new JposException(JposConst.JPOS_E_FAILURE, "device is in jammed state");
			}

		} // loop
	} // waitForEmptyDone

	/**
	 * Its timed wait gives waitForFloating a one-second polling interval.
	 */
	private final Object syncWaitForFloatingDone = new Object();

	/**
	 * Waits till a float-command is finished. Gives a failure through an exception if there is a problem
	 *
	 * @param ids the deviceIds which have to be float
	 * @param controllerInfo the controller info holding the current device states
	 * @throws JposException
	 */
	public void waitForFloating (final List<Long> ids, final DeviceControllerInfo controllerInfo) throws JposException {
		// Fifteen-minute limit; on timeout the payout start flag is cleared as well.
		final long stopTime = System.currentTimeMillis() + 300 * 3000;
		boolean bStart = false;
		// IDs whose float end has been seen; each ID is added once and kept for the rest of the
		// wait.
		final List<Long> endIDs = new ArrayList<Long>();

		while (true) {
			if (System.currentTimeMillis() >= stopTime) {
				eventProcessorListener.isPayoutStartet = false;
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "command couldn't finish in time");
			}

			// signal from listener to proceed? wait max 1000ms for the signal
			synchronized (syncWaitForFloatingDone) {
				try {
					syncWaitForFloatingDone.wait(1000);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// check for break by connection lost
			if (!isConnected())
				throw new JposException(JposConst.JPOS_E_OFFLINE, "lean-driver to device connection lost");

			// Despite the name, bEnd ends up true while at least one ID has not yet reported float
			// end.
			boolean bEnd = false;
			for (final Long id : ids) {
				// Float end is checked before the state, so an ID counts as ended even while its
				// state is unread.
				if (eventProcessorListener.floatEndReceivedList.contains(id) && !endIDs.contains(id)) endIDs.add(id);
				final EDeviceState evalue = eventProcessorListener.currentState.get(id);
				if (evalue == null) continue;
				eventProcessorListener.currentState.remove(id, evalue);

				// A Floating state stops this pass early; the states of the remaining IDs stay in
				// the map for the next pass.
				if (evalue == EDeviceState.Floating) {
					bStart = true;
					break;
				}
				if (evalue == EDeviceState.DevError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in error state");

				if (evalue == EDeviceState.FWError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fw-error state");

				// After initialization ends, the pass goes on with the next ID.
				if (evalue == EDeviceState.Initializing) {
					logger.warn("waitForFloating device in initializing state");
					DeviceAdapter.waitInitializingFinished(id, IWNPVLConst.WAIT_DEVICE_INITIALIZING, false);
				}

				if (evalue == EDeviceState.Fraud)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fraud state");

				if (evalue == EDeviceState.Jammed) {
					logger.warn("waitForFloating device in jammed state");
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in jammed state");
				} // all errorStates

			} // loop ids (1)

			for (final Long id : ids) {
				if (!endIDs.contains(id)) bEnd = true;
			}

			// All IDs have ended; the loop leaves only when the controller info also shows each of
			// them Idle. IDs not listed in the controller info do not block the exit.
			if (!bEnd) {
				boolean allIdle = true;
				for (final Long id : ids) {
					for (final DeviceInfo deviceInfo : controllerInfo.getDevices()) {
						// The break below leaves only the device scan for this ID; the outer loop
						// still checks the remaining IDs.
						if (deviceInfo.id == id.longValue()) {
							final EDeviceState evalue = deviceInfo.getDeviceStatus();
							if (evalue != EDeviceState.Idle) {
								allIdle = false;
								break;
							}
						}
					}
				}
				if (allIdle) break;
			}
		} // while

	} //waitForFloating

	/**
	 * Its timed wait gives waitForDispense a one-second polling interval.
	 */
	private final Object syncWaitForDispenseDone = new Object();

	/**
	 * Waits till a payout/dispense is finished. Gives a failure through an exception if there is a problem
	 *
	 * @param ids the deviceIds which have to dispense
	 * @param controllerInfo the controller info holding the current device states
	 * @throws JposException
	 */
	public void waitForDispense (final List<Long> ids, final DeviceControllerInfo controllerInfo) throws JposException {
		final long stopTime = System.currentTimeMillis() + 300 * 3000;
		boolean bStart = false;
		final List<Long> endIDs = new ArrayList<Long>();
		while (true) {
			if (System.currentTimeMillis() >= stopTime) {
				eventProcessorListener.isPayoutStartet = false;
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "command couldn't finish in time");
			}
			// signal from listener to proceed? wait max 1000ms for the signal
			synchronized (syncWaitForDispenseDone) {
				try {
					syncWaitForDispenseDone.wait(1000);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// check for break by connection lost
			if (!isConnected())
				throw new JposException(JposConst.JPOS_E_OFFLINE, "lean-driver to device connection lost");

			// No state is evaluated until a payout start event has come in, so a device error
			// before that shows only once the start arrives, or the limit runs out.
			if (!eventProcessorListener.isPayoutStartet) continue;

			boolean bEnd = false;
			//check all status for all devices
			for (final Long id : ids) {
				// Uses the payout end list that onPayoutEnd fills.
				if (eventProcessorListener.payoutEndReceivedList.contains(id) && !endIDs.contains(id)) endIDs.add(id);
				final EDeviceState evalue = eventProcessorListener.currentState.get(id);
				if (evalue == null) continue;
				eventProcessorListener.currentState.remove(id, evalue);

				// A Payout state stops this pass early, like Floating in waitForFloating.
				if (evalue == EDeviceState.Payout) {
					bStart = true;
					break;
				}

				if (evalue == EDeviceState.DevError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in error state");

				if (evalue == EDeviceState.FWError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fw-error state");

				if (evalue == EDeviceState.Initializing) {
					logger.warn("waitForDispense device in initializing state");
					// Passes true as the last argument, where the empty and float waits pass
					// false.
					DeviceAdapter.waitInitializingFinished(id, IWNPVLConst.WAIT_DEVICE_INITIALIZING, true);
				}

				if (evalue == EDeviceState.Fraud)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fraud state");

				if (evalue == EDeviceState.Jammed) {
					logger.warn("waitForDispense device in jammed state");
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in jammed state");
				}

			} // loop ids (1)

			for (final Long id : ids) {
				if (!endIDs.contains(id)) bEnd = true;
			}

			// Example: IDs [1, 2] with end events for both and controller info showing both Idle
			// end the wait; if device 2 still shows Payout, the loop polls again.
			if (!bEnd) {
				boolean allIdle = true;
				for (final Long id : ids) {
					for (final DeviceInfo deviceInfo : controllerInfo.getDevices()) {
						if (deviceInfo.id == id.longValue()) {
							final EDeviceState evalue = deviceInfo.getDeviceStatus();
							if (evalue != EDeviceState.Idle) {
								allIdle = false;
								break;
							}
						}
					}
				}
				if (allIdle) {
					// Cleared on success so the next dispense wait needs a new start event.
					eventProcessorListener.isPayoutStartet = false;
					break;
				}
			}

		} // while

	} //waitForDispense

	/**
	 * Its timed wait gives waitForPayinPayout a one-second polling interval.
	 */
	private final Object syncWaitForPayinPayout = new Object();

	/**
	 * Waits till an payin/payout is finished. Gives a failure through an exception if there is a problem
	 *
	 * @param ids the deviceIds which have to wait for payin/payout
	 * @param controllerInfo the controller info holding the current device states
	 * @throws JposException
	 */
	public void waitForPayinPayout (final List<Long> ids, final DeviceControllerInfo controllerInfo) throws JposException {
		final long stopTime = System.currentTimeMillis() + 300 * 3000;
		boolean bStart = false;
		final List<Long> endIDs = new ArrayList<Long>();
		while (true) {
			// Time out?
			if (System.currentTimeMillis() >= stopTime) {
				// Only a transaction that has started is aborted, with retainMode false; the
				// abort's own error handling runs before the timeout is thrown.
				if (eventProcessorListener.isPayinPayoutStart) {
					logger.warn("PayinPayout not finished in time, send abort PayinPayout");
					eventProcessorListener.isPayinPayoutStart = false;
					eventProcessorListener.isPayinPayoutChange = false;
					transactionPayinPayoutAbort(false);
				}
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "command couldn't finish in time");
			}
			// signal from listener to proceed? wait max 1000ms for the signal
			synchronized (syncWaitForPayinPayout) {
				try {
					syncWaitForPayinPayout.wait(1000);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// check for break by connection lost
			if (!isConnected())
				throw new JposException(JposConst.JPOS_E_OFFLINE, "lean-driver to device connection lost");

			// Waits for both a start event and a change, abort or end event before looking at
			// device states.
			if (!eventProcessorListener.isPayinPayoutStart || !eventProcessorListener.isPayinPayoutChange) continue;

			//check all status for all devices
			for (final Long id : ids) {
				// The end flag is shared, so one end event marks every ID as ended.
				if (eventProcessorListener.isPayinPayoutEnd && !endIDs.contains(id)) endIDs.add(id);
				final EDeviceState evalue = eventProcessorListener.currentState.get(id);
				if (evalue == null) continue;
				eventProcessorListener.currentState.remove(id, evalue);

				if (evalue == EDeviceState.Payout) {
					bStart = true;
					break;
				}

				if (evalue == EDeviceState.DevError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in error state");

				if (evalue == EDeviceState.FWError)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fw-error state");

				if (evalue == EDeviceState.Initializing) {
					logger.warn("waitForPayinPayout device in initializing state");
					DeviceAdapter.waitInitializingFinished(id, IWNPVLConst.WAIT_DEVICE_INITIALIZING, true);
				}

				if (evalue == EDeviceState.Fraud)
					throw new JposException(JposConst.JPOS_E_FAILURE, "device is in fraud state");

				// Unlike the other waits, this method does not throw on a jam itself; it calls
				// DeviceAdapter.waitJammedFinished with WAIT_DEVICE_JAMMED, 6000 ms, and keeps
				// polling.
				if (EDeviceState.Jammed.equals(evalue)) {
					logger.warn("waitForPayinPayout device in jammed state");
					DeviceAdapter.waitJammedFinished(id, WAIT_DEVICE_JAMMED);
				}

			} // loop ids (1)

			// bEnd turns false if any ID has not ended; bWaiting turns false while any ID still
			// has a credit without its value-stored event. Example: IDs [1, 2] after an end event,
			// with a credit for 2 not yet stored, keep the loop running until the value-stored
			// event for 2 removes it.
			boolean bEnd = true;
			boolean bWaiting = true;
			for (final Long id : ids) {
				if (!endIDs.contains(id)) bEnd = false;
				if (eventProcessorListener.creditReceivedList.contains(id)) bWaiting = false;
			}

			if (bEnd && bWaiting) {
				boolean allIdle = true;
				for (final Long id : ids) {
					for (final DeviceInfo deviceInfo : controllerInfo.getDevices()) {
						if (deviceInfo.id == id.longValue()) {
							final EDeviceState evalue = deviceInfo.getDeviceStatus();
							// NoCashBox counts as finished here, as well as Idle.
							if (evalue != EDeviceState.Idle && evalue != EDeviceState.NoCashBox) {
								allIdle = false;
								break;
							}
						}
					}
				}
				if (!allIdle) continue;

				logger.debug("PayinPayout waiting leave...");
				// Leaves only while the end flag is still set, then clears it and the change flag
				// so the next call starts clean.
				if (eventProcessorListener.isPayinPayoutEnd) {
					eventProcessorListener.isPayinPayoutEnd = false;
					eventProcessorListener.isPayinPayoutChange = false;
					break;
				}
			}
		} // while

	} //waitForPayinPayout

	/**
	 * With a description, maps the controller code to a device-specific code and either reports it
	 * through the back reference when flag is true or throws JPOS_E_FAILURE with it when false.
	 * Most codes map to 100 plus the code: 0x21, which is 33, becomes 133, and any unlisted code
	 * becomes 100.
	 */
	public void checkError (final boolean flag, final long code, final String command, final String desc) throws JposException {

		// Without a description nothing is reported or thrown, whatever the flag; only a warning
		// is logged.
		if (desc == null) {
			logger.warn("Error: " + code + "No description available: ");
			return;
		}
		else {
			logger.warn("Error: " + code + " Description: " + desc);
		}

		//check the status of the device: whether it is enabled or not.
		final boolean bvalue = DeviceAdapter.checkEnabled();
		if (!bvalue) {
			logger.warn("checkError can't send error, because the device isn't enabled");
			return;
		}

		switch ((int) code) {

		case 1: // DEVICE_IS_IN_ERROR_STATE
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(101, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 101, desc);
			break;

		case 2: // DEVICE_IS_IN_EMPTIED_STATE
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(102, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 102, desc);
			break;

		case 3: // COMMAND_WITHOUT_ANSWER
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(103, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 103, desc);
			break;

		case 4: // DEVICE_CONNECTION_LOST
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(104, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 104, desc);
			break;

		case 5: // DEVICE_BUSY
			// For PayinPayout and PayinPayoutAbort a busy answer is always an event, 211 or 212,
			// never an exception.
			if ("PayinPayout".equals(command))
				wnCashChanger.onDeviceSpecificEventOccurred(211, 0, desc);
			else if ("PayinPayoutAbort".equals(command))
				wnCashChanger.onDeviceSpecificEventOccurred(212, 0, desc);
			else {
				// The status queries run before the busy event or exception. Each one goes through
				// transceive, so it consumes its own response from the queue, and an error answer
				// re-enters checkError; a busy answer to a device status query itself queries no
				// further, so the queries do not recurse.
				if (!"GetDeviceStatus".equals(command)) {
					getSystemStatus();
					getDeviceStatus(IWNPVLConst.NOTE_DEVICE_ID);
					getDeviceStatus(IWNPVLConst.COIN_DEVICE_ID);
				}
				if (flag)
					wnCashChanger.onDeviceSpecificEventOccurred(105, 0, desc);
				else
					throw new JposException(JposConst.JPOS_E_FAILURE, 105, desc);
			}
			break;

		case 6: // REQUIRED_VALUE_NOT_AVAILABLE
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(106, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 106, desc);
			break;

		case 7: // COMMAND_PARAM_ERROR
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(107, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 107, desc);
			break;

		case 8: // DEVICE_TIMED_OUT
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(108, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 108, desc);
			break;

		case 0x0C: // PROTOCOL_ERROR_FROM_DEVICE
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(112, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 112, desc);
			break;

		case 0x10: // safebag_exceed
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(116, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 116, desc);
			break;

		case 0x20: // DEVIVE_NOT_CONNECTED
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(132, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 132, desc);
			break;
		case 0x21: // DEVICE_WRONG_STATUS
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(133, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 133, desc);
			break;
		case 0x22: // DEVICE_ERROR_FROM_SDK
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(134, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 134, desc);
			break;
		case 0x2F: // COMMAND_WITHOUT_ANSWER
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(147, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 147, desc);
			break;

		// Any code not listed above maps to 100.
		default: // ADAPTER2_ERROR
			if (flag)
				wnCashChanger.onDeviceSpecificEventOccurred(100, 0, desc);
			else
				throw new JposException(JposConst.JPOS_E_FAILURE, 100, desc);
			break;

		} // switch
	}

	// end checkError

} // end class DeviceInterface
