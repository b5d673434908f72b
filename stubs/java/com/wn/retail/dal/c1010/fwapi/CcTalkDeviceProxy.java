// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.fwapi): talks ccTalk
// through the IIOAdapter class named in the Configuration. Requests are serialised; each reply
// [destination][data length][source][header 0][data...][checksum] is read and checked (length,
// addresses, checksum, ACK header) and its data returned. A connector thread polls the device
// (header 254) until it answers and then reports PS_ONLINE; a reply timeout reports PS_OFFLINE and
// polling starts again.
package com.wn.retail.dal.c1010.fwapi;

import com.wn.retail.dal.c1010.config.Configuration;
import com.wn.retail.dal.c1010.data.PowerState;
import com.wn.retail.dal.c1010.exception.DalException;
import com.wn.retail.dal.c1010.fwapi.cctalk.Command;
import com.wn.retail.dal.c1010.fwapi.io.IIOAdapter;
import com.wn.retail.dal.c1010.logging.ALoggingAdapter;
import com.wn.retail.dal.c1010.logging.ALoggingAdapter.Level;
import com.wn.retail.dal.c1010.logging.ALoggingAdapter.Source;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CcTalkDeviceProxy {

    /** error codes of the DalExceptions thrown here */
    public static final int E_IO = 105;
    public static final int E_PROTOCOL = 106;
    public static final int E_TIMEOUT = 112;

    private static final int HOST_ADDRESS = 1;
    private static final int POLL_INTERVAL = 500;

    private final Configuration configuration;
    private final ALoggingAdapter log;
    private final List<IFwApiEventListener> listeners = new CopyOnWriteArrayList<IFwApiEventListener>();
    private final Object syncTransfer = new Object();
    private volatile IIOAdapter ioAdapter = null;
    private volatile PowerState powerState = PowerState.PS_OFFLINE;
    private volatile Thread connector = null;

    private CcTalkDeviceProxy(final Configuration configuration, final ALoggingAdapter log) {
        this.configuration = configuration;
        this.log = log;
    }

    public static CcTalkDeviceProxy getInstance(final Configuration configuration, final ALoggingAdapter log) {
        return new CcTalkDeviceProxy(configuration, log);
    }

    public void addListener(final IFwApiEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final IFwApiEventListener listener) {
        listeners.remove(listener);
    }

    public PowerState getPowerState() {
        return powerState;
    }

    /**
     * Creates and opens the IIOAdapter and starts polling the device.
     */
    public void startConnection() throws DalException {
        final String className = configuration.getConfiguration().get(Configuration.IO_ADAPTER);
        final IIOAdapter adapter;
        try {
            adapter = (IIOAdapter) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new DalException(E_IO, "cannot create IIOAdapter " + className + ": " + e, e);
        }
        adapter.setConfiguration(configuration.getConfiguration());
        adapter.open();
        ioAdapter = adapter;
        for (IFwApiEventListener l : listeners) {
            l.onPortStateChanged(adapter.getState());
        }
        final Thread t = new Thread("ccTalk connector") {
            @Override
            public void run() {
                while (connector == this) {
                    if (powerState != PowerState.PS_ONLINE) {
                        try {
                            sendCommandExpectingAck(new Command("SimplePoll", 0, HOST_ADDRESS, 254), POLL_INTERVAL, POLL_INTERVAL);
                            setPowerState(PowerState.PS_ONLINE);
                        } catch (DalException e) {
                            log(Level.HIGH, "device does not answer the poll: " + e.getMessage());
                        }
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        connector = t;
        t.start();
    }

    /**
     * Stops polling and closes the IIOAdapter.
     */
    public void stopConnection() {
        final Thread t = connector;
        connector = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        setPowerState(PowerState.PS_OFFLINE);
        final IIOAdapter adapter = ioAdapter;
        ioAdapter = null;
        if (adapter != null) {
            try {
                adapter.close();
            } catch (DalException e) {
                log(Level.WARNINGS, "closing the port failed: " + e.getMessage());
            }
            for (IFwApiEventListener l : listeners) {
                l.onPortStateChanged(adapter.getState());
            }
        }
    }

    public void sendCommandExpectingAck(final Command command, final int readTimeout, final int writeTimeout) throws DalException {
        sendCommandExpectingFixedLengthResponse(command, readTimeout, writeTimeout, 0);
    }

    /**
     * @param expectedLength number of data bytes the reply must carry, -1 for any
     * @return the data bytes of the reply
     */
    public byte[] sendCommandExpectingFixedLengthResponse(final Command command, final int readTimeout, final int writeTimeout, final int expectedLength) throws DalException {
        final byte[] data = transfer(command, readTimeout, writeTimeout);
        if (expectedLength >= 0 && data.length != expectedLength) {
            throw new DalException(E_PROTOCOL, command.getMnemonic() + ": reply carries " + data.length + " data bytes, expected " + expectedLength);
        }
        return data;
    }

    /**
     * @return the reply data of expectedLength bytes read as an unsigned integer, least significant byte first
     */
    public int sendCommandExpectingIntegerValueLSBFirst(final Command command, final int readTimeout, final int writeTimeout, final int expectedLength) throws DalException {
        final byte[] data = sendCommandExpectingFixedLengthResponse(command, readTimeout, writeTimeout, expectedLength);
        int value = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    private byte[] transfer(final Command command, final int readTimeout, final int writeTimeout) throws DalException {
        synchronized (syncTransfer) {
            final IIOAdapter adapter = ioAdapter;
            if (adapter == null) {
                throw new DalException(E_IO, command.getMnemonic() + ": not connected");
            }
            final byte[] chunk = new byte[64];
            // input left over from an earlier reply is dropped, so it cannot be taken as this reply
            while (adapter.read(chunk, 0) > 0) {
                log(Level.WARNINGS, "dropped unexpected input before " + command.getMnemonic());
            }
            final byte[] request = command.toFrame();
            log(Level.HIGHEST, command.getMnemonic() + " -> " + ALoggingAdapter.bytesToHexString(request, 0, request.length));
            adapter.write(request, writeTimeout);

            final byte[] reply = new byte[260];
            int received = 0;
            final long deadline = System.currentTimeMillis() + readTimeout;
            while (received < 2 || received < (reply[1] & 0xFF) + 5) {
                final long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    if (command.getDestination() != 0) {
                        setPowerState(PowerState.PS_OFFLINE);
                    }
                    throw new DalException(E_TIMEOUT, command.getMnemonic() + ": no complete reply within " + readTimeout + " ms (" + received + " bytes received)");
                }
                final int n = adapter.read(chunk, (int) remaining);
                System.arraycopy(chunk, 0, reply, received, Math.min(n, reply.length - received));
                received += n;
            }
            final int length = (reply[1] & 0xFF) + 5;
            log(Level.HIGHEST, command.getMnemonic() + " <- " + ALoggingAdapter.bytesToHexString(reply, 0, received));
            if (received > length) {
                throw new DalException(E_PROTOCOL, command.getMnemonic() + ": " + (received - length) + " bytes after the reply frame");
            }
            if (Command.checksum(reply, length - 1) != reply[length - 1]) {
                throw new DalException(E_PROTOCOL, command.getMnemonic() + ": reply checksum error");
            }
            if ((reply[0] & 0xFF) != command.getSource() || (command.getDestination() != 0 && (reply[2] & 0xFF) != command.getDestination())) {
                throw new DalException(E_PROTOCOL, command.getMnemonic() + ": reply addressed from " + (reply[2] & 0xFF) + " to " + (reply[0] & 0xFF));
            }
            if (reply[3] != 0) {
                throw new DalException(E_PROTOCOL, command.getMnemonic() + ": device answered header " + (reply[3] & 0xFF) + " (NAK)");
            }
            final byte[] data = new byte[length - 5];
            System.arraycopy(reply, 4, data, 0, data.length);
            return data;
        }
    }

    private void setPowerState(final PowerState state) {
        if (powerState != state) {
            powerState = state;
            log(Level.INFOS, "power state " + state);
            for (IFwApiEventListener l : listeners) {
                l.onPowerStatusChanged(state);
            }
        }
    }

    private void log(final Level level, final String msg) {
        if (log.isLogEnabledForSource(Source.PROXY, level)) {
            log.log(Source.PROXY, level, msg);
        }
    }
}
