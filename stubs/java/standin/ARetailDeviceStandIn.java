// The DCAL port part common to the simulated devices (JcmBillAcceptor, TelequipHopper,
// McsCoinDevice, CcTalkCoinRecycler), which stand in for serial devices behind their DCAL port:
// claim, enable, the listeners, the DCAL entry's configuration, and a port thread that hands each
// queued reply to the listeners. Each device answers the bytes the host writes in take().
package standin;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.JposException;

public abstract class ARetailDeviceStandIn implements IRetailDevice {

    protected final OSServiceConfiguration configuration;
    protected final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    /** bytes the host wrote that do not make a whole request yet */
    protected final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();
    private boolean claimed = false;
    private boolean enabled = false;
    private volatile Thread port = null;

    protected ARetailDeviceStandIn(final OSServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    protected String value(final String key, final String defaultValue) {
        final String v = configuration.getValue(key);
        return v == null ? defaultValue : v;
    }

    /** Answers the bytes the host writes, queueing the replies. */
    protected abstract void take(byte[] data, int offset, int length);

    public synchronized boolean write(final byte[] data, final int offset, final int length, final int timeout) throws JposException {
        if (!enabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "port not enabled");
        }
        take(data, offset, length);
        return true;
    }

    public synchronized void claim() throws JposException {
        claimed = true;
    }

    public void claim(final int timeout) throws JposException {
        claim();
    }

    public synchronized void release() throws JposException {
        claimed = false;
    }

    public synchronized boolean isClaimed() {
        return claimed;
    }

    public synchronized void enable() throws JposException {
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "port not claimed");
        }
        if (enabled) {
            return;
        }
        enabled = true;
        received.reset();
        port = new Thread(getClass().getSimpleName() + "-port") {
            public void run() {
                deliverReplies(this);
            }
        };
        port.setDaemon(true);
        port.start();
    }

    public synchronized void disable() throws JposException {
        enabled = false;
        if (port != null) {
            port.interrupt();
            port = null;
        }
        replies.clear();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public void close() throws JposException {
        disable();
        release();
        listeners.clear();
    }

    public void addEventListener(final DCALEventListener listener) throws JposException {
        listeners.add(listener);
    }

    public void removeEventListener(final DCALEventListener listener) {
        listeners.remove(listener);
    }

    public OSServiceConfiguration getOSServiceConfiguration() {
        return configuration;
    }

    /** the port thread: hands each reply to the listeners, like bytes arriving on the line */
    private void deliverReplies(final Thread me) {
        try {
            while (port == me) {
                final byte[] r = replies.take();
                Thread.sleep(2);
                for (DCALEventListener l : listeners) {
                    l.inputAvailable(r, r.length);
                }
            }
        } catch (InterruptedException e) {
            // port closed
        }
    }
}
