package com.wn.retail.jpos113.javavend;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.util.StringTokenizer;

import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Connects the JavaPOS Cash changer service to the DCAL interface. The main interface to the hardware. It connects at
 * its bottom to some DCAL and at its top to the ACashChangerBaseService descendant.
 * 
 */

public class CashChangerMCSHw implements DCALEventListener, JposConst, CashChangerConst {

    /** if debug mode is enabled */
    private static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.CashChanger");

    public static final String SVN_REVISION = "$Revision: 2532 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2010-05-31 17:47:44#$";

    // Are we a cashchangerMUX?
    private boolean isMUX = false;
    private int blockNo = 0;
    private boolean syncMode = false;
    private boolean easyMode = false;
    private boolean commandAnswer = false;
    private volatile byte[] inputData = new byte[200];
    private byte[] tmpInputData = new byte[400];
    private int tmpInputDataPos = 0;
    private byte[] syncCommand = { (byte) 0x9 };
    private byte[] lastCommand;
    private boolean commandAccepted = false;
    private volatile boolean resultReady = false;

    private ACashChangerBaseService changer;

    /* Pointer to the logger, which is used to write tracing information */
    private WNLogger logger;
    private boolean pollingThreadIsRunning = false;

    /**
     * Runs the poll loop off the caller's thread. It stops when pollingThreadIsRunning becomes
     * false.
     */
    class PollThread extends Thread {
        CashChangerMCSHw owner;

        public PollThread(CashChangerMCSHw owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.runPoller();
        }
    }

    private PollThread pollingThread = null;
    private boolean deliverKassette = true;
    private boolean motorMoved = false;
    /* the DCAL used to talk to the device */
    private IRetailDevice dcal;
    int lastChangerFullStatus = 0;

    /**
     * Keeps the parameters of the last reset, so that reset() and later routing can use them
     * again.
     */
    class LastValues {
        String initValues;
        int recycling;
        int[] routing;
        int[] defrouting;
        byte[] enabledBytes;
    };
    LastValues lastValues = new LastValues();

    public CashChangerMCSHw(ACashChangerBaseService changer) {
        this.changer = changer;
        // A MUX changer skips the hopper checks in enable and in the poll loop.
        if (changer instanceof CashChangerMUX)
            isMUX = true;
        logger = changer.logger;
        logger.trace("CashChangerMCSHw created");
    }

    public void setDCAL(IRetailDevice dcal) {
        this.dcal = dcal;
    }

    /**
     * Waits until an answer from the device is ready.
     * 
     * @param timeout
     *            the maximum time to wait for data
     * @return the data read from the device as a byte[]
     * 
     * @throws JposException
     *             if there were problems with waiting for the answer (e.g. timeout)
     */
    private byte[] waitForAnswer(int timeout) throws JposException {
        logger.debug("waiting for result with timout %d", timeout);
        long start = System.currentTimeMillis();
        // Checks every 10 ms whether inputAvailable has flagged a complete answer. On timeout the
        // failure goes through the changer's trace and throw helper.
        while ((System.currentTimeMillis() - start) < timeout) {
            try {
                if (!resultReady) {
                    Thread.sleep(10);
                } else {
                    // This is the array last filled by inputAvailable. It holds only the payload,
                    // without the frame header, ETX or checksum.
                    return inputData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        changer.traceAndThrowExceptionFromDCAL(new JposException(JPOS_E_FAILURE), "Timeout while waiting for answer");
        return null;
    } // waitForAnswer


    /**
     * Enable the Cash Changer.
     * <p>
     * Performs the following actions:
     * <ul>
     * <li>send an enable command to the device
     * <li>start the polling thread, which is needed for the kassette check and for detecting the coins being put into
     * the device by a user.
     * </ul>
     * 
     * @throws JposException
     *             if there is an error while trying to enable the changer (i.e. the hardware is not reachable)
     */
    public synchronized void enable() throws JposException {
        // Remember changerstate before trying to enable
        lastChangerFullStatus = changer.fullStatus;

        logger.debug("enable() called");

        if (pollingThreadIsRunning) {
            logger.warn("enable() returns (was already enabled)");
            return;
        }

        // A: enable
        sendCommand("A");
        byte[] result = waitForAnswer(4000);

        // The polling thread only starts on the answer "A1". A repeated enable returns early
        // because the thread is already running.
        if (result == null || result.length < 2 || result[0] != 'A' || result[1] != '1') {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Enable not successfull"));
        }
        else {
            pollingThreadIsRunning = true;
            pollingThread = new PollThread(this);
            pollingThread.start();
        }

        // A MUX changer does not check its hoppers here, and neither does the poller.
        if (!isMUX)
            checkHoppers();
        checkBox(true);
        logger.debug("enable() returns");
    }

    /**
     * Disable the Cash Changer. Actions taken:
     * <ul>
     * <li>send "Disable" to device,
     * <li>stop the polling thread
     * </ul>
     * 
     * @throws JposException
     *             if there is an error while trying to disable the changer (i.e. the hardware is not reachable)
     */
    public synchronized void disable() throws JposException {
        logger.debug("disable(): called");

        if (!pollingThreadIsRunning) {
            logger.warn("disable() returns (was already disabled)");
            return;
        }

        // B: disable
        sendCommand("B");
        byte[] result = waitForAnswer(4000);
        if (result[0] != 'B' || result[1] != '1') {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Disable not successfull"));
        } else {
            // Clearing the flag makes runPoller leave its loop. Waiting up to 10 s lets a poll in
            // progress finish; wait releases this object's monitor for it. The poller itself
            // (disabling on a full box) does not wait for itself.
            pollingThreadIsRunning = false;
            try {
                for (int i = 0; i < 1000 && pollingThread != Thread.currentThread() && pollingThread.isAlive(); i++)
                    this.wait(10);
            } catch (InterruptedException e) {}

        }
        // Wait a little before returning
        try {
            // wait releases this object's monitor during the pause, so synchronized calls from the
            // poller can still finish.
            this.wait(1600);
        } catch (Exception e) {}

        logger.debug("disable() returns");
    }

    /**
     * Dispense the requested amount of the given denominaton. The timeout for the answer of the device is extended to
     * match the dispensing period.
     * 
     * @param moneyType
     *            the desired denomination
     * @param count
     *            the amount of the denomination
     * @return the amount of coins NOT delivered
     * 
     */
    public synchronized int dispense(MoneyType moneyType, int count) throws JposException {

        // The count goes to the device as two bytes, high and low. For 300 coins that is high = 1,
        // low = 44.
        int high = count / 256;
        int low = count % 256;

        int errorCount = 0;

        logger.debug("dispense(): called width parameters: D%d%d%d", moneyType.hopperid, high, low);

        byte[] cmd = new byte[4];
        cmd[0] = 'D';
        cmd[1] = (byte) ('0' + moneyType.hopperid);
        cmd[2] = (byte) high;
        cmd[3] = (byte) low;

        // remember the "DispenseJob" for later use
        DispenseJob dispenseJob = new DispenseJob(moneyType, count);

        sendCommand(cmd); // send D-Command to device
        // The timeout grows with the count. Ten coins allow 20000 + 10 * 350 = 23500 ms.
        byte[] result = waitForAnswer(20000 + count * 350);

        // Retrieve answer and calculate count of coins taken over from the device
        int deliveredCoins = ((result[2] & 0xff) * 256) + (result[3] & 0xff);

        // Well, the device states,
        // that deliveredCoins amount of coins of denomination moneyType
        // was STARTED to be delivered.
        // Assume, that all of them made it into the user hands :-)
        if (deliveredCoins == dispenseJob.count) {

            // everything is fine.
            // Count down the available money by the deliveredCoins count
            dispenseJob.moneyType.setCount0(dispenseJob.moneyType.getCount() - deliveredCoins);
            // The memory file is written after every dispense so that the counts survive a
            // restart.
            String Sret = MoneyType.save(changer.memoryFileName, changer.moneyTypes);
            if (Sret != null) {
                changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "dispense(): Can not save memoryfile: "
                        + changer.memoryFileName + ":" + Sret));
            }
            logger.debug("dispense() returns successful");
            return 0;
        }

        // On a partial delivery the stored count is still lowered by the coins started, so the
        // memory file follows the device. The shortfall is returned to the caller.
        errorCount = dispenseJob.count - deliveredCoins;
        logger.error("dispense() was NOT successfull, %d Coins could not be delivered !", errorCount);
        // Count down the available money by the deliveredCoins count
        dispenseJob.moneyType.setCount0(dispenseJob.moneyType.getCount() - deliveredCoins);
        String Sret = MoneyType.save(changer.memoryFileName, changer.moneyTypes);
        if (Sret != null) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "dispense(): Can not save memoryfile: "
                    + changer.memoryFileName + ":" + Sret));
        }
        return errorCount;
    } // dispense

    /**
     * Sends the get money command (E) to the device.
     * 
     * @throws JposException
     *             if the device does not confirm the command
     */
    public synchronized void getMoney() throws JposException {
        logger.debug("getMoney(): called");
        sendCommand("E");
        byte[] result = waitForAnswer(10000);
        if (result[0] == 'E' && result[1] == '1') {
            logger.debug("getMoney() was successfull");
        } else {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "GetMoney not successfull"));
        }
    } // getMoney

    /**
     * get hardware/software id of cash changer.
     * 
     * @return A string containing the result.
     */
    public synchronized String getIdentify() throws JposException {
        logger.debug("getIdentify(): called");
        sendCommand("I");
        String result = new String(waitForAnswer(4000));
        logger.debug("getIdentify() was successfull, result: %s", result);
        return result;
    } // getIdentify

    /**
     * Polls the device for inserted coins.
     * <p>
     * Returns the value reported by the device, 0 if there are no coins, or a negative value for the special answers
     * 0xFC (-4), 0xFD (-2), 0xFE (-3) and 0xFF (-1).
     * </p>
     */
    private synchronized int pollForCoins() throws JposException {

        logger.debug("pollForCoins(): called");
        // Give the device some time after the motor was moved

        if (motorMoved) {
            // The flag is cleared before sleeping, so only the first poll after a motor move waits
            // the extra 2 s.
            motorMoved = false;
            try {
                Thread.sleep(2000);
            } catch (Exception e) {}
        }

        sendCommand("P");
        byte[] result = waitForAnswer(15000);
        int finalResult = 0;

        // Byte 1 of the answer holds the poll result. Values 0 to 15 are passed through. Note that
        // 0xFD maps to -2 and 0xFE to -3, and runPoller relies on exactly these numbers.
        switch (result[1]) {
        case 0:
            finalResult = 0;
            break;
        case 1:
            finalResult = 1;
            break;
        case 2:
            finalResult = 2;
            break;
        case 3:
            finalResult = 3;
            break;
        case 4:
            finalResult = 4;
            break;
        case 5:
            finalResult = 5;
            break;
        case 6:
            finalResult = 6;
            break;
        case 7:
            finalResult = 7;
            break;
        case 8:
            finalResult = 8;
            break;
        case 9:
            finalResult = 9;
            break;
        case 10:
            finalResult = 10;
            break;
        case 11:
            finalResult = 11;
            break;
        case 12:
            finalResult = 12;
            break;
        case 13:
            finalResult = 13;
            break;
        case 14:
            finalResult = 14;
            break;
        case 15:
            finalResult = 15;
            break;
        case -4: // 0xFC
            finalResult = -4;
            break;
        case -3: // 0xFD
            finalResult = -2;
            break;
        case -2: // 0xFE
            finalResult = -3;
            break;
        case -1: // 0xFF
            finalResult = -1;
            break;
        // Other byte values are read unsigned, so they come out as positive results.
        default:
            finalResult = result[1] & 0xff;
            break;
        }

        if (finalResult == -2) {
            logger.warn("pollForCoins() error ! Result: " + result[1]);
        } else if (finalResult > 0) {
            logger.debug("pollForCoins() result: " + finalResult);
        }
        return finalResult;
    } // pollForCoins

    /**
     * Retrieves the general hardware status of the Cash Changer.
     * 
     * @return 0 if all is ok, 1 if at least one hopper is at low level, -1 on error
     * 
     * @throws JposException
     *             if there problems retrieving the status
     */
    public synchronized int getGeneralStatus() throws JposException {
        logger.debug("getGeneralStatus(): called");
        sendCommand("S1");

        byte[] result = waitForAnswer(4000);

        if ((result[0] == 'S') && (result[1] == '1') && (result[2] == '0')) {
            logger.debug("getGeneralStatus() was successfull, result OK");

            return 0;
        } else if ((result[0] == 'S') && (result[1] == '1') && (result[2] == '1')) {
            logger.debug("getGeneralStatus() was successfull, result OK, but at least one hopper at low level");

            return 1;
        } else if ((result[0] == 'S') && (result[1] == '1') && (result[2] == '2')) {
            logger.debug("getGeneralStatus() was successfull, result no ok checking detail status");
            int detail = getDetailStatus();
            // A detail status of 0x0800 counts as OK, like 0.
            if (detail == 0 || detail == 0x0800) {
                return 0;
            }
            logger.error("detailstatus says error: %d", detail);
            return -1;
        } else {
            logger.error("getGeneralStatus() was NOT successfull");
        }
        return -1;
    } // getGeneralStatus

    /**
     * Queries the hopper status of the Cash Changer. The answer is not evaluated.
     * 
     * @throws JposException
     *             if communication with Cash Changer went wrong
     */
    private synchronized void getHopperStatus() throws JposException {
        logger.debug("getHopperStatus(): called");

        sendCommand("S5");
        waitForAnswer(4000);
    } // getHopperStatus

    /**
     * Retrieves the detail status of the Cash Changer.
     * 
     * @return the detail status built from the two status bytes of the answer
     * 
     * @throws JposException
     *             if communication with Cash Changer went wrong
     */
    public synchronized int getDetailStatus() throws JposException {
        logger.debug("getDetailStatus(): called");

        sendCommand("S2");
        byte[] resultBytes = waitForAnswer(4000);

        byte x = resultBytes[2];
        byte y = resultBytes[3];
        // The two status bytes are joined as high byte * 256 + low byte.
        int result = ((x & 0xff) * 256) + (y & 0xff);

        logger.debug("getDetailStatus() was successfull, result %d", result);

        return result;
    } // getDetailStatus

    /**
     * Retrieves the status of the coin detector
     * 
     * @return the status of the coin detector
     * 
     * @throws JposException
     *             if there were problems getting the coin detector status
     */
    public synchronized byte[] getCoinDetectorStatus() throws JposException {
        logger.debug("getCoinDetectorStatus(): called");

        sendCommand("S6");
        byte[] resultBytes = waitForAnswer(4000);

        logger.debug("S6 command answers: %s", AJavaVendBaseService.transformFromByteArray2(resultBytes, 0, resultBytes.length));

        logger.debug("getCoinDetectorStatus() was successful, result " + resultBytes);
        return resultBytes;
    } // getCoinDetectorStatus

    /**
     * Sends the move motor command (X) to the device.
     * 
     * @throws JposException
     *             if the device does not confirm the command
     */
    public synchronized void moveMotor() throws JposException {
        logger.debug("moveMotor(): called");
        // The flag makes the next pollForCoins wait 2 s before polling.
        motorMoved = true;

        sendCommand("X");
        byte[] result = waitForAnswer(4000);
        if ((result[0] != 'X') || (result[1] != '1')) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Move Motor not successfull"));
        }

        logger.debug("moveMotor() returns");
    } // moveMotor

    /**
     * Sends the reset money command (Z) to the device.
     * 
     * @throws JposException
     *             if the device does not confirm the command
     */
    public synchronized void resetMoney() throws JposException {
        logger.debug("resetMoney(): called");
        sendCommand("Z");
        byte[] result = waitForAnswer(8000);

        if (result[0] == 'Z' && result[1] == '1') {
            logger.debug("resetMoney() was successfull");
        } else {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Reset Money not successfull"));
        }
    } // resetMoney

    /**
     * Sends a command to the Device. The method calculates all the necessary additional information , as e.g. the block
     * number and the checksum, and sends the data to the device asynchronously. The answer of the device to the command
     * is not read in this method.
     * 
     * @param command
     *            the actual command string
     * 
     * @throws JposException
     *             if there were problems communicating with the hardware during send
     */
    private void sendCommand(String command) throws JposException {
        if (command == null)
            return;
        byte[] Data = new byte[5 + command.length()];
        int Checksumme = 0;
        Data[0] = 0x02;
        Checksumme = Checksumme + Data[0];
        Data[1] = (byte) ('0' + blockNo);
        Checksumme = Checksumme + Data[1];
        Data[2] = (byte) command.length();
        // Each frame is STX (0x02), block digit '0'..'9', payload length, payload, ETX (0x03) and
        // a checksum byte. For "A" the sum is 0x02 + 0x30 + 0x01 + 0x41 + 0x03 = 0x77, so the
        // frame is 02 30 01 41 03 77.
        Checksumme = Checksumme + Data[2];
        for (int i = 0; i < command.length(); i++) {
            Data[3 + i] = (byte) command.charAt(i);
            Checksumme = Checksumme + Data[3 + i];
        }
        Data[3 + command.length()] = 0x03;
        Checksumme = Checksumme + Data[3 + command.length()];
        // Only the low byte of the sum is sent. Payload bytes above 0x7F add negative values here,
        // but the low byte comes out the same as with unsigned addition.
        Data[4 + command.length()] = (byte) (Checksumme & 0xff);
        setLastCommand(command.getBytes());
        // The receive state is cleared before the write because the answer arrives on the DCAL
        // worker thread and may come before write returns.
        tmpInputDataPos = 0;
        commandAccepted = false;
        resultReady = false;
        dcal.write(Data, 0, Data.length, 2000);
        // The block number runs 0 to 9 and then wraps. It is set back to 0 after every sync and
        // reset.
        blockNo++;
        if (blockNo == 10)
            blockNo = 0;
    }

    /*
     * Remember, what was sent just now
     * Needed for performing an repeat after send a SYNC
     * 
     */
    private void setLastCommand(byte[] data) {
        lastCommand = new byte[data.length];
        System.arraycopy(data, 0, lastCommand, 0, data.length);
    }

    /**
     * Sends a command to the Device. The method calculates all the necessary additional information , as e.g. the block
     * number and the checksum, and sends the data to the device asynchronously. The answer of the device to the command
     * is not read in this method.
     * 
     * @param command
     *            the actual command bytes
     * 
     * @throws JposException
     *             if there were problems communicating with the hardware during send
     */
    private void sendCommand(byte[] command) throws JposException {
        byte[] Data = new byte[5 + command.length];
        int Checksumme = 0;
        // Same framing and checksum as the String variant, for payloads that hold raw byte values
        // such as routing or register data.
        Data[0] = 0x02;
        Checksumme = Checksumme + Data[0];
        Data[1] = (byte) ('0' + blockNo);
        Checksumme = Checksumme + Data[1];
        Data[2] = (byte) command.length;
        Checksumme = Checksumme + Data[2];
        for (int i = 0; i < command.length; i++) {
            Data[3 + i] = command[i];
            Checksumme = Checksumme + Data[3 + i];
        }
        Data[3 + command.length] = 0x03;
        Checksumme = Checksumme + Data[3 + command.length];
        Data[4 + command.length] = (byte) (Checksumme & 0xff);
        tmpInputDataPos = 0;
        commandAccepted = false;
        resultReady = false;
        // The raw bytes are kept so that inputAvailable can send the command again after a resync.
        setLastCommand(command);
        dcal.write(Data, 0, Data.length, 2000);
        blockNo++;
        if (blockNo == 10)
            blockNo = 0;
    }// sendCommand
    
    /**
     * performs a reset of the cash changer device with the last used values
     * 
     * @throws JposException
     *             if there was some error with the reset function
     */
    public synchronized void reset() throws JposException {
        reset(null, null, -1, null, null);
    }
    
    /**
     * performs a reset of the cash changer device
     * 
     * @throws JposException
     *             if there was some error with the reset function
     */
    public synchronized void reset(String initValues, byte[] enableBytes, int recycling, int[] routing, int[] defrouting)
            throws JposException {

        logger.debug("reset(): called");

        // Null or negative arguments keep the values from the previous reset. The no-argument
        // reset depends on this, so a first reset must pass initValues and enableBytes.
        if (initValues != null)
            lastValues.initValues = initValues;
        if (recycling >= 0)
            lastValues.recycling = recycling;
        if (routing != null)
            lastValues.routing = routing;
        if (defrouting != null)
            lastValues.defrouting = defrouting;
        if (enableBytes != null)
            lastValues.enabledBytes = enableBytes;

        // init sends the sync and writes the register values before the reset byte is sent.
        init();
        byte[] data = new byte[1];
        data[0] = 0x0c;
        easyMode = true;
        resultReady = false;
        dcal.write(data, 0, 1, 5000);

        // The reset byte is marked as the last command so that a resync in inputAvailable sends
        // the reset byte again instead of resending a framed command.
        lastCommand[0] = data[0];

        byte[] result = waitForAnswer(30000);
        // The reset answer is a single byte, 0x06 for success. The 10 s pause gives the device
        // time to finish resetting before the next command.
        blockNo = 0;
        try {
            Thread.sleep(10000);
        } catch (Exception e) {}

        logger.debug("reset() returns");
        if (result[0] != 0x06) {
            changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "Reset not successfull"));
        }

        logger.debug("Enabling denominations");
        byte[] denomData = new byte[5];
        // Command 0x72 takes the four enable bytes in reverse order of the array.
        denomData[0] = (byte) 0x72;
        denomData[1] = lastValues.enabledBytes[3];
        denomData[2] = lastValues.enabledBytes[2];
        denomData[3] = lastValues.enabledBytes[1];
        denomData[4] = lastValues.enabledBytes[0];

        String s = "Enabling denominations : " + (denomData[0] & 0xFF) + "," + (denomData[1] & 0xFF) + ","
                + (denomData[2] & 0xFF) + "," + (denomData[3] & 0xFF) + "," + (denomData[4] & 0xFF);
        if (debug)
            System.out.println(s);
        logger.debug(s);

        sendCommand(denomData);

        result = waitForAnswer(15000);
        logger.debug("Enabling finished");

    }// reset

    /**
     * Checks if the cash box is full.
     * <p>
     * Reads out the detail status, and evaluates the box full bit in the status frame.
     * </p>
     * 
     * @throws JposException
     *             if there were problems with reading the status
     */
    public synchronized void checkBox(boolean sendEvent) throws JposException {
        checkBox(sendEvent, true);
    }

    /**
     * Checks if the cash box is full.
     * <p>
     * Reads out the detail status, and evaluates the box full bit in the status frame.
     * </p>
     * 
     * @param withHWStatusQuery
     *            if set to false, the detail status (S2) is not queried from the device
     * @throws JposException
     *             if there were problems with reading the status
     */
    protected synchronized void checkBox(boolean sendEvent, boolean withHWStatusQuery) throws JposException {

        logger.debug("checkBox(): called");

        changer.getFullStatusInternal();

        // S2 is skipped when the box is already counted full, or when the caller passes false, as
        // the poller does after coins arrive.
        if (changer.fullStatus != CHAN_STATUS_FULL && withHWStatusQuery) {
            sendCommand("S2");
            byte[] resultBytes = waitForAnswer(4000);

            // Sniff the box full bit
            if ((resultBytes[2] & 1) == 1) {
                changer.fullStatus = CHAN_STATUS_FULL;
            }
        }

        if (changer.fullStatus == CHAN_STATUS_FULL) {
            logger.warn("Moneybox full (%d)", changer.conf_FullThreshold);
            // Events are only sent when the state differs from the last one seen, so repeated
            // checks do not repeat the event. A newly full box also disables the changer. Its
            // errors are swallowed so the event still stands.
            if (sendEvent && lastChangerFullStatus != changer.fullStatus) {
                StatusUpdateEvent evt = new StatusUpdateEvent(this, CHAN_STATUS_FULL);
                changer.putEvent(evt, null);
                try {
                    disable();
                } catch (JposException jex) {}
            }

        } else if (changer.fullStatus == CHAN_STATUS_NEARFULL) {
            logger.warn("Moneybox near full (%d)", changer.conf_NearFullThreshold);
            if (sendEvent && lastChangerFullStatus != changer.fullStatus) {
                StatusUpdateEvent evt = new StatusUpdateEvent(this, CHAN_STATUS_NEARFULL);
                changer.putEvent(evt, null);
            }

        } else {
            logger.debug("Moneybox OK");
            if (sendEvent && lastChangerFullStatus != changer.fullStatus) {
                StatusUpdateEvent evt = new StatusUpdateEvent(this, CHAN_STATUS_FULLOK);
                changer.putEvent(evt, null);
            }
        }
        // Stored for the next call's change test. enable also resets it to the state before
        // enabling.
        lastChangerFullStatus = changer.fullStatus;

        logger.debug("checkBox(): returns");
    } // checkbox

    /**
     * Checks if hoppers are full and reroutes if the full state of a channel changed.
     */
    private synchronized void checkHoppers() throws JposException {

        logger.debug("checkHoppers(): called");
        sendCommand("S3");
        byte[] resultBytes = waitForAnswer(4000);
        MoneyType moneyType;
        boolean toRoute = false;
        int t = 1;
        // Bit (i-1) of byte 13 holds the full state of channel i
        for (int i = 1; i <= 8; i++) {
            moneyType = changer.getMoneyType(i);
            if (moneyType != null) {
                if (moneyType.isFull && ((resultBytes[13] & t) == 0)) {
                    moneyType.setFull(false);
                    // At least one channel is out ouf full state
                    toRoute = true;
                }
                if (!moneyType.isFull && ((resultBytes[13] & t) == t)) {
                    moneyType.setFull(true);
                    // At least one channel switched into full state
                    toRoute = true;
                }
            }
            t = t * 2;
        }
        // Routing is only resent when a channel changed its full state and recycling is 1.
        if (toRoute && lastValues.recycling == 1) {
            route();
        }

        logger.debug("checkHoppers(): returns");
    } // Checkhoppers

    /**
     * Send Routingcommand To the device
     */
    private synchronized void route() throws JposException {
        byte[] command = new byte[10];
        int t;

        for (t = 0; t < 10; t++)
            command[9] = 0;
        // Layout: 'R', 0x01, then the configured routing bytes from index 2 onward.
        command[0] = 'R';
        command[1] = 0x01;
        for (t = 0; t < lastValues.routing.length; t++) {
            command[2 + t] = (byte) lastValues.routing[t];
        }
        if (lastValues.recycling == 1) {
            // The deposit list is read as a comma separated list of values. Each position r owns
            // one nibble of routing byte 2 + r/2: an even r takes the high nibble and an odd r the
            // low nibble from defrouting[r/2]. For example r = 3 is the low nibble of byte 3.
            StringTokenizer st = new StringTokenizer(changer.depositCashList, ",");
            int i = st.countTokens();
            int z = 0;
            for (int r = 0; r < i; r++) {
                z = Integer.parseInt(st.nextToken());
                // Channels 1 to 7 are matched by value. The default route is only written for a
                // channel that is not full.
                for (t = 1; t < 8; t++) {
                    if (changer.getMoneyType(t) != null && changer.getMoneyType(t).value == z) {
                        if (changer.getMoneyType(t).isFull == false) {
                            if ((r & 1) == 0) {
                                command[2 + (r / 2)] = (byte) ((command[2 + (r / 2)] & 0x0f) | ((lastValues.defrouting[(r / 2)] & 0xf0)));
                            } else {
                                command[2 + (r / 2)] = (byte) ((command[2 + (r / 2)] & 0xf0) | ((lastValues.defrouting[(r / 2)] & 0x0f)));
                            }
                        }
                    }
                }
            }
        }// if
        if (debug) {
            System.out.print("Route ");
            for (int i = 0; i < command.length; i++) {
                System.out.print(Integer.toHexString(command[i]) + " ");
            }
            System.out.println("");
        }
        sendCommand(command);
        byte[] resultBytes = waitForAnswer(4000);
        // Only an exact "R1" answer counts as success.
        if (new String(resultBytes).equals("R1"))
            return;
        else
            throw new jpos.JposException(JPOS_E_FAILURE, "Fehler beim routen");
    } // Route

    /**
     * This method performs the following actions:
     * <ul>
     * <li>send a sync to the cash changer,</li>
     * <li>compare the configured register values with the hardware and write the differing ones,</li>
     * <li>read the currency from the coin detector status,</li>
     * <li>check the cash box.</li>
     * </ul>
     * 
     * @throws JposException
     *             if communication with Cash Changer went wrong
     */
    private void init() throws JposException {
        logger.debug("Sending Sync");
        dcal.write(syncCommand, 0, 1, 5000);
        blockNo = 0;
        try {
            Thread.sleep(200);
        } catch (Exception e1) {}
        logger.debug("Start comparing registers");

        byte[] tmp = new byte[3];
        byte[] result;
        byte[] read = new byte[2];

        // initValues is a whitespace separated list of "register:value" pairs. Each register is
        // read with 'm' and written with 'M' only if the hardware value differs.
        StringTokenizer st = new StringTokenizer(lastValues.initValues);
        StringTokenizer ss;
        while (st.hasMoreTokens()) {
            ss = new StringTokenizer(st.nextToken(), ":");
            tmp[0] = "M".getBytes()[0];
            tmp[1] = (byte) Integer.valueOf(ss.nextToken()).intValue();
            tmp[2] = (byte) Integer.valueOf(ss.nextToken()).intValue();
            read[0] = "m".getBytes()[0];
            read[1] = tmp[1];
            sendCommand(read);
            result = waitForAnswer(4000);
            // A write is only sent when the read answer does not echo the register number or does
            // not hold the configured value.
            if (!(result[1] == read[1] && result[2] == tmp[2])) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Difference at Parameter :" + tmp[1] + " Configuration: " + tmp[2] + " Hardware: "
                            + result[2] + " Parameterkey read: " + read[1] + " parameterkey got: " + result[1]);
                    System.out.println("Difference at Parameter :" + tmp[1] + " Configuration: " + tmp[2]
                            + " Hardware: " + result[2] + " Parameterkey read: " + read[1] + " parameterkey got: "
                            + result[1]);
                }
                sendCommand(tmp);

                result = waitForAnswer(4000);

                // The write answer should echo the 'M' command byte for byte. A mismatch is only
                // logged and does not stop init.
                if (tmp.length == result.length) {
                    for (int i = 0; i < tmp.length; i++) {
                        if (tmp[i] != result[i]) {
                            if (logger.isWarnEnabled()) {
                                logger.warn("Error: tmp=" + tmp[i] + " result=" + result[i]);
                            }
                            if (debug)
                                System.out.println("Error: tmp=" + tmp[i] + " result=" + result[i]);
                        }
                    }
                } else {
                    logger.warn("Wrong resultlength");
                    if (debug)
                        System.out.println("Wrong resultlength");
                }
            }// inner if
        } // while
        logger.debug("Reading currencies");

        byte[] detectorStatus = getCoinDetectorStatus();
        // Bytes 3 and 4 of the detector status are joined as two 2 digit hex strings into a 4
        // digit currency code, e.g. 0x09 and 0x78 give "0978".
        String front = Integer.toHexString(detectorStatus[3] & 0xff);
        if (front.length() == 1)
            front = "0" + front;
        String back = Integer.toHexString(detectorStatus[4] & 0xff);

        if (back.length() == 1)
            back = "0" + back;
        String curr = front + back;

        logger.debug("Adding currency: %s", curr);
        changer.addCurrencyCode(curr);

        logger.debug("Checking box");
        // The box is checked without sending events during reset.
        checkBox(false);
        logger.debug("Init returns");

    }// init

    // *******************************************************************************************************
    //                              DCALEventListener`s methods
    //
    //   On those methods, an application's thread is not started, we are running within our dcal`s
    //                                      worker thread.
    // *******************************************************************************************************
    /**
     * callback from dcal worker, something is there for you.
     * 
     * @param theData
     *            the data read from dcal
     * @param bytesRead
     *            number of bytes in theData. Often, you can ignore this: theData.length will be equal bytesRead. But
     *            this is better, since there are methods available to whom you simply supply a byte[]. And its length
     *            may be greater than the number of bytes read.
     * */
    public void inputAvailable(byte[] theData, int bytesRead) {
        if (bytesRead == 0) {
            return;
        }
        logger.trace("inputAvailable(): %d bytes received, deviceEnabled is " + changer.deviceEnabled + ", ('%s')", bytesRead, AJavaVendBaseService
                .transformFromByteArray(theData, 0, bytesRead));
        if (debug)
            System.out.println("inputAvailable(len=" + bytesRead + "), tmpInputDataPos=" + tmpInputDataPos + "");
        // After the single byte 0x0C reset, the device answers with one byte and no frame. That
        // byte is passed on as it is, and the mode is left again.
        if (easyMode) {
            inputData[0] = theData[0];
            easyMode = false;
            resultReady = true;

            return;
        }

        commandAnswer = false;
        try {
            if (!commandAccepted) {
                // 27 on a fresh command starts a resync: a sync byte is sent and syncMode is set.
                // A second 27 while still in syncMode is given up as a failure.
                if (theData[0] == 27) {
                    if (syncMode) {
                        syncMode = false;
                        changer.traceAndThrowJposException(new JposException(JPOS_E_FAILURE, "can not send after synchronisation"));
                    } else {
                        dcal.write(syncCommand, 0, 1, 5000);
                        syncMode = true;
                    }
                } else if (theData[0] == 6) {
                    if (syncMode) {
                        syncMode = false;
                        blockNo = 0;

                        if (lastCommand != null) {
                            if (lastCommand[0] == 12) {
                                // The caller waiting in reset holds the monitor and takes the
                                // answer, so only the reset byte is sent again from here.
                                easyMode = true;
                                dcal.write(lastCommand, 0, 1, 5000);
                                return;
                            } else {
                                sendCommand(lastCommand);
                            }
                        }
                        return;
                    }
                    commandAccepted = true;
                } else {
                    syncMode = false;
                }

                // A chunk holding only the acknowledge byte carries no answer yet. The answer
                // frame follows in later chunks.
                if (bytesRead == 1)
                    return;
                // The answer frame began in the same chunk as the acknowledge byte, so that first
                // byte is skipped when copying.
                commandAnswer = true;
            }
            if (commandAnswer) {
                System.arraycopy(theData, 1, tmpInputData, tmpInputDataPos, bytesRead - 1);
                tmpInputDataPos = tmpInputDataPos + bytesRead - 1;
            } else {
                System.arraycopy(theData, 0, tmpInputData, tmpInputDataPos, bytesRead);
                tmpInputDataPos = tmpInputDataPos + bytesRead;
            }
            // Byte 2 of the buffered frame is the payload length. The frame is complete once
            // header (3) + payload + ETX + checksum are present, e.g. a 2 byte answer needs 7
            // bytes.
            if (tmpInputDataPos > 2) {
                int laenge = tmpInputData[2]; // Length of answer
                if (tmpInputDataPos >= (5 + laenge)) {
                    // A new array is made for each answer, so a caller keeps the array it got from
                    // waitForAnswer.
                    inputData = new byte[laenge];
                    System.arraycopy(tmpInputData, 3, inputData, 0, laenge);
                    resultReady = true;
                }
            }
        } catch (Exception e) {
            logger.error("Error during inputAvailable: " + e);
            e.printStackTrace();
        }

    } // inputAvailable

    /**
     * callback from dcal detected an hardware status
     * 
     * @param status
     *            the status
     */
    public void statusUpdateOccurred(int status) {
        logger.debug("statusUpdateOccurred, status=%d", status);
    } // statusUpdateOccurred

    /**
     * callback from dcal detected an error
     * 
     * @param errorCode
     *            the error code
     * @param errorCodeExtended
     *            the error code extended
     * @param errorText
     *            text describing the error
     */
    public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
        logger.debug("errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s", errorCode, errorCodeExtended, errorText);
        // Every DCAL error is passed on to the service as the error state. The error codes are
        // only logged.
        changer.statusChange(JPOS_S_ERROR);
        logger.debug("errorOccurred returns");
    } // errorOccurred

    public void runPoller() {
        while (pollingThreadIsRunning) {
            int result = -2;
            try {
                result = pollForCoins();
                // The results -4, -2 and -3 are ignored, and -1 reports idle. Any other value is
                // treated as an amount of money inserted, followed by a hopper check and a box
                // check without S2.
                switch (result) {
                case -4:
                case -2:
                case -3:
                    break;
                case -1:
                    changer.statusChange(JPOS_S_IDLE);
                    break;
                default:
                    changer.moneyAvailable(result);
                    if (!isMUX)
                        checkHoppers();
                    checkBox(true, false);
                    // Coins arriving again allows another "Cashbox pulled" notice.
                    deliverKassette = true;
                }

                // Test if cassette is removed
                result = getDetailStatus();
                // Bit 0x80 of the detail status marks the cassette as removed. The notice is sent
                // once until coins are inserted again.
                if ((result & 0x80) == 128) {
                    if (deliverKassette) {
                        deliverKassette = false;
                        changer.internalEvent(0, 0, 0, "Cashbox pulled", "");
                        changer.putEvent(new DirectIOEvent("", 0, 1, ""), null);
                    }
                }
            } catch (JposException e) {
                // A failing poll only sets the error state. The loop keeps running until disable
                // clears the flag.
                logger.error("Exception in Pollthread: " + e);
                changer.statusChange(JPOS_S_ERROR);
            }

            try {
                Thread.sleep(changer.conf_PollingSpeed);
            } catch (Exception e) {}
        }
    }

    /** structure holding data needed for dispensing */
    class DispenseJob {
        MoneyType moneyType; // the denomination which has to be dispensed.
        int count;

        public DispenseJob(MoneyType moneyType, int count) {
            this.moneyType = moneyType;
            this.count = count;
        }
    }
}
