package com.wn.retail.jpos113.javavend;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.sim.SimMessageBox;

import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

/**
 * Cash Changer JavaPOS Implementation: class CashChangerTLQHw
 * ------------------------------------------------------------
 *
 * This class handles the communication with the device.
 */

public class CashChangerTLQHw implements DCALEventListener, JposConst, CashChangerConst {

    public final static String SVN_REVISION = "$Revision: 2532 $";
    public final static String SVN_DATE     = "$LastChangedDate:: 2010-05-31 17:47:44#$";


    //=========================================================================
    // RECV STATES
    //=========================================================================
    private final int ST_INIT = 0x00;
    private final int ST_STX = 0x01;
    private final int ST_ETX = 0x02;
    private final int ST_ACK = 0x03;
    private final int ST_NAK = 0x04;
    private final int ST_RSP = 0x05;
    private final int ST_CC = 0x06;
    private final int ST_STAT = 0x07;



    //=========================================================================
    // CONSTANTS
    //=========================================================================

    // control  chars:
    private final byte CH_STX = 0x02;   // start
    private final byte CH_ETX = 0x03;	// end
    private final byte CH_EOT = 0x04;	// expect reply
    private final byte CH_ENQ = 0x05;   // host status request
    private final byte CH_ACK = 0x06;   // acknowledge
    private final byte CH_NAK = 0x15;   // no acknowledge
    private final byte CH_CAN = 0x18;

    // timout constants:
    private final int SEND_TOUT = 40000;
    private final int RECV_TOUT = 40000;
    private final int RECV_REBOOT_TOUT = 10000;

    // PDU type constants:
    private final int PDU_INVALID = 0;
    private final int PDU_ACK = 1;
    private final int PDU_NAK = 2;
    private final int PDU_STAT = 3;
    private final int PDU_DATA = 4;


    //=========================================================================
    // INSTANCE DATA
    //=========================================================================
	private byte[] inputData = new byte[200];                // input data buffer
	private int bytesReceived = 0;                           // number of bytes in the buffer
	private volatile boolean responseComplete = false;       // if true, all data of a response
	private int inputState = ST_INIT;                        // the nex expected byte type

    private int currentStatus = 0;                           // current device status
    private char canisterType = '?';                         // type of canister
    private String firmwareVersion = "";                     // the firmwareversion of the device

    private CashChangerMUX changer;                          // the cash changer itself
    private IRetailDevice dcal;                              // device access layer

    private WNLogger logger;                                 // the logger

    // send ACK after status/data responses
    private boolean useAck = true;

    // for hw simulation only:
    String tmp_lastCanisterConfig = "";


    /**
     * Denomination class.
     */
    class Hopper {
        int denom;
        boolean active;
        public Hopper(int denom, boolean active) {
            this.denom=denom;
            this.active=active;
        }
    }

    /**
     * The denominations as read from the device.
     * denominations / active flags (user or hardware/device disabled)
     */
    private  Hopper[] unsortedDenominationsFromDevice = new Hopper[]{ new Hopper(0, true),
                                                                         new Hopper(0, true),
                                                                         new Hopper(0, true),
                                                                         new Hopper(0, true),
                                                                         new Hopper(0, true),
                                                                         new Hopper(0, true)
                                                                        };



    public CashChangerTLQHw(CashChangerMUX changer) {
        this.changer = changer;
        this.logger = changer.logger;
        logger.trace ("CashChangerTLQHw created");
    }

    /**
     * Sets Device access layer.
     * @param dcal
     */
    public void setDCAL(IRetailDevice dcal) {
        this.dcal = dcal;
    }


    /**
     * Rest response state variables.
     */
    private void startCommunication() {
        bytesReceived = 0;
        responseComplete = false;
   	    inputState = ST_INIT;
    }

    /**
     * Send ACK.
     * @throws JposException
     */
    protected void sendAck() throws JposException {
        byte buf[] = new byte[1];

        buf[0] = CH_ACK;

        startCommunication();
        dcal.write(buf, 0, buf.length, SEND_TOUT);
    }


    /**
     * Sets hopper denomination (from device).
     * @param idx hopper index
     * @param denom the denomination
     */
    public void setHopperDenom(int idx, int denom) {
        logger.trace ("SET HOPPER DENOM[%d]=%d", idx, denom);

        // Indexes outside the six hoppers are ignored, so a config with more than six values keeps
        // only the first six.
        if (!(idx>=0 && idx <unsortedDenominationsFromDevice.length)) return;
        unsortedDenominationsFromDevice[idx].denom = denom;
    }

    /**
     * Gets exit cash list as a string, e.g "1,5,50,100".
     * Sort ascending, single values, excluding 0.
     * @return the exit cash as a string containing integer denominations, comma separated.
     */
    String getExitCashList() {
        String e="";
        int[] x = new int[getHopperNumber()];
        int i;

        // copy denominations:
        for (i=0; i<x.length; i++) {
            x[i] = getHopperDenomByIndex(i);
        }

        // sort
        x = Utils.sortIntArray(x, true);

        // delete multiple entries
        int last = 0;
        int max = 0;
        for (i=0; i<x.length; i++) {
            // Works because the array is sorted ascending: equal values sit together, and since
            // last starts at 0, zeros are skipped. {0,0,5,5,1,100} sorts to 0,0,1,5,5,100 and
            // gives "1,5,100". A negative value would be kept.
            if (x[i] != last) x[max++] = last = x[i];
        }

        // make up string
        for (i=0; i<max; i++)
            e += (i==0?"":",") + x[i];

        return e;
    }

    /**
     * Gets hopper denomination by index (unsorted, as read from the device).
     * @param idx
     * @return the denomination, 0 if the index is out of range
     */
    public int getHopperDenomByIndex(int idx) {
        if (!(idx>=0 && idx <unsortedDenominationsFromDevice.length)) return 0;
        return unsortedDenominationsFromDevice[idx].denom;
    }


    /**
     * Disable one denomination.
     * @param denom
     */
    public void disableDenomHopper(int denom) {
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++)
            if (denom == unsortedDenominationsFromDevice[i].denom && unsortedDenominationsFromDevice[i].active) {
                unsortedDenominationsFromDevice[i].active = false;
                return;
            }
    }

    /**
     * Is the denomination disabled?
     * @param denom
     * @return
     */
    public boolean isHopperDenomDisabled(int denom) {
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++)
            if (denom == unsortedDenominationsFromDevice[i].denom && unsortedDenominationsFromDevice[i].active)
                return false;
        // Also true when no hopper holds the denomination at all.
        return true;
    }

    /**
     * Enable all denominations.
     */
    public void enableAllHopper() {
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++)
            unsortedDenominationsFromDevice[i].active = true;
        logger.trace("all hopper enabled");
    }



    /**
     * Gets disabled Hopper (denominations).
     * @return the number of disabled hopper
     */
    public  int getDisabledHopper() {
        int n=0;
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++) {
            if (!unsortedDenominationsFromDevice[i].active) n++;
        }
        return n;
    }


    /**
     * Sends dispense request via serial interface.
     * @param addressChar
     * @param data
     * @throws JposException
     */
    protected void sendDispenseRequest(char addressChar, String data) throws JposException {

        final int len = data.length();
        // Frame is EOT, address, STX, data, ETX, checksum; for "12" that is 3 + 2 + 2 = 7 bytes.
        byte[] buf = new byte[3 + len + 2];

        buf[0] = CH_EOT;
        buf[1] = (byte) addressChar;
        buf[2] = CH_STX;
        buf[3 + len] = CH_ETX;
        for (int i = 0; i < len; i++) {
            // Each char is cut to its low byte, so only single-byte characters go out correctly.
            buf[3 + i] = (byte) data.charAt(i);
        }
        // The checksum covers the data and the ETX but not STX, matching the check in checkPDU.
        byte cc = calcChecksum(buf, 3, len + 1);
        buf[4 + len] = cc;

        startCommunication();
        dcal.write(buf, 0, buf.length,SEND_TOUT);
    }

    /**
     * Sends command request via serial interface.
     * @param addressChar the address char
     * @param cmd the command char
     * @throws JposException
     */
    protected void sendCommandRequest(char addressChar, char cmd) throws JposException {
        byte[] buf = new byte[4];
        buf[0] = CH_EOT;
        buf[1] = (byte) addressChar;
        buf[2] = (byte) cmd;
        buf[3] = CH_ENQ;

        startCommunication();
        // In simulation the state is reset but nothing is written; callers in simulation mode must
        // not wait for a reply, since waitForResponse always fails then.
        if (!changer.conf_isSimulate)
          dcal.write(buf, 0, buf.length, SEND_TOUT);
    }




    /**
     * Sends config request via serial interface.
     * @param addressChar the address char
     * @param canisterCode the config code
     * @throws JposException
     */
    protected void sendConfigReq(char addressChar, int canisterCode) throws JposException {
        byte[] buf = new byte[4];

        buf[0] = CH_EOT;
        buf[1] = (byte) addressChar;
        // Only the low 8 bits of the code are sent, so 0x7f and 0x7e go out as single bytes.
        buf[2] = (byte) (canisterCode&0xff);
        buf[3] = CH_CAN;

        startCommunication();


        if (!changer.conf_isSimulate)
        dcal.write(buf, 0, buf.length, SEND_TOUT);
    }



    /**
     * Waits for a response from the device.
     *
     * @param timeout the timeout to use
     * @throws JposException
     */
    protected byte[] waitForResponse(int timeout) throws JposException {

        logger.trace("waiting for response using timout %d", timeout);

        long start = System.currentTimeMillis();

        // In simulation no bytes ever arrive, so the wait fails at once instead of spending the
        // whole timeout.
        if (changer.conf_isSimulate)
            changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, "Timeout while waiting for response"));

        // Polls every 10 ms; an interrupt only prints and the loop keeps going until the timeout.
        while ((System.currentTimeMillis() - start) < timeout) {
            try {
                if (responseComplete) {
                    // The shared buffer itself is returned, not a copy; it is only valid until the
                    // next request resets and refills it.
                    return inputData;
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ---- timeout occured -------------

        // if this happens the cash changer propably does not respond (unplugged, cable defect)
        changer.cc.logError(JPOS_E_FAILURE, 0, "device does not respond after " + timeout + " milliseconds", "");

        changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, "Timeout while waiting for response"));
        return null;

    }

    /**
     * Getter for numbers of bytes received.
     *
     * @return Returns the bytesReceived.
     */
    private int getBytesReceived() {
        return bytesReceived;
    }



    /**
     * Checks a pdu.
     *
     * @param pdu
     * @param nbytes
     * @param expectedPDU
     * @throws JposException
     */
    private void checkPDU(byte[] pdu, int nbytes, int expectedPDU) throws JposException {

        // PDU type:
        int receivedPDU = PDU_INVALID;

        // ACK/NAK replies are two bytes, status then ACK/NAK; for those pdu[0] is the device
        // status byte, which the callers pass on to setStatus.
        if (nbytes == 2 && pdu[1] == CH_ACK) {
            // ACK received
            receivedPDU = PDU_ACK;
        } else if (nbytes == 2 && pdu[1] == CH_NAK) {
            // NAK received
            receivedPDU = PDU_NAK;
        } else if (nbytes == 4 && pdu[0] == CH_STX && pdu[2] == CH_ETX &&
                ((pdu[1] & 0x40) == 0x40)) {
            // Status received
            receivedPDU = PDU_STAT;
        } else if (nbytes >= 4 && pdu[0] == CH_STX && pdu[nbytes - 2] == CH_ETX) {
            // DATA received
            receivedPDU = PDU_DATA;
        } else {
            changer.goOutOfOrder();
            changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, "communication error: PDU unkonown"));
        }

        if (receivedPDU == PDU_DATA || receivedPDU == PDU_STAT) {
            // The checksum is the XOR of everything after STX up to and including ETX, the same
            // span calcChecksum covers in sendDispenseRequest.
            byte cc = calcChecksum(pdu, 1, nbytes - 2);
            if (pdu[nbytes - 1] != cc) {
                // checksum error
                changer.cc.logError(JPOS_E_FAILURE, 0, "PDU checksum invalid:(got=" + pdu[nbytes - 1] + ",exp=" + cc + ")", "");
                changer.goOutOfOrder();
                changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, "communication error: PDU ckecksum invalid (got=" + pdu[nbytes - 1] + ",exp=" + cc + ")"));
            }

        }

        // NAK is handled before the expected-type check so the device status in pdu[0] still
        // reaches setStatus and may fire events before the exception.
        if (receivedPDU == PDU_NAK) {
            // NAK is a special case, because status must be set
            setStatus(pdu[0]);
            String sErr = "NAK received (propably checksum error)";
            changer.cc.logError(JPOS_E_FAILURE, 0, sErr, "");
            changer.goOutOfOrder();
            changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, sErr));
        }

        // This assumes traceAndThrowJposException throws; the code after each failure branch
        // relies on that to stop.
        if (receivedPDU != expectedPDU) {
            String sErr = "protocol error: unexpected PDU received";
            changer.cc.logError(JPOS_E_FAILURE, 0, sErr, "");
            changer.goOutOfOrder();
            changer.traceAndThrowJposException ( new JposException(JPOS_E_FAILURE, sErr));
        }
    }


    /**
     *  Resets device.
     */
    public synchronized void deviceReset() throws JposException {
        logger.trace ("deviceReset in progress --Cr--");

        if (changer.conf_isSimulate)
            return;
        sendCommandRequest('C', 'r');

        // wait for status char:
        byte[] result = waitForResponse(RECV_TOUT);
        int nbytes = getBytesReceived();

        // Analyse State and check for error:
        checkPDU(result, nbytes, PDU_STAT);

        // For a status frame, the status sits after STX at index 1.
        setStatus(result[1]);

        //send ACK if byte machine is activated(0x40)
        if (useAck) sendAck();

    }

    /**
     * Soft Reboot.
     * @throws JposException
     */
    public synchronized void softReboot() throws JposException {
        logger.trace ("reboot in progress --C ESC --");

        //Reboot only reboots and then sends ACK:

        if (changer.conf_isSimulate)  return;

        sendCommandRequest('C', (char)27);

        // --- now wait for an ok ---
        byte[] result = waitForResponse(RECV_REBOOT_TOUT);
        int nbytes = getBytesReceived();

        // Analyse State and check for error:
        checkPDU(result, nbytes, PDU_ACK);

        // For an ACK reply, byte 0 holds the status, not byte 1.
        setStatus(result[0]);
        changer.cc.logHint(0,0, "device soft reboot done", "");
    }


    /**
     * Clear Error.
     * The response is only traced, errors are ignored.
     * @throws JposException
     */
    public synchronized void readAndClearError() throws JposException {
        logger.trace ("readAndClear in progress --Ce--");

        if (changer.conf_isSimulate)   return;

        try {
            sendCommandRequest('C', 'e');

            // wait , and ignore:
            byte[] result = waitForResponse(RECV_TOUT);
            int nbytes = getBytesReceived();

            // simply trace it:
            if (logger.isTraceEnabled())
                for (int i =0; i < nbytes; i++)
                    logger.trace("clear error reported: "+result[i]);
        } catch (Exception e) {
            // this error may happen if device is in FAILED State
        }
    }


    /**
     * Gets Canister configuration as a (CIM) string.
     * @return
     */
    public String getCIMCanisterConfig() {
        String theConfig="";
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++)
          theConfig += (i==0?"":",") + unsortedDenominationsFromDevice[i].denom;

        // Example: type 'G' with denominations 1,5,10,50,100,200 gives "G-1,5,10,50,100,200".
        // canisterType is the first character of the configuration read at enable ('?' before).
        return ""+canisterType+"-" + theConfig;
    }




    /**
     * Read canister configuration.
     *
     * @throws JposException
     */
    private synchronized void readCanisterConfiguration() throws JposException {
        logger.trace ("reading canister configuration in progress --C\\x7F--");

        String desc = "";

        if (changer.conf_isSimulate) {

            SimMessageBox B = new SimMessageBox();
            JTextField to = new JTextField("");


            String[] sValues= { "EURO1 G=1-5-10-50-100-200-0-0",
                    "EURO2 F=1-2-10-20-100-200-0-0",
                    "UK1   A=1-2-5-10-20-100-0-0",
                    "UK2   B=0-1-5-10-20-100-0-0",

                    "USA1  J=1-5-25-0-0-0-0-0",
                    "USA2  T=1-5-10-25-0-0-0-0",
                    "USA3  X=1-5-25-50-0-0-0-0" };


            JComboBox cb1 = new JComboBox<String>(sValues);

            JComponent[] x = {
                    new JLabel("Select the Canister type (only for CIM data protocol):                               ----"),
                    cb1
            };

            int ret = B.doShow("CashMuxDispenser TLQ Simulator: readCanister ",
                    "Read the canister type from the device  ",
                    x,
                    1);

            // Drops the six-character label before the code, keeping e.g.
            // "G=1-5-10-50-100-200-0-0".
            desc= ((String)(cb1.getSelectedItem())).substring(6);
            tmp_lastCanisterConfig = desc;


            // now set the hopper denoms:
            int pos = desc.indexOf('=');
            // The tokens after '=' go to hoppers in order; the seventh and eighth zeros fall
            // outside the six hoppers and are ignored by setHopperDenom.
            if (pos >= 0) desc = desc.substring(pos+1);
            StringTokenizer st = new StringTokenizer(desc, "-");
            for (int i=0; st.hasMoreTokens(); i++) {
                setHopperDenom(i, Utils.string2Int(st.nextToken(), 0));
            }
        } else {

            sendConfigReq('C', 0x7f);

            byte[] result = waitForResponse(RECV_TOUT);
            int nbytes = getBytesReceived();
            checkPDU(result, nbytes, PDU_DATA);
            // Payload is everything between STX and ETX: skip byte 0 and drop ETX and checksum, so
            // nbytes - 3 characters. For STX 'a' 'b' ETX cc that is "ab".
            desc = new String(result,1,nbytes-3);

            tmp_lastCanisterConfig = desc;
        }

        logger.trace ("\t canister config is \"%s\"", desc);
        if (tmp_lastCanisterConfig.length() > 0) canisterType = tmp_lastCanisterConfig.charAt(0);

        if (!changer.conf_isSimulate && useAck) sendAck();
    }





    /**
     * Sets firmware version.
     * @param version
     */
    private void setFirmwareVersion(String version) {
        logger.trace("Firmware version: %s", version );
        this.firmwareVersion = version;
    }


    /**
     * Gets Firmware-Ident.
     * @return
     */
    public String getIdentifier() {
    	    return this.firmwareVersion ;
    }




    /**
     * Gets Hopper number.
     * @return
     */
    public int getHopperNumber() {
        return 6;
    }




    /**
     *  Read firmware version from device.
     * @throws JposException
     */
    private synchronized void readFirmwareVersion() throws JposException {
        logger.trace ("reading firmware version in progress --Cv--");

        if (changer.conf_isSimulate) {
            setFirmwareVersion("FW test simulation mode");
            return;
        }

        // send command:
        sendCommandRequest('C', 'v');

        // receive data
        byte[] result = waitForResponse(RECV_TOUT);
        int nbytes = getBytesReceived();

        checkPDU(result, nbytes, PDU_DATA);

        // extract firmware version string:
        String version = new String(result, 1, nbytes - 3);

        // sets firmware version
        setFirmwareVersion(version);

    }



    /**
     * Sets status.
     * @param stat
     * @throws JposException
     */

    private void setStatus(byte stat) throws JposException {

        int no = getDisabledHopper();

        // ignore low coin bit from device ?
        if (changer.conf_IgnoreDeviceLowCoinStatus) stat = (byte) (stat & ~0x10);

        // note: "& 0x10" is set if one hopper is not active or "low" reported by device
        // because if no hopper is active, we also have low cash

        if (no > 0) stat |= 0x10; // set "low coin alarm"


        logger.trace ("previous status bits 1GLBMEP: %s", Integer.toBinaryString(currentStatus));
        logger.trace ("current  status bits 1GLBMEP: %s", Integer.toBinaryString(stat));
        logger.trace ("# of hopper disabled: %d", no);

        // check for status change (events)
        checkStatusChange(stat);

        currentStatus = stat;
    }


    /**
     * Read Status from device.
     * @throws JposException
     */
    private synchronized void readStatus() throws JposException {
        logger.trace ("reading status in progress --Cs--");
        byte[] result = null;

        if (changer.conf_isSimulate) {
            SimMessageBox B1 = new SimMessageBox();
            JComponent[] x = {
                    new JLabel("Select delivered Status of the device                                                                         ----"),
                    new JCheckBox("Low Coin Alarm"),
                    new JCheckBox("BUSY dispensing coins"),
                    new JCheckBox("machine error"),
                    new JCheckBox("function error"),
                    new JCheckBox("RS232 parity error")
            };

            int ret = B1.doShow("CashMuxDispenser TLQ Simulator: read Status (machine status) ",
                    "",
                    x,
                    1);

            int st =
                    (((JCheckBox) x[1]).isSelected() ? 16 : 0) +
                    (((JCheckBox) x[2]).isSelected() ? 8 : 0) +
                    (((JCheckBox) x[3]).isSelected() ? 4 : 0) +
                    (((JCheckBox) x[4]).isSelected() ? 2 : 0) +
                    (((JCheckBox) x[5]).isSelected() ? 1 : 0) +
                    64   /// 64 = bit 6, acknowledge
                    ;
            result = null;
            setStatus((byte)st);
        } else {
            sendCommandRequest('C', 's');

            // --- now wait for a status byte ---
            result = waitForResponse(RECV_TOUT);
            int nbytes = getBytesReceived();

            // Analyse State and check for error:
            checkPDU(result, nbytes, PDU_STAT);

            setStatus(result[1]);

            //send ACK if byte machine is activated(0x40)
            if (useAck) sendAck();
        }
    }


    /**
     * Gets general status.
     * @return
     * @throws JposException
     */
    public int getGeneralStatus() throws JposException {
          // first read general status off hardware:
        readStatus();

        // then check for disabled denominations, since we set a flag if denom has 0 coins:
        // (if at least one denom is disabled, we "fake" a device low cash  status=====)
        if ( getDisabledHopper() > 0) {
                // readStatus already sets this through setStatus; this repeats it on the stored
                // value.
                this.currentStatus |= 0x10;
        }
        // Masking removes sign extension: a stored byte is negative when bit 7 is set.
        return currentStatus & 0xFF;
    }


    /**
     * Sets the algorithm.
     * @param type
     * @throws JposException
     */
    private synchronized void setAlgorithm(int type) throws JposException {

        if (changer.conf_isSimulate)
            return;
        sendConfigReq('C', type);

        byte[] result = waitForResponse(RECV_TOUT);
        int nbytes = getBytesReceived();
        checkPDU(result, nbytes, PDU_DATA);
    }

    /**
     * Sets minimum Coins Algorithm.
     * @throws JposException
     */
    public synchronized void setMinCoinsAlgorithm() throws JposException {
        logger.trace ("setting minimal coins algorithm in progress --C\\x7e--");
        setAlgorithm(0x7e);
    }

	/**
	 * Enabes the connected device.
	 *
	 * Resets device, reads canister config, firmware version and status.
	 *
	 */
	public synchronized void enable() throws JposException {
        logger.trace ("device enable in progress");

        // first reset device
        this.deviceReset();

        // read canister config:
        this.readCanisterConfiguration();

        // read firmware version
        this.readFirmwareVersion();

        // enable all denoms:
        this.enableAllHopper();

        // read the status (also checks for disabled denoms
        this.readStatus();
	}



	public synchronized void disable() throws JposException   {
        logger.trace("device disable in progress");

        // resets dispenser
        this.deviceReset();

	}

    /**
     * Internal state machine for input.
     * @param c the received char
     * @return true if a complete response was received
     * @throws JposException
     */
    private boolean checkResponseState(byte c) throws JposException {

        // handle the state:
          switch (inputState) {

              // ---------------------------
              case ST_INIT : {
                  if (c == CH_STX) {
                      inputState=  ST_STX;
                  } else {
                      // possible ACK/NAK sequence:
                      inputState=  ST_STAT;
                  }
                  break;
              }

              //------------------------------
              case ST_STX : {
                  // first byte after STX received, wait for ETX
                  inputState= ST_RSP;
                  break;
              }

              //-------------------------------
              case ST_RSP : {
                  if (c == CH_ETX)
                      inputState = ST_ETX;
                  break;
              }

              // --------------------------------
              case ST_STAT : {
                  // expect ACK or NAK
                  if (c == CH_ACK) {
                      inputState=  ST_ACK;
                  } else if (c == CH_NAK) {
                      inputState=  ST_NAK;
                  }
                  break;
              }

              // ---------------------
              case ST_ETX :
                  // checksum byte follows ETX
                  inputState= ST_CC;
                  break;


              // ST_CC, ST_ACK and ST_NAK fall here too, so any byte after a completed response and
              // before the next startCommunication() takes the device out of order and throws.
              default : {
                  inputState = ST_INIT;
                  changer.goOutOfOrder();
                  changer.traceAndThrowJposException ( new JposException(JPOS_E_ILLEGAL, "State error while parsing PDU"));
              }
          } // switch



          // Completion comes only after the checksum byte of an STX frame or after an ACK/NAK
          // byte; everything in between returns false.
          switch (inputState) {
              case ST_CC:
              case ST_ACK:
              case ST_NAK: {
                  return true;
              }
              default:
                  return false;
          }
    }



    /**
     * Calculates Checksum.
     *
     * @param pdu
     * @param offset
     * @param len
     * @return
     */
    private byte calcChecksum(byte[] pdu, int offset, int len) {
        byte cc = 0;
        for (int i = offset; i < offset + len; i++) {
            cc ^= pdu[i];
        }
        return cc;
    }


    /* =============================================================
     * DCALEventListener api implementation
     * =============================================================
     */

    /**
     * Do deal with received data from device.
     *
     * @param data
     * @param nbytes
     */
    public void inputAvailable(byte[] data, int nbytes) {
    if (nbytes==0) return;
            logger.trace("inputAvailable(): %d byte received, deviceEnabled is %b, ('%s')", nbytes, changer.deviceEnabled, AJavaVendBaseService.transformFromByteArray(data, 0, nbytes));

        try {
            boolean complete = false;
            // append received bytes:
            for (int i = 0; i < nbytes; i++) do {

                // Bytes go in at bytesReceived + i with no bound check; the buffer holds 200
                // bytes, so a longer reply throws ArrayIndexOutOfBounds, which is caught and
                // logged below, and bytesReceived is then not advanced for that chunk.
                inputData[bytesReceived + i] = data[i];
                // responseComplete is only ever set here, after the loop; it is reset by
                // startCommunication() before each request, so a reply that arrives before the
                // request is written is discarded.
                if (checkResponseState(data[i]))
                    complete = true;

            } while (false);

            // The count grows only after the whole chunk is stored, so getBytesReceived() covers
            // every byte that arrived, including any trailing the one that completed the frame.
            // Completion is set only then, so a waiter never sees it with the old count.
            bytesReceived = bytesReceived + nbytes;
            if (complete)
                responseComplete = true;
        } catch (Exception e) {
            logger.error("Error while receiving data: "+e);
            e.printStackTrace();
        }
    }


    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.dcal.DCALEventListener#statusUpdateOccurred(int)
     */
    public void statusUpdateOccurred(int status) {
        logger.debug("statusUpdateOccurred, status=%d", status);
    }

    /* =============================================================
    * other functions
    * =============================================================
     */
   /**
    * Has denomination value?
    * @param value
    * @return
    */
    public boolean hasDenomination(int value) {
        for (int i=0; i < unsortedDenominationsFromDevice.length; i++)
            if (unsortedDenominationsFromDevice[i].denom == value) return true;
        return false;
    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.dcal.DCALEventListener#errorOccurred(int, int, java.lang.String)
     */
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
        logger.debug("errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s", errorCode, errorCodeExtended, errorText);

        // make shure the state is ERROR
        changer.state=JPOS_S_ERROR;

        // send StatusUpdate event
        StatusUpdateEvent evt = new StatusUpdateEvent(this, changer.state);
        changer.putEvent(evt, null);
        logger.debug("errorOccurred returns");
    }

    /**
    * Dispense per amount.
    *  Not used anymore.
    * @param amount
    * @return 0=success, -1 on error
    */
   public synchronized int dispensePerAmount_NOTUSED_ANYMORE(int amount) throws JposException {

       logger.trace ("dispensePerAmount(%d): dispense per amount in progress, amount %d",amount, amount);

       if (amount <= 0) return 0; // nothing to do

       byte[] result;
       int nbytes;
       String dispenseString = String.valueOf(amount);

       // Each dispense starts from a device reset.
       this.deviceReset();

       // sned dispense command
       sendDispenseRequest('C', dispenseString );

       // --- now wait for an ok or error ---
       result = waitForResponse(RECV_TOUT);
       nbytes = getBytesReceived();

       // Analyse State and check for error:
       checkPDU(result, nbytes, PDU_ACK);

       // result will contain the status:
       setStatus(result[0]);

       // Bit 0x20 in the status byte of the ACK reply marks a successful dispense.
       if ((result[0] & 0x20) == 0x20) {
           // success !
           logger.trace("dispense was successful");
           return 0;
       } else {
           logger.trace("dispense has failed");
           return -1;
       }
   }



    /**
     * Dispense per Denomiantion, named "bin".
     *
     * @throws JposException jpos exception classes, like timeout
     * @return  0 if ok; if the hopper is empty (disabled), 1 is returned.
     *          The number of coins dispensed is in payedCount[0].
     */
    public synchronized int dispenseOneBin(int denom, int count, int[] payedCount, boolean isReverse) throws JposException {
      payedCount[0]=0;
      int rest=count;

        logger.trace ("dispenseOneBin():dispense %d * %d denomination in progress", count,denom);

      // Each pass asks for at most 9 coins, since the device takes one digit per hopper; 23 coins
      // take three passes: 9, 9, 5.
      while (payedCount[0]<count) {

        int foundHopperIdx = -1;

        // The device is reset before every pass of at most 9 coins.
        this.deviceReset();

        byte[] result; // needed to analyse result  PDUs
        int nbytes;
        int no = 0;
        String dispenseString = "";

        // Checked on each pass, since a failed pass before this one may have disabled the hopper.
        if (isHopperDenomDisabled(denom)) {
            logger.trace(" dispenseOneBin()-Start was not successful, hopper with denom %d is empty (better: disabled)", denom);
            return 1;
        }

        // build up bitstring
        for (int cnt = 0; cnt < unsortedDenominationsFromDevice.length;cnt++) {
            // With isReverse the hoppers are searched from the last index down, so the
            // highest-indexed active hopper with this denomination is used when several hold it.
            int idx = isReverse ? unsortedDenominationsFromDevice.length - cnt - 1 : cnt;
            // Only the first matching hopper gets a count; every other position, including a
            // matching inactive one, gets "0".
            if (foundHopperIdx < 0 && denom == unsortedDenominationsFromDevice[idx].denom) {
                // found hopper idx
                if (unsortedDenominationsFromDevice[idx].active) {     // check not needed, since isHopperDenomDisabled(denom) existiert. But safe.
                    foundHopperIdx = idx;
                    if (rest > 9)  {
                       dispenseString += "9";
                       no = 9;
                    } else {
                       dispenseString += "" + rest;
                       no = rest;
                    }
                } else {
                    dispenseString += "0";
                }

            } else dispenseString += "0";
        }


        // fill up with 0 if needed
        while (dispenseString.length() < 8) dispenseString += "0";

        byte dispenseResult = 0;  //status bits of the device
   //===============SEND REQUEST================
        if (!changer.conf_isSimulate) {
            sendDispenseRequest('P', dispenseString);

            result = waitForResponse(RECV_TOUT);
            nbytes = getBytesReceived();
            checkPDU(result, nbytes, PDU_ACK);
            // The status byte before the ACK is kept as the result of the pass.
            dispenseResult = result[0];
        } else {
            System.out.println("dispenseOneBin(): CashChangerTLQHw-Simulation: dispenseString='" + dispenseString + "'");
            dispenseResult = 0;  /// no error messages in simulation
        }
   //===============END SEND REQUEST===========

        logger.trace("dispenseOneBin(): current status 1GLBMEP: "+Integer.toBinaryString(dispenseResult));

        // The machine error bit is cleared and not treated as fatal; checkStatusChange also only
        // logs it.
        if ((dispenseResult&0x04)==0x04) {
            logger.trace("dispenseOneBin(): machine error bit is set, maybe jam or bin empty");
            readAndClearError();
        }

        int timeCount = 0;
        // Up to 100 polls 100 ms apart, about 10 s plus the time of each status read; after that
        // the code goes on even if the device is still busy.
        while (timeCount<100) {   // spend time until not busy anymore and maxsec = = 10000ms = 10s
            readStatus();
            logger.trace("dispenseOneBin() current Status  is 0x%s (0x08=busy)", Integer.toHexString(this.currentStatus));
            if ((this.currentStatus & 0x08) == 0 )  break;
            timeCount++;
            try {
               Thread.sleep(100);
               } catch (InterruptedException e)
               {
                  e.printStackTrace();
               }
        }
   //===============END CHECK FOR NOT BUSY================

 //============CHECK ORDERED AND DISPENSED COINS===========

        String given = "";
        if (!changer.conf_isSimulate) {
          sendCommandRequest('C','d');  //read the dispensed coins
          byte [] result2 = waitForResponse(RECV_TOUT);
          nbytes = getBytesReceived();
          checkPDU(result2, nbytes, PDU_DATA);
          given = new String(result2, 1, nbytes - 3);  // extract result string (cut off start byte, ETX, checksum)
        } else {
           // simulation mode: simply tkae requested string:
           given = dispenseString;
        }

        logger.trace("coins really dispensed per denomination for this request(=%s): %s", dispenseString, given);

        // Checking number of coins really dispenced:
        // was String given, (exactly) what we expected?
        while (given.length() < dispenseString.length()) given += "0";

        if (!dispenseString.equals(given)) {
            // NOT(dispenseString equals given) =====  so we NOT succeeded. Empty hopper, but no
            // coins dispensed. disable hopper:
            unsortedDenominationsFromDevice[foundHopperIdx].active=false;
            changer.cc.logHint(0, 0, "hopper with denom "+denom+" disabled since empty.","");
            // Setting the low-coin bit makes setStatus fire the near-empty event even if the
            // device did not report it.
            dispenseResult |= 0x10;   // set bit for "low coin alarm"
            setStatus(dispenseResult);

            logger.trace("dispense was not successful, hopper with denom %d is empty", denom);

  //         now make out the payoffcount
            byte[] x = given.getBytes();
            // Only the last non-zero digit is added, taken from its low 4 bits; for ASCII '0'..'9'
            // this gives 0..9. With one active hopper that digit is the count paid in this pass.
            for (int k = x.length-1; k >=0; k--) {  // get backwards the first element != 0 = lowest there is some payoffcoins
               if ((x[k]&0x000F) != 0) {
                  payedCount[0] += x[k] & 0x000F;
                  break;
               }
            }

            logger.trace("dispensePerOneBin() -> 1");
            return 1;

        } else {
           logger.trace("ok: requested=%s given=%s", dispenseString, given);
        }
 //======CHECK ORDERED AND DISPENSED END==========

        // result will contain the status for last loop
        setStatus(dispenseResult);

        // On success the full pass count is booked; the loop ends once payedCount[0] reaches
        // count.
        payedCount[0] += no;
        rest -= no;
     }  //while sum...
        logger.trace("dispensePerOneBin() -> 0");
        return 0;
   }


   /**
     * Check to see if the status bits have changed
     * If so, generate an event
     *
     */
   private synchronized void checkStatusChange(byte status) throws JposException {
      boolean lowcoin = (status & 0x10) == 0x10;
      boolean funct =   (status & 0x02) == 0x02;
      boolean parity =  (status & 0x01) == 0x01;
      boolean jam =     (status & 0x04) == 0x04;

      /*  Status bits:
       msb: always "1", since bit6 is ACK
            |   low coins
            |   | BUSY      (busy = 1, not busy =0: for reboot mode. result is sent automatically to host)
            |   |    | machine error, e.g exit blocked, bin empty, mechanical failure, jam
            |   |    |     | function error e.g. no response from slave
            |   |    |     |    | parity error
            "1   1   1   1   1   1" msb
          */


      //================== LOW COIN STATUS ====================
      {
         int REF = changer.ref_CHAN_STATUS_NEAREMPTY;
         // Near-empty is signalled only on the change into that state, so repeated low-coin reads
         // send no new events.
         if( changer.deviceStatus != REF && lowcoin ) {
            changer.deviceStatus = REF;
            logger.trace("Low coin condition");
            StatusUpdateEvent evt = new StatusUpdateEvent(this,changer.deviceStatus);
            changer.putEvent(evt, null);
         }
         // Any non-zero device status is taken back to 0 with an EMPTYOK event once low coin
         // clears.
         if((changer.deviceStatus !=0) && !lowcoin) {
            changer.deviceStatus = 0;
            logger.trace("Status satisfactory");
            StatusUpdateEvent  evt = new StatusUpdateEvent(this,CHAN_STATUS_EMPTYOK);
            changer.putEvent(evt, null);
         }
      }

      if (funct || parity || jam) {
          // Parity is checked before function error, so when both bits are set only the parity
          // exception is raised.
          if (parity) {
              changer.cc.logError(JPOS_E_ILLEGAL,0, "StatusCheck: parity error detected.", "");
              changer.traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "Parity error detected"));
          }

          if (funct) {
              changer.cc.logError(JPOS_E_ILLEGAL, 0, "StatusCheck: function error detected.", "");
              changer.traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, "Function error detected"));
          }

          if (jam) {
              changer.cc.logHint(0,0, "StatusCheck: amchine error detected.","(possible reason:  jam condition, exit blocked, bin empty): ignored,");
              logger.trace("Machine error detected (possible reason:  jam condition, exit blocked, bin empty): ignored, since Firmware >= 1.38 reports this also for empty bins");

          }
      }

   }






}
