/*
 * Drives CashChangerMCS end to end through one shared jpos.CashChanger control, which is opened,
 * claimed and enabled once for the whole class against a memory file in a temporary directory.
 * Tests that check counters first overwrite all seven with directIO 11, so they do not rely on the
 * order in which JUnit runs them. They then run a job and compare the counters read back through
 * the counts helper. Before each test the coin insert list and the event queues are emptied, and
 * after it any deposit still open is fixed and repaid. Some tests open further controls, or the
 * service itself, with other configuration values and restore the shared values in finally blocks.
 */
package com.wn.retail.jpos113.javavend;

import static com.wn.retail.jpos113.JposTestSupport.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wn.retail.jpos113.JposTestSupport;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Every job of CashChangerMCS through jpos.CashChanger, jpos.xml (MCS, CashChanger.MCS), the
 * javavend factory and the MCS coin changer stand-in, then the rules the jobs rest on. Counters
 * in readCashCounts order: 10, 20, 50, 100, 200, cash box amount, cash box coins.
 */
public class McsJobsTest {

    /**
     * JposTestSupport supplies, for every test in the class, the jpos.xml properties changed with
     * set, the control factory, and the queues that collect data, status update and directIO
     * events.
     */
    @ClassRule
    public static JposTestSupport jpos = new JposTestSupport();

    /**
     * Shared by all tests and closed only in close, so a test that changes its state, such as
     * polling speed or acceptor, must put it back.
     */
    private static CashChanger cc;
    /**
     * Holds every memory file the tests create; removed in close.
     */
    private static File dir;
    /**
     * Tests that point MCS at another file set this path back in finally, so later opens use it
     * again.
     */
    private static String memoryFile;

    @BeforeClass
    public static void openClaimEnable() throws Exception {
        dir = Files.createTempDirectory("mcs").toFile();
        memoryFile = new File(dir, "mcs-memory.txt").getPath();
        // Set before any open, so the first open below already uses this file.
        jpos.set("MCS", "memoryFile", memoryFile);
        // first open creates the memory file; the counters set here are what the device holds
        final CashChanger first = new CashChanger();
        first.open("MCS");
        // Values follow readCashCounts order: 300 coins of 10 and 100 each of 20, 50 and 100, with
        // no 200 and an empty cash box.
        first.directIO(11, new int[] {300, 100, 100, 100, 0, 0, 0}, null);
        first.close();

        cc = jpos.control();
        cc.open("MCS");
        cc.claim(1000);
        cc.setDeviceEnabled(true);
    }

    @AfterClass
    public static void close() throws Exception {
        cc.close();
        // The files go first because File.delete removes a directory only when it is empty.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Before
    public void clearEvents() {
        // With an empty insert list no coin reaches the acceptor unless a test queues one, and
        // dropping leftover events means each poll sees only this test's events.
        jpos.set("CashChanger.MCS", "insert", "");
        jpos.data.clear();
        jpos.status.clear();
        jpos.directIO.clear();
    }

    @After
    public void endOpenDeposit() throws Exception {
        // A deposit left open, for instance by a failed assertion, is ended here so the next test
        // starts at DEPOSIT_END; repaying leaves the counters as they were, as
        // endDepositRepayGivesCoinsBackAndKeepsCounters shows.
        if (cc.getDepositStatus() == CashChangerConst.CHAN_STATUS_DEPOSIT_START) {
            cc.fixDeposit();
            cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
        }
    }

    private static int[] counts(final CashChanger c) throws JposException {
        // Given a seven-element array, readCashCounts fills one "value:count" entry per element,
        // which this helper relies on; a one-element array gets the comma-joined list instead.
        final String[] s = new String[7];
        c.readCashCounts(s, new boolean[7]);
        final int[] r = new int[7];
        for (int i = 0; i < 7; i++) {
            // Only the count after the colon is kept, so the cash box entry "1:1250" yields 1250.
            r[i] = Integer.parseInt(s[i].substring(s[i].indexOf(':') + 1));
        }
        return r;
    }

    private static DataEvent nextData() throws InterruptedException {
        // The wait is bounded at five seconds, and a missing event fails the test instead of
        // blocking it.
        final DataEvent e = jpos.data.poll(5, TimeUnit.SECONDS);
        assertNotNull("DataEvent expected", e);
        return e;
    }

    /** Lets the poll thread finish the checks it makes after a coin. */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    /** inserts the coins in a deposit and takes their DataEvents */
    private static void deposit(final String coins, final int... values) throws Exception {
        // The coins are queued before beginDeposit, so the acceptor has them as soon as the
        // deposit opens.
        jpos.set("CashChanger.MCS", "insert", coins);
        cc.beginDeposit();
        for (int v : values) {
            // DataEventEnabled falls back to false after each delivered event, as
            // dataEventsWaitForDataEventEnabledAndFreezeEvents shows, so it is set again before
            // every coin; values must list the coins in insert order.
            cc.setDataEventEnabled(true);
            assertEquals(v, nextData().getStatus());
        }
        settle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void openClaimEnableTakesCurrencyFromDeviceAndListsFromConfiguration() throws Exception {
        assertTrue(cc.getClaimed());
        assertTrue(cc.getDeviceEnabled());
        // The currency comes from the device, while both lists come from the configuration; the
        // exit list has no 200, which the deposit list has.
        assertEquals("EUR", cc.getCurrencyCode());
        assertEquals("10,20,50,100,200", cc.getDepositCashList());
        assertEquals("10,20,50,100", cc.getExitCashList());
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
    }

    @Test
    public void readCashCountsShowsCountersSetByDirectIO11() throws Exception {
        // 1250 and 17 are the last two counters, the cash box amount and the cash box coins.
        cc.directIO(11, new int[] {40, 30, 20, 10, 5, 1250, 17}, null);
        assertArrayEquals(new int[] {40, 30, 20, 10, 5, 1250, 17}, counts(cc));
        final String[] joined = new String[1];
        final boolean[] discrepancy = new boolean[1];
        cc.readCashCounts(joined, discrepancy);
        // In the joined form the box entries carry the keys 1 and 0 for amount and coins.
        assertEquals("10:40,20:30,50:20,100:10,200:5,1:1250,0:17", joined[0]);
        assertFalse(discrepancy[0]);
    }

    @Test
    public void depositWithPauseFixAndChangeAddsCoinsToCounters() throws Exception {
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        jpos.set("CashChanger.MCS", "insert", "200,100,50");
        cc.beginDeposit();
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_START, cc.getDepositStatus());
        cc.setDataEventEnabled(true);
        final DataEvent first = nextData();
        assertEquals(200, first.getStatus());
        // The event source is the control the application holds.
        assertSame(cc, first.getSource());
        cc.setDataEventEnabled(true);
        assertEquals(100, nextData().getStatus());
        cc.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_PAUSE);
        // Paused after two coins: 200 + 100 = 300.
        assertEquals(300, cc.getDepositAmount());
        cc.pauseDeposit(CashChangerConst.CHAN_DEPOSIT_RESTART);
        cc.setDataEventEnabled(true);
        assertEquals(50, nextData().getStatus());
        settle();
        cc.fixDeposit();
        // The third coin after the restart adds 50: 300 + 50 = 350.
        assertEquals(350, cc.getDepositAmount());
        assertEquals("10:0,20:0,50:1,100:1,200:1", cc.getDepositCounts());
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
        // CHANGE books one coin each of 50, 100 and 200 into the hoppers (50 → 51, 50 → 51, 0 →
        // 1), and the cash box counters stay at 0.
        assertArrayEquals(new int[] {50, 50, 51, 51, 1, 0, 0}, counts(cc));
    }

    @Test
    public void endDepositRepayGivesCoinsBackAndKeepsCounters() throws Exception {
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        deposit("100,20", 100, 20);
        cc.fixDeposit();
        assertEquals(120, cc.getDepositAmount());
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
        // Repaid coins are not counted, so the counters match those set before the deposit.
        assertArrayEquals(new int[] {50, 50, 50, 50, 0, 0, 0}, counts(cc));
    }

    @Test
    public void dispenseChangePaysFewestCoins() throws Exception {
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        // 180 = 100 + 50 + 20 + 10, one coin from each exit hopper, so each of the four counts
        // drops from 50 to 49.
        cc.dispenseChange(180);
        assertArrayEquals(new int[] {49, 49, 49, 49, 0, 0, 0}, counts(cc));
    }

    @Test
    public void dispenseCashPaysTheCounts() throws Exception {
        cc.directIO(11, new int[] {250, 50, 50, 50, 0, 0, 0}, null);
        // a count of 200 is above 0x7F: its count byte must reach the device unchanged
        cc.dispenseCash("10:200,20:2,50:1");
        // 250 − 200 = 50, 50 − 2 = 48 and 50 − 1 = 49, while the 100 counter is untouched.
        assertArrayEquals(new int[] {50, 48, 49, 50, 0, 0, 0}, counts(cc));
    }

    @Test
    public void countsAreKeptInTheMemoryFileAcrossCloseAndOpen() throws Exception {
        // A separate file keeps the shared memory file intact; finally restores the path even when
        // an assertion fails.
        jpos.set("MCS", "memoryFile", new File(dir, "reopen.txt").getPath());
        try {
            final CashChanger other = new CashChanger();
            other.open("MCS");
            other.directIO(11, new int[] {7, 6, 5, 4, 3, 370, 9}, null);
            other.close();
            other.open("MCS");
            // The values written by directIO 11 come back after a close and a new open of the same
            // control, which reads them from the file.
            assertArrayEquals(new int[] {7, 6, 5, 4, 3, 370, 9}, counts(other));
            other.close();
        } finally {
            jpos.set("MCS", "memoryFile", memoryFile);
        }
    }

    @Test
    public void checkHealthInternalReadsDeviceStatus() throws Exception {
        // With the default configuration the internal check reports plain "Ok".
        cc.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Ok", cc.getCheckHealthText());
        // A lowLevel of 1000 makes the check report a hopper at low level and sets the device
        // status to near empty; once the setting is removed the status reads OK again.
        jpos.set("CashChanger.MCS", "lowLevel", "1000");
        try {
            cc.checkHealth(JposConst.JPOS_CH_INTERNAL);
            assertEquals("Ok, but at least one hopper at low level", cc.getCheckHealthText());
            assertEquals(CashChangerConst.CHAN_STATUS_NEAREMPTY, cc.getDeviceStatus());
        } finally {
            jpos.set("CashChanger.MCS", "lowLevel", null);
        }
        assertEquals(CashChangerConst.CHAN_STATUS_OK, cc.getDeviceStatus());
    }

    @Test
    public void fullStatusFollowsTheCashBoxCoinsWithEvents() throws Exception {
        // With this configuration 1960 box coins give NEARFULL and 2000 give FULL, each sent as a
        // StatusUpdateEvent before the property is read.
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 1960}, null);
        assertEquals(CashChangerConst.CHAN_STATUS_NEARFULL, jpos.nextStatus());
        assertEquals(CashChangerConst.CHAN_STATUS_NEARFULL, cc.getFullStatus());
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 2000}, null);
        assertEquals(CashChangerConst.CHAN_STATUS_FULL, jpos.nextStatus());
        assertEquals(CashChangerConst.CHAN_STATUS_FULL, cc.getFullStatus());
        // beginDeposit is refused with E_ILLEGAL while the box is full.
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.beginDeposit());
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        // Emptying the box fires FULLOK, while getFullStatus reports plain OK.
        assertEquals(CashChangerConst.CHAN_STATUS_FULLOK, jpos.nextStatus());
        assertEquals(CashChangerConst.CHAN_STATUS_OK, cc.getFullStatus());
    }

    @Test
    public void disableRightAfterACoinOrByTheFillingCoinDoesNotStall() throws Exception {
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        jpos.set("CashChanger.MCS", "insert", "10");
        cc.beginDeposit();
        cc.setDataEventEnabled(true);
        assertEquals(10, nextData().getStatus());
        long start = System.currentTimeMillis();
        cc.fixDeposit(); // while the poller checks hoppers and box after the coin
        // fixDeposit must return within five seconds, so a stall between the caller and the poll
        // thread fails the test rather than hanging it.
        assertTrue(System.currentTimeMillis() - start < 5000);
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
        // the coin that fills the cash box makes the poller disable the acceptor itself
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 1999}, null);
        // One more coin of 10 brings the box to 2000 coins, the FULL level, and awaitStatus waits
        // for that event before fixDeposit is timed.
        deposit("10", 10);
        jpos.awaitStatus(CashChangerConst.CHAN_STATUS_FULL);
        start = System.currentTimeMillis();
        cc.fixDeposit();
        assertTrue(System.currentTimeMillis() - start < 5000);
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_REPAY);
        // The box is emptied again so later tests on the shared control start below the full
        // level.
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
    }

    @Test
    public void directIOIdentifyMotorDummyAndPollingSpeed() throws Exception {
        final Object[] id = new Object[1];
        // Command 5 writes the identifier string into the first object slot.
        cc.directIO(5, null, id);
        assertEquals("MCS coin changer stand-in V1.00", id[0]);
        // Commands 7 and 12 take no data and only have to complete without an exception.
        cc.directIO(7, null, null);
        cc.directIO(12, null, null);
        final int[] speed = new int[1];
        // Command 30 reads the polling speed, 500 here; 31 writes a new speed and hands back the
        // old one in the same slot, so after writing 200 the slot holds 500 until 30 reads 200.
        cc.directIO(30, speed, null);
        assertEquals(500, speed[0]);
        speed[0] = 200;
        cc.directIO(31, speed, null);
        assertEquals(500, speed[0]);
        cc.directIO(30, speed, null);
        assertEquals(200, speed[0]);
        // The default is written back so the shared control keeps polling at 500 for later tests.
        speed[0] = 500;
        cc.directIO(31, speed, null);
    }

    @Test
    public void directIOListsTheCommands() throws Exception {
        final Object[] lists = new Object[2];
        // Command 999 returns the command numbers in slot 0 and their descriptions in slot 1 in
        // the same order, so description index 2 belongs to command 5.
        cc.directIO(999, null, lists);
        assertArrayEquals(new int[] {1, 2, 5, 7, 11, 12, 13, 30, 31, 999, 9999}, (int[]) lists[0]);
        assertEquals("5 = Read Identifier", ((String[]) lists[1])[2]);
        final int[] n = new int[1];
        final Object[] names = new Object[3];
        // Command 9999 puts the number of commands, 11, into n[0]; names index 1 belongs to
        // command 2, matching the number list.
        cc.directIO(9999, n, names);
        assertEquals(11, n[0]);
        assertEquals("2 = Disable", names[1]);
    }

    @Test
    public void directIOEnableAndDisableOpenAndCloseTheAcceptor() throws Exception {
        jpos.set("CashChanger.MCS", "insert", "50");
        cc.setDataEventEnabled(true);
        // Command 1 opens the acceptor without beginDeposit, and the queued 50 still arrives as a
        // DataEvent.
        cc.directIO(1, null, null);
        assertEquals(50, nextData().getStatus());
        settle();
        // Once command 2 has closed the acceptor, the queued 20 gives no event within 500 ms, even
        // with data events enabled.
        cc.directIO(2, null, null);
        jpos.set("CashChanger.MCS", "insert", "20");
        cc.setDataEventEnabled(true);
        assertNull(jpos.data.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pulledCashBoxGivesDirectIOEvent() throws Exception {
        // With the box reported as removed, opening the acceptor fires DirectIOEvent number 0 with
        // data 1 and the control as source.
        jpos.set("CashChanger.MCS", "cashBoxRemoved", "true");
        try {
            cc.directIO(1, null, null);
            final DirectIOEvent e = jpos.directIO.poll(5, TimeUnit.SECONDS);
            assertNotNull(e);
            assertEquals(0, e.getEventNumber());
            assertEquals(1, e.getData());
            assertSame(cc, e.getSource());
        } finally {
            jpos.set("CashChanger.MCS", "cashBoxRemoved", null);
            // Command 2 closes the acceptor again, whether or not the assertions passed.
            cc.directIO(2, null, null);
        }
    }

    @Test
    public void refusedRequestsAnswerIllegal() throws Exception {
        // 30 is not in the exit list, JPOS_CH_EXTERNAL is refused, and so is endDeposit while the
        // status is DEPOSIT_END.
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.dispenseCash("30:1"));
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.checkHealth(JposConst.JPOS_CH_EXTERNAL));
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void changeThatCannotBePaidKeepsTheRestForDirectIO13() throws Exception {
        cc.directIO(11, new int[] {50, 50, 50, 50, 0, 0, 0}, null);
        // 75 = 50 + 20 + 5: the 50 and 20 are paid, and the 5, which no exit hopper holds, comes
        // back as the extended code with error code 12345.
        assertRefused(12345, 5, () -> cc.dispenseChange(75)); // the 5 cannot be paid
        final int[] rest = new int[1];
        // After the failed dispense, directIO 13 returns the same unpaid rest of 5.
        cc.directIO(13, rest, null);
        assertEquals(5, rest[0]);
        // Only the 20 and 50 counters drop, each by one.
        assertArrayEquals(new int[] {50, 49, 49, 50, 0, 0, 0}, counts(cc));
    }

    @Test
    public void dataEventsWaitForDataEventEnabledAndFreezeEvents() throws Exception {
        // With data events off, the coins stay queued and only DataCount grows; the loop waits up
        // to 50 × 100 ms for both.
        cc.setDataEventEnabled(false);
        jpos.set("CashChanger.MCS", "insert", "10,20");
        cc.beginDeposit();
        for (int i = 0; i < 50 && cc.getDataCount() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, cc.getDataCount());
        assertTrue(jpos.data.isEmpty());
        // FreezeEvents holds the queued events even after DataEventEnabled is set.
        cc.setFreezeEvents(true);
        cc.setDataEventEnabled(true);
        assertNull(jpos.data.poll(500, TimeUnit.MILLISECONDS));
        cc.setFreezeEvents(false);
        // Unfreezing delivers one event, which clears DataEventEnabled again and leaves one event
        // counted.
        assertEquals(10, nextData().getStatus());
        assertFalse(cc.getDataEventEnabled());
        assertNull(jpos.data.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, cc.getDataCount());
        cc.setDataEventEnabled(true);
        assertEquals(20, nextData().getStatus());
        Thread.sleep(300);
        // The second delivery brings DataCount to 0; the sleep gives the count time to drop.
        assertEquals(0, cc.getDataCount());
    }

    @Test
    public void memoryFileOfOtherMoneyIsReplacedAndOpenFailsWhenConfigured() throws Exception {
        final File f = new File(dir, "other.txt");
        try (FileWriter w = new FileWriter(f)) {
            // The file uses the memory file's line format but lists only a 10 hopper and the two
            // box entries, not the seven entries of the MCS money list.
            w.write("# value;count;hopperid;hardwareIndex;isBill;isCashBox;discrepancy;currencyCode;serialNumber\n"
                    + "10;99;1;1;false;false;false;;\n1;0;0;0;false;true;false;;\n0;0;0;0;false;true;false;;\n");
        }
        jpos.set("MCS", "memoryFile", f.getPath());
        // With openFailureOnDeviceDataMismatch set, open fails with E_FAILURE on that mismatch,
        // yet the file is still rewritten.
        jpos.set("MCS", "openFailureOnDeviceDataMismatch", "true");
        final CashChanger other = new CashChanger();
        try {
            assertRefused(JposConst.JPOS_E_FAILURE, -1, () -> other.open("MCS"));
        } finally {
            jpos.set("MCS", "memoryFile", memoryFile);
            jpos.set("MCS", "openFailureOnDeviceDataMismatch", null);
        }
        final List<String> lines = Files.readAllLines(f.toPath());
        // The rewritten file has a header plus seven entries in readCashCounts order: the count of
        // 10 is reset from 99 to 0, and the last line is the box coins entry.
        assertEquals(8, lines.size());
        assertEquals("10;0;1;1;false;false;false;;", lines.get(1));
        assertEquals("0;0;0;0;false;true;false;;", lines.get(7));
    }

    @Test
    public void detailStatusWithLowByteOf0x80IsUnsigned() throws Exception {
        // built by hand: the service shows the detail status only in its log and in bit tests signed bytes leave alike
        jpos.set("CashChanger.MCS", "cashBoxRemoved", "true");
        jpos.set("CashChanger.MCS", "cashBox", "1000");
        final IRetailDevice device = TraceRetailDevice.instanciateRetailDevice("CashChanger.MCS", "test");
        try {
            // The hardware layer is built around a fresh service and wired to the device by hand;
            // the listener is added before enable so it receives the device's events from enable
            // on.
            final CashChangerMCSHw hw = new CashChangerMCSHw(new CashChangerMCS());
            hw.setDCAL(device);
            device.claim();
            device.addEventListener(hw);
            device.enable();
            // 0x0180 has 0x80 as its low byte, which a signed Java byte widens to −128, so this
            // value shows the byte was taken as unsigned.
            assertEquals(0x0180, hw.getDetailStatus());
        } finally {
            device.close();
            jpos.set("CashChanger.MCS", "cashBoxRemoved", null);
            jpos.set("CashChanger.MCS", "cashBox", null);
        }
    }

    @Test
    public void claimWithTimeoutZeroTriesOnce() throws Exception {
        final CashChanger other = new CashChanger();
        other.open("MCS");
        try {
            // A timeout of 0 still makes one attempt, and here that attempt succeeds.
            other.claim(0);
            assertTrue(other.getClaimed());
        } finally {
            other.close();
        }
    }

    @Test
    public void openThatFailsStopsTheThreadsItStarted() throws Exception {
        final int threads = serviceThreads();
        // Open fails with E_FAILURE when the memory file lies in a directory that does not exist.
        jpos.set("MCS", "memoryFile", new File(dir, "missing/mcs.txt").getPath());
        try {
            assertRefused(JposConst.JPOS_E_FAILURE, -1, () -> new CashChanger().open("MCS"));
        } finally {
            jpos.set("MCS", "memoryFile", memoryFile);
        }
        // The short wait lets stopped threads end before they are counted again.
        Thread.sleep(300);
        assertEquals(threads, serviceThreads());
    }

    private static int serviceThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are recognised by name only: the worker thread and any thread whose name
            // ends in -EventThread.
            if (t.getName().equals("Async Worker Thread") || t.getName().endsWith("-EventThread")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void acceptanceMaskIsRightAfterCloseAndOpenOfTheSameService() throws Exception {
        // the service itself, opened twice: a control would open a new service instance each time
        final BlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        final CashChangerMCS service = new CashChangerMCS();
        // Only DataEvents are recorded, by status, and getEventSource hands the service the shared
        // control as source.
        final EventCallbacks callbacks = new EventCallbacks() {
            public void fireDataEvent(DataEvent e) {
                values.add(e.getStatus());
            }

            public void fireDirectIOEvent(DirectIOEvent e) {
            }

            public void fireErrorEvent(ErrorEvent e) {
            }

            public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            }

            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            }

            public jpos.BaseControl getEventSource() {
                return cc;
            }
        };
        service.open("MCS", callbacks);
        service.close();
        // Opening the same instance a second time, then receiving both the 10 and the 200, shows
        // the acceptor takes the full coin set after a close and reopen.
        service.open("MCS", callbacks);
        try {
            service.claim(1000);
            service.setDeviceEnabled(true);
            jpos.set("CashChanger.MCS", "insert", "10,200");
            service.setDataEventEnabled(true);
            service.directIO(1, null, null);
            assertEquals(Integer.valueOf(10), values.poll(5, TimeUnit.SECONDS));
            service.setDataEventEnabled(true);
            assertEquals(Integer.valueOf(200), values.poll(5, TimeUnit.SECONDS));
            settle();
            // The acceptor is closed before the service is.
            service.directIO(2, null, null);
        } finally {
            service.close();
        }
    }
}
