package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashChanger;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceLoader;

import org.junit.function.ThrowingRunnable;
import org.junit.rules.ExternalResource;

/**
 * Test rule shared by the job tests: a CashChanger control whose events are queued, jpos.xml entry properties
 * changed for a test, both closed and restored afterwards; and the checks the tests share.
 */
public class JposTestSupport extends ExternalResource {

    /**
     * Blocking queues, because the listeners run on the control's event thread while the test
     * thread reads.
     */
    public final BlockingQueue<DataEvent> data = new LinkedBlockingQueue<DataEvent>();
    public final BlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();
    public final BlockingQueue<DirectIOEvent> directIO = new LinkedBlockingQueue<DirectIOEvent>();
    private final Map<String, Object[]> saved = new HashMap<String, Object[]>();
    private CashChanger cc;

    /** A new control that queues its events; closed afterwards. */
    public CashChanger control() {
        cc = new CashChanger();
        cc.addDataListener(data::add);
        // Only the status value of each StatusUpdateEvent is kept.
        cc.addStatusUpdateListener(e -> status.add(e.getStatus()));
        cc.addDirectIOListener(directIO::add);
        return cc;
    }

    /** The status of the next StatusUpdateEvent. */
    public int nextStatus() throws InterruptedException {
        // Each status gets 5 seconds. awaitStatus discards the statuses before the wanted one and
        // fails if any single wait runs out.
        Integer v = status.poll(5, TimeUnit.SECONDS);
        assertNotNull("no StatusUpdateEvent", v);
        return v;
    }

    /** Takes StatusUpdateEvents up to the one with the status. */
    public void awaitStatus(int s) throws InterruptedException {
        while (nextStatus() != s) {
        }
    }

    /** Changes (null: removes) a property of a jpos.xml entry; restored afterwards. */
    public void set(String entryName, String prop, String value) {
        JposEntry e = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(entryName);
        // putIfAbsent keeps the value from before the first change, so setting a property twice in
        // a test still restores the jpos.xml value. A null saved value means the property was
        // absent, and put removes it again.
        saved.putIfAbsent(entryName + "/" + prop, new Object[] { e, prop, e.getPropertyValue(prop) });
        put(e, prop, value);
    }

    private static void put(JposEntry e, String prop, Object value) {
        if (value == null)
            e.removeProperty(prop);
        else if (e.hasPropertyWithName(prop))
            e.modifyPropertyValue(prop, value);
        else
            e.addProperty(prop, value);
    }

    @Override
    protected void after() {
        try {
            // Closes only a control that is still open.
            if (cc != null && cc.getState() != JposConst.JPOS_S_CLOSED)
                cc.close();
        } catch (JposException e) {
            throw new AssertionError(e);
        } finally {
            // In finally, so the entries are restored even when close fails.
            for (Object[] s : saved.values())
                put((JposEntry) s[0], (String) s[1], s[2]);
        }
    }

    public static String cashCounts(CashChanger cc) throws JposException {
        // One-element arrays serve as the out parameters of readCashCounts.
        String[] counts = new String[1];
        cc.readCashCounts(counts, new boolean[1]);
        return counts[0];
    }

    /** directIO with a string argument in the object; returns the string the service put there */
    public static String dio(CashChanger cc, int command, String arg) throws JposException {
        // The service may replace obj[0] with its reply.
        String[] obj = { arg };
        cc.directIO(command, new int[1], obj);
        return obj[0];
    }

    /** Asserts that r throws a JposException with the code and (if not negative) the extended code. */
    public static void assertRefused(int code, int extended, ThrowingRunnable r) {
        JposException e = assertThrows(JposException.class, r);
        assertEquals(e.getMessage(), code, e.getErrorCode());
        // A negative extended skips that check, as -1 does where only the code matters.
        if (extended >= 0)
            assertEquals(e.getMessage(), extended, e.getErrorCodeExtended());
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20 second deadline, checked every 20 ms; fail ends the wait once it passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
