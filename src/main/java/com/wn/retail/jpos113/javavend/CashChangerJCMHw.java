package com.wn.retail.jpos113.javavend;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.dcal.DCALEventListener;

import java.util.Vector;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

/**
 * Connects the JCM note acceptor services to the DCAL interface. It talks ID-003 with the acceptor: every frame is
 * SYNC (0xFC), LNG (length of the whole frame), CMD, DATA and a CRC16 (CCITT, initial value 0, LSB first). The
 * acceptor is polled for its status at the service's polling speed; a note in escrow is stacked when its denomination
 * is enabled and a deposit runs, otherwise it is returned; a stacked note (vend valid) is counted through
 * <code>moneyAvailable</code>.
 */
public class CashChangerJCMHw implements DCALEventListener, JposConst, CashChangerConst {

    /** Frame start byte. */
    static final int SYNC = 0xFC;

    // host commands
    static final int CMD_STATUS_REQUEST = 0x11;
    static final int CMD_RESET = 0x40;
    static final int CMD_STACK_1 = 0x41;
    static final int CMD_RETURN = 0x43;
    static final int CMD_ACK = 0x50;
    static final int CMD_SET_ENABLE = 0xC0;
    static final int CMD_SET_INHIBIT = 0xC3;
    static final int CMD_VERSION_REQUEST = 0x88;
    static final int CMD_BOOT_VERSION_REQUEST = 0x89;
    static final int CMD_CURRENCY_ASSIGN_REQUEST = 0x8A;
    /** Serial number request; an acceptor without it answers INVALID COMMAND. */
    static final int CMD_SERIAL_NUMBER_REQUEST = 0x8B;

    // acceptor status codes
    static final int ST_IDLING = 0x11;
    static final int ST_ESCROW = 0x13;
    static final int ST_VEND_VALID = 0x15;
    static final int ST_DISABLE = 0x1A;
    static final int ST_INITIALIZE = 0x1B;
    static final int ST_POWER_UP = 0x40;
    static final int ST_POWER_UP_STACKER = 0x42;
    static final int ST_STACKER_FULL = 0x43;
    static final int ST_COMMUNICATION_ERROR = 0x4A;
    /** Escrow codes are 0x61 for hardware index 1 up to 0x68 for index 8. */
    static final int ESCROW_BASE = 0x60;

    /** Reports every change of the acceptor status: status code and its data byte (0 if none). */
    public interface IHWStatusChangedListener {
        void hWstatusChanged(int status, int specification);
    }

    /** Reports every stacked note: its position in the acceptedNotes list and its currency code. */
    public interface IHWDepositItemListener {
        void hWDepositItem(int item, int currency);
    }

    private final CashChangerJCMBase changer;
    private final WNLogger logger;

    /**
     * Untyped Vectors; elements are cast to the listener interfaces when events are fired.
     */
    private final Vector statusListeners = new Vector();
    private final Vector depositItemListeners = new Vector();

    /** firmware version as read from the acceptor. */
    public String versionFirmware = "";
    /** boot firmware version as read from the acceptor. */
    public String versionBootFirmware = "";

    /** full status last reported by checkFullStatus, -1 to report the next state in any case. */
    int oldFullStatus = -1;

    private int lastStatus = 0;
    private int lastStatusData = 0;
    private boolean accepting = false;
    /**
     * All notes are disabled until startAccepting sends a mask; bit n-1 stands for hardware index
     * n.
     */
    private byte disabledNotes = (byte) 0xFF;
    /**
     * Hardware index of the note sent to the stacker, 0 if none; set on ESCROW and consumed on
     * VEND VALID.
     */
    private int escrowIndex = 0;
    /** JCM currency code of each hardware index (1..8), from the currency assign request. */
    private final int[] currencyOfIndex = new int[9];

    /**
     * Guards rxBuffer, rxPos and answer, shared between the DCAL thread in inputAvailable and the
     * thread waiting in command.
     */
    private final Object rxLock = new Object();
    private final byte[] rxBuffer = new byte[512];
    private int rxPos = 0;
    private byte[] answer = null;

    /**
     * Volatile so the poller sees the false set by shutDown without taking a lock.
     */
    private volatile boolean pollingThreadIsRunning = false;
    private Thread pollingThread = null;

    public CashChangerJCMHw(CashChangerJCMBase changer) {
        this.changer = changer;
        logger = changer.logger;
        logger.trace("CashChangerJCMHw created");
    }

    public void addHWStatusChangedListener(IHWStatusChangedListener l) {
        statusListeners.addElement(l);
    }

    public void addHWDepositItemListener(IHWDepositItemListener l) {
        depositItemListeners.addElement(l);
    }

    /**
     * CRC16 of ID-003: polynomial x^16 + x^12 + x^5 + 1 processed LSB first, initial value 0. The status request
     * FC 05 11 gives 0x5627, sent as 27 56.
     */
    private static int crc16(byte[] data, int offset, int length) {
        // 0x8408 is 0x1021 with its bits reversed, which matches processing each byte LSB first.
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ 0x8408;
                else
                    crc >>>= 1;
            }
        }
        return crc;
    }

    /** Builds the frame SYNC LNG CMD DATA CRC-low CRC-high. */
    private static byte[] frame(int cmd, byte[] data) {
        // SYNC, LNG, CMD and the two CRC bytes make 5, so a request without data is 5 bytes long.
        // LNG is one byte, so data must stay under 251 bytes.
        int lng = 5 + data.length;
        byte[] f = new byte[lng];
        f[0] = (byte) SYNC;
        f[1] = (byte) lng;
        f[2] = (byte) cmd;
        System.arraycopy(data, 0, f, 3, data.length);
        // The CRC covers SYNC through the end of DATA.
        int crc = crc16(f, 0, lng - 2);
        f[lng - 2] = (byte) crc;
        f[lng - 1] = (byte) (crc >> 8);
        return f;
    }

    /** Sends a frame without waiting for an answer. */
    private void send(int cmd, byte[] data) throws JposException {
        byte[] f = frame(cmd, data);
        synchronized (rxLock) {
            // The receive state is cleared before writing, so leftover bytes and an earlier answer
            // are not taken as the answer to this command.
            rxPos = 0;
            answer = null;
        }
        logger.trace("send %s", AJavaVendBaseService.transformFromByteArray2(f, 0, f.length));
        changer.getDcal().write(f, 0, f.length, 2000);
    }

    /**
     * Sends a frame and waits for the answer frame.
     *
     * @return CMD and DATA of the answer
     */
    private synchronized byte[] command(int cmd, byte[] data) throws JposException {
        // Synchronized, so only one command waits for an answer at a time; the poller and the
        // service calls share the one channel.
        send(cmd, data);
        // 2000 ms for the answer, counted from after the write.
        long end = System.currentTimeMillis() + 2000;
        synchronized (rxLock) {
            // The rest is recomputed after each wake-up, so a spurious wake-up or a swallowed
            // interrupt does not end the wait early.
            while (answer == null) {
                long rest = end - System.currentTimeMillis();
                if (rest <= 0) {
                    changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Timeout while waiting for answer to command 0x"
                            + Integer.toHexString(cmd)));
                }
                try {
                    rxLock.wait(rest);
                } catch (InterruptedException e) {}
            }
            // CMD followed by DATA, without SYNC, LNG and CRC.
            return answer;
        }
    }

    /** Sends an operation command that the acceptor confirms with ACK. */
    private synchronized void commandAck(int cmd, byte[] data) throws JposException {
        byte[] a = command(cmd, data);
        if ((a[0] & 0xff) != CMD_ACK) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Command 0x" + Integer.toHexString(cmd)
                    + " not acknowledged, answer 0x" + Integer.toHexString(a[0] & 0xff)));
        }
    }

    /** Sends a setting command that the acceptor echoes. */
    private synchronized void commandEcho(int cmd, byte[] data) throws JposException {
        byte[] a = command(cmd, data);
        // The echo must repeat the command and exactly the data that was sent.
        boolean echo = (a[0] & 0xff) == cmd && a.length == data.length + 1;
        for (int i = 0; echo && i < data.length; i++) {
            echo = a[i + 1] == data[i];
        }
        if (!echo) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Setting 0x" + Integer.toHexString(cmd)
                    + " not confirmed, answer 0x" + Integer.toHexString(a[0] & 0xff)));
        }
    }

    /** Sends a request and returns the data of its answer. */
    private synchronized byte[] request(int cmd) throws JposException {
        byte[] a = command(cmd, new byte[0]);
        if ((a[0] & 0xff) != cmd) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Request 0x" + Integer.toHexString(cmd)
                    + " refused, answer 0x" + Integer.toHexString(a[0] & 0xff)));
        }
        // Strips the CMD byte, leaving only DATA.
        byte[] d = new byte[a.length - 1];
        System.arraycopy(a, 1, d, 0, d.length);
        return d;
    }

    /**
     * Polls the acceptor once and handles the status: a note in escrow is stacked or returned, a vend valid is
     * acknowledged and counted.
     *
     * @return the status code
     */
    public synchronized int getStatus() throws JposException {
        byte[] a = command(CMD_STATUS_REQUEST, new byte[0]);
        int status = a[0] & 0xff;
        // A status without a data byte is handled as data 0.
        int data = a.length > 1 ? a[1] & 0xff : 0;

        // Listeners and the service hear only of changes; repeated identical polls stay silent.
        if (status != lastStatus || data != lastStatusData) {
            lastStatus = status;
            lastStatusData = data;
            logger.debug("acceptor status 0x%s, data 0x%s", Integer.toHexString(status), Integer.toHexString(data));
            for (int i = 0; i < statusListeners.size(); i++) {
                ((IHWStatusChangedListener) statusListeners.elementAt(i)).hWstatusChanged(status, data);
            }
            if (!statusOk())
                changer.statusChange(JPOS_S_ERROR);
            else if (status == ST_IDLING || status == ST_DISABLE)
                changer.statusChange(JPOS_S_IDLE);
        }

        if (status == ST_ESCROW) {
            // Escrow code 0x63, for example, gives index 3, which is checked against mask bit 2.
            int index = data - ESCROW_BASE;
            // A note is only taken while accepting and when its bit in the disabled mask is clear.
            if (accepting && index >= 1 && index <= 8 && (disabledNotes & (1 << (index - 1))) == 0) {
                // Remembered before stacking so the VEND VALID that follows can count this note.
                escrowIndex = index;
                commandAck(CMD_STACK_1, new byte[0]);
            } else {
                logger.warn("note with escrow code 0x%s returned", Integer.toHexString(data));
                commandAck(CMD_RETURN, new byte[0]);
            }
        } else if (status == ST_VEND_VALID) {
            // ACK gets no answer frame, so it is sent without waiting.
            send(CMD_ACK, new byte[0]);
            int index = escrowIndex;
            // Cleared before counting, so a VEND VALID still reported at the next poll is not
            // counted twice.
            escrowIndex = 0;
            if (index != 0) {
                changer.moneyAvailable(index);
                int[] idx = changer.JCM_idx;
                // Deposit listeners receive the position in JCM_idx that holds this hardware
                // index; an index missing from JCM_idx still reaches moneyAvailable but no
                // listener.
                for (int i = 0; idx != null && i < idx.length; i++) {
                    if (idx[i] == index) {
                        for (int l = 0; l < depositItemListeners.size(); l++) {
                            ((IHWDepositItemListener) depositItemListeners.elementAt(l)).hWDepositItem(i, currencyOfIndex[index]);
                        }
                        break;
                    }
                }
                checkFullStatus();
            }
        }
        return status;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    /** @return false while the acceptor reports a failure status (stacker full .. communication error) */
    public boolean statusOk() {
        // Codes 0x43 to 0x4A are failures; every other code, including power-up 0x40 to 0x42,
        // counts as ok.
        return lastStatus < ST_STACKER_FULL || lastStatus > ST_COMMUNICATION_ERROR;
    }

    /**
     * Sends the disabled-note mask (1 = disabled, b0 = lowest denomination) and lifts the inhibit.
     */
    public synchronized void startAccepting(byte disabledNotesMask) throws JposException {
        logger.debug("startAccepting(0x%s)", Integer.toHexString(disabledNotesMask & 0xff));
        // The mask is set before the inhibit is lifted, so no note is taken under the old mask.
        commandEcho(CMD_SET_ENABLE, new byte[] { disabledNotesMask, 0 });
        disabledNotes = disabledNotesMask;
        // Set before lifting the inhibit so an escrow reported at once is stacked, not returned.
        accepting = true;
        commandEcho(CMD_SET_INHIBIT, new byte[] { 0 });
    }

    /**
     * Inhibits the acceptor and polls until it is disabled, so a note already on its way is stacked and counted or
     * returned before this returns.
     */
    public synchronized void stopAccepting() throws JposException {
        logger.debug("stopAccepting()");
        // Cleared first, so a note reaching escrow while stopping is returned.
        accepting = false;
        commandEcho(CMD_SET_INHIBIT, new byte[] { 1 });
        long end = System.currentTimeMillis() + 10000;
        // Ends on DISABLE, on a failure status or after 10 s; escrow and vend valid are still
        // handled by getStatus while this waits.
        while (getStatus() != ST_DISABLE && statusOk() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    /** Reads the firmware and boot firmware versions. */
    public synchronized void requestFWVersion() throws JposException {
        // new String decodes with the platform default charset.
        versionFirmware = new String(request(CMD_VERSION_REQUEST)).trim();
        versionBootFirmware = new String(request(CMD_BOOT_VERSION_REQUEST)).trim();
        logger.debug("firmware '%s', boot firmware '%s'", versionFirmware, versionBootFirmware);
    }

    /**
     * Reads the currency assignment: four bytes per note, escrow code, currency code, base value and exponent (value =
     * base * 10^exponent in the smallest currency unit); unassigned notes have base value 0.
     *
     * @return "currency:value:hardwareIndex,..." e.g. "224:500:2,224:1000:3"
     */
    public synchronized String getCurrency() throws JposException {
        byte[] d = request(CMD_CURRENCY_ASSIGN_REQUEST);
        String s = "";
        // Only whole 4-byte groups are read; trailing bytes are ignored.
        for (int i = 0; i + 3 < d.length; i += 4) {
            int index = (d[i] & 0xff) - ESCROW_BASE;
            int currency = d[i + 1] & 0xff;
            int value = d[i + 2] & 0xff;
            if (index < 1 || index > 8 || value == 0)
                continue;
            // Base value 5 with exponent 2 gives 500.
            for (int e = 0; e < (d[i + 3] & 0xff); e++)
                value *= 10;
            // Kept so hWDepositItem can report the currency of a stacked note.
            currencyOfIndex[index] = currency;
            s += (s.length() > 0 ? "," : "") + currency + ":" + value + ":" + index;
        }
        logger.debug("currency assign: %s", s);
        return s;
    }

    /** Reads the serial number of the acceptor (decimal digits). */
    public synchronized int getSerialNumber() throws JposException {
        String s = new String(request(CMD_SERIAL_NUMBER_REQUEST)).trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "illegal serial number '" + s + "'"));
        }
        return 0;
    }

    /**
     * Resets the acceptor, waits for the end of its initialisation and sets the inhibit and the note mask again as they
     * were.
     */
    public synchronized void reset() throws JposException {
        logger.debug("reset()");
        commandAck(CMD_RESET, new byte[0]);
        long end = System.currentTimeMillis() + 10000;
        int status = getStatus();
        // Waits while the acceptor initialises or reports a power-up code (0x40 to 0x42), at most
        // 10 s.
        while ((status == ST_INITIALIZE || (status >= ST_POWER_UP && status <= ST_POWER_UP_STACKER))
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
            status = getStatus();
        }
        // Restores accepting or inhibit as the service had set it before the reset.
        if (accepting)
            startAccepting(disabledNotes);
        else
            commandEcho(CMD_SET_INHIBIT, new byte[] { 1 });
    }

    /**
     * Prepares the acceptor after enabling: reset, versions, currency assignment (each currency is added to the
     * service's currency lists), and starts the status polling.
     */
    public void init() throws JposException {
        logger.debug("init()");
        synchronized (this) {
            // Starts from not accepting, so the reset leaves the acceptor inhibited.
            accepting = false;
            escrowIndex = 0;
            reset();
            requestFWVersion();
            String currencies = getCurrency();
            if (currencies.length() == 0)
                changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "acceptor has no notes assigned"));
            String[] notes = currencies.split(",");
            for (int i = 0; i < notes.length; i++) {
                // Only the currency code, the first field of each currency:value:index entry, is
                // added.
                changer.addCurrencyCode(Integer.parseInt(notes[i].split(":")[0]));
            }
        }
        // The poller is started once; an init after shutDown starts a new one.
        if (!pollingThreadIsRunning) {
            pollingThreadIsRunning = true;
            pollingThread = new Thread(new Runnable() {
                public void run() {
                    runPoller();
                }
            }, "JCM-PollThread");
            // A daemon thread, so the poller does not keep the JVM running.
            pollingThread.setDaemon(true);
            pollingThread.start();
        }
    }

    /** Stops the status polling. */
    public void shutDown() {
        logger.debug("shutDown()");
        // The poller sees the flag on its next loop and the interrupt cuts its sleep short; it is
        // not joined from its own thread, which would wait on itself.
        pollingThreadIsRunning = false;
        Thread t = pollingThread;
        pollingThread = null;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                // Waits at most 5 s; a poll already in command may still complete its exchange.
                t.join(5000);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Updates the full status from the note counters and queues a StatusUpdateEvent (FULL, NEARFULL or FULLOK) when it
     * differs from the state reported last.
     */
    public synchronized void checkFullStatus() {
        changer.getFullStatusInternal();
        int fullStatus = changer.fullStatus;
        // Only changes are reported; the initial -1 makes the first check report in any case.
        if (fullStatus == oldFullStatus)
            return;
        oldFullStatus = fullStatus;
        // Every state other than FULL or NEARFULL is reported as FULLOK.
        int status = (fullStatus == CHAN_STATUS_FULL || fullStatus == CHAN_STATUS_NEARFULL) ? fullStatus : CHAN_STATUS_FULLOK;
        logger.debug("full status changed to %d", status);
        changer.putEvent(new StatusUpdateEvent(changer, status), null);
    }

    private void runPoller() {
        while (pollingThreadIsRunning) {
            try {
                getStatus();
            } catch (JposException e) {
                // An error does not end polling; the next poll follows after the usual pause.
                logger.error("Exception in Pollthread: " + e);
                changer.statusChange(JPOS_S_ERROR);
            }
            try {
                Thread.sleep(changer.conf_PollingSpeed);
            } catch (InterruptedException e) {}
        }
    }

    // *******************************************************************************************************
    // DCALEventListener`s methods, called on the dcal`s worker thread
    // *******************************************************************************************************

    /**
     * Collects the received bytes and takes out each complete frame with a correct CRC as the answer; bytes before a
     * SYNC and frames with a wrong CRC are dropped.
     */
    public void inputAvailable(byte[] theData, int bytesRead) {
        synchronized (rxLock) {
            // Bytes that do not fit into rxBuffer are dropped.
            for (int i = 0; i < bytesRead && rxPos < rxBuffer.length; i++) {
                rxBuffer[rxPos++] = theData[i];
            }
            // Takes out frames until one is incomplete; drop 0 means wait for more bytes.
            while (rxPos > 0) {
                int drop = 0;
                if ((rxBuffer[0] & 0xff) != SYNC) {
                    drop = 1;
                } else if (rxPos >= 2) {
                    int lng = rxBuffer[1] & 0xff;
                    // A length under 5 cannot hold SYNC, LNG, CMD and CRC, so this SYNC is skipped
                    // as noise.
                    if (lng < 5) {
                        drop = 1;
                    } else if (rxPos >= lng) {
                        int crc = crc16(rxBuffer, 0, lng - 2);
                        // The CRC is compared low byte first, as frame writes it.
                        if ((rxBuffer[lng - 2] & 0xff) == (crc & 0xff) && (rxBuffer[lng - 1] & 0xff) == (crc >> 8)) {
                            // Keeps CMD and DATA only; a later frame in the same input replaces
                            // this answer.
                            answer = new byte[lng - 4];
                            System.arraycopy(rxBuffer, 2, answer, 0, lng - 4);
                            rxLock.notifyAll();
                            drop = lng;
                        } else {
                            logger.error("CRC error in received frame");
                            // Only the SYNC byte is dropped, so a real frame starting inside the
                            // bad one can still be found.
                            drop = 1;
                        }
                    }
                }
                if (drop == 0)
                    break;
                System.arraycopy(rxBuffer, drop, rxBuffer, 0, rxPos - drop);
                rxPos -= drop;
            }
        }
    }

    public void statusUpdateOccurred(int status) {
        logger.debug("statusUpdateOccurred, status=%d", status);
    }

    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
        logger.debug("errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s", errorCode, errorCodeExtended, errorText);
        // Any DCAL error puts the service into error state.
        changer.statusChange(JPOS_S_ERROR);
    }
}
