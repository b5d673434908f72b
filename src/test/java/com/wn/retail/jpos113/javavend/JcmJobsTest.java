/*
 * Runs the jobs of the JCM and JCMIPRO entries through the CashChanger control against a JCM
 * acceptor configured per entry. Each test opens with a memory file in a temporary folder, a
 * polling speed of 20, and the notes to insert at each deposit. nextData, deposit and noMoreData
 * drive deposits by switching data events on again and polling the events collected by the
 * JposTestSupport rule. Counters written by directIO 11 or a deposit are checked through cash
 * counts, also after close and open to show they come back from the memory file. The later tests
 * cover CRC failures, escrow, the note mask and the full thresholds of both services.
 */
package com.wn.retail.jpos113.javavend;

import static com.wn.retail.jpos113.JposTestSupport.assertRefused;
import static com.wn.retail.jpos113.JposTestSupport.cashCounts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.jpos113.JposTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of CashChangerJCM and CashChangerJCMiPro through jpos.CashChanger, jpos.xml (entries JCM, JCMIPRO) and the
 * JCM bill acceptor stand-in, then the rules they rest on: ID-003 CRC and framing, escrow handling, note mask, full
 * thresholds.
 */
public class JcmJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Order 1 puts this rule inside the TemporaryFolder rule, so the folder exists for the whole
     * life of the control.
     */
    @Rule(order = 1)
    public JposTestSupport jpos = new JposTestSupport();

    private CashChanger cc;

    /** Opens the service with a fresh memory file; the person inserts the given notes at each deposit. */
    private CashChanger open(String name, String insert) throws Exception {
        // Each entry gets its own memory file under the temporary folder, named after the entry,
        // so no counters carry over between tests.
        jpos.set(name, "memoryFile", new File(tmp.getRoot(), name + ".txt").getPath());
        jpos.set(name, "pollingSpeed", "20");
        jpos.set("CashChanger." + name, "insert", insert);
        cc = jpos.control();
        cc.open(name);
        return cc;
    }

    private CashChanger enabled(String name, String insert) throws Exception {
        open(name, insert);
        cc.claim(1000);
        cc.setDeviceEnabled(true);
        return cc;
    }

    private int nextData() throws Exception {
        // Each round switches data events on again, because a delivery turns them off. It then
        // waits 50 ms, so the loop gives up after about 5 s; the return after fail only satisfies
        // the compiler.
        for (int i = 0; i < 100; i++) {
            cc.setDataEventEnabled(true);
            DataEvent v = jpos.data.poll(50, TimeUnit.MILLISECONDS);
            if (v != null)
                return v.getStatus();
        }
        fail("no DataEvent");
        return 0;
    }

    private void noMoreData() throws Exception {
        // Enabled first, so an event held back only by DataEventEnabled would still show up within
        // the 300 ms.
        cc.setDataEventEnabled(true);
        assertNull(jpos.data.poll(300, TimeUnit.MILLISECONDS));
    }

    /** Deposits until the given values arrived and ends the deposit with CHANGE. */
    private void deposit(int... values) throws Exception {
        // The values must arrive in the given order; any other note fails the assertion.
        cc.beginDeposit();
        for (int v : values)
            assertEquals(v, nextData());
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
    }

    /** directIO 11 with the piece count entry (last counter of the default configuration) set. */
    private void setPieceCount(int pieces) throws Exception {
        // The other seven counters are sent as zero, so this overwrites the note counts and the
        // amount as well.
        int[] counters = new int[8];
        counters[7] = pieces;
        cc.directIO(11, counters, null);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openClaimEnableReadsTheAcceptor() throws Exception {
        enabled("JCM", "");
        assertTrue(cc.getDeviceEnabled());
        assertEquals("EUR", cc.getCurrencyCode());
        // The list has no coins, only notes after the semicolon.
        assertEquals(";500,1000,2000,5000,10000,20000", cc.getCurrencyCashList());
        assertEquals(0, cc.getDeviceStatus());
        assertEquals(CashChangerConst.CHAN_STATUS_FULLOK, jpos.nextStatus());
        cc.setDeviceEnabled(false);
        assertFalse(cc.getDeviceEnabled());
    }

    @Test
    public void readCashCountsAndDirectIO11KeepCountersInMemoryFile() throws Exception {
        enabled("JCM", "");
        // The six note counters come first, then "1:" with the amount and "0:" with the pieces.
        // directIO 11 writes them in that order, and close and open reads them back from the
        // memory file.
        assertEquals("500:0,1000:0,2000:0,5000:0,10000:0,20000:0,1:0,0:0", cashCounts(cc));
        cc.directIO(11, new int[] { 2, 0, 1, 0, 0, 0, 3000, 3 }, null);
        cc.close();
        cc.open("JCM");
        assertEquals("500:2,1000:0,2000:1,5000:0,10000:0,20000:0,1:3000,0:3", cashCounts(cc));
    }

    @Test
    public void depositBeginFixEndCountsTheNotes() throws Exception {
        enabled("JCM", "500,1000");
        cc.beginDeposit();
        assertEquals(500, nextData());
        assertEquals(1000, nextData());
        cc.fixDeposit();
        // 500 + 1000 gives the amount 1500 and two pieces, as the last two counters show after
        // endDeposit.
        assertEquals(1500, cc.getDepositAmount());
        assertEquals(";500:1,1000:1,2000:0,5000:0,10000:0,20000:0", cc.getDepositCounts());
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
        assertEquals("500:1,1000:1,2000:0,5000:0,10000:0,20000:0,1:1500,0:2", cashCounts(cc));
    }

    @Test
    public void endDepositThatCannotSaveTheCountersStillEndsTheDeposit() throws Exception {
        enabled("JCM", "500");
        File mem = new File(tmp.getRoot(), "JCM.txt");
        cc.beginDeposit();
        assertEquals(500, nextData());
        cc.fixDeposit();
        // A directory in place of the file makes the save fail. endDeposit throws JPOS_E_FAILURE
        // yet leaves the status at DEPOSIT_END, and once the directory is gone a new deposit
        // works.
        assertTrue(mem.delete() && mem.mkdir()); // the memory file cannot be written
        assertRefused(JposConst.JPOS_E_FAILURE, -1, () -> cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE));
        assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
        assertTrue(mem.delete());
        deposit(500);
    }

    @Test
    public void dispenseIsRefused() throws Exception {
        enabled("JCM", "");
        // The acceptor only takes money in, so both dispense calls are illegal.
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.dispenseChange(500));
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.dispenseCash("500:1"));
    }

    @Test
    public void checkHealthInternalPollsTheAcceptor() throws Exception {
        enabled("JCM", "");
        cc.checkHealth(JposConst.JPOS_CH_INTERNAL);
        // Status 26 is the same value 0x1A that directIO 40 returns.
        assertEquals("Health Test resulted successfull with Status: 26", cc.getCheckHealthText());
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.checkHealth(JposConst.JPOS_CH_EXTERNAL));
    }

    @Test
    public void directIO5And10004003ReadTheFirmwareVersions() throws Exception {
        enabled("JCM", "");
        for (int cmd : new int[] { 5, 10004003 }) {
            int[] data = new int[1];
            Object[] obj = new Object[1];
            cc.directIO(cmd, data, obj);
            // Both command numbers give the same two versions in obj[0] and 1 in data[0].
            assertEquals(1, data[0]);
            assertEquals("JCM stand-in ID003 V1.00,JCM stand-in boot V1.00", obj[0]);
        }
    }

    @Test
    public void directIO30And31PollingSpeed() throws Exception {
        enabled("JCM", "");
        int[] data = new int[1];
        cc.directIO(30, data, null);
        assertEquals(20, data[0]);
        data[0] = 40;
        // directIO 31 sets the speed from data[0] and returns the previous one there, 20; the next
        // read gives 40.
        cc.directIO(31, data, null);
        assertEquals(20, data[0]);
        cc.directIO(30, data, null);
        assertEquals(40, data[0]);
    }

    @Test
    public void directIO40LastAcceptorStatus() throws Exception {
        enabled("JCM", "");
        int[] data = new int[1];
        cc.directIO(40, data, null);
        assertEquals(0x1A, data[0]);
    }

    @Test
    public void directIO999And9999ListTheCommands() throws Exception {
        open("JCM", "");
        Object[] obj = new Object[2];
        // This works on an opened control without claim or enable. obj[0] receives the nine
        // command numbers, and 9999 fills the lines with one text per command and sets data[0] to
        // their count.
        cc.directIO(999, null, obj);
        assertArrayEquals(new int[] { 5, 11, 21, 22, 30, 31, 40, 999, 9999 }, (int[]) obj[0]);
        int[] data = new int[1];
        String[] lines = new String[9];
        cc.directIO(9999, data, lines);
        assertEquals(9, data[0]);
        assertEquals("5 = get hardware identity", lines[0]);
    }

    @Test
    public void directIO10004001ResetsTheAcceptor() throws Exception {
        enabled("JCM", "500");
        // After the reset the acceptor reports 0x1A again and accepts a deposit.
        cc.directIO(10004001, null, null);
        int[] data = new int[1];
        cc.directIO(40, data, null);
        assertEquals(0x1A, data[0]);
        deposit(500);
    }

    @Test
    public void directIO10004002ReadsTheSerialNumber() throws Exception {
        enabled("JCM", "");
        int[] data = new int[1];
        cc.directIO(10004002, data, null);
        assertEquals(4711, data[0]);
    }

    @Test
    public void directIO10004004ClearsTheCounters() throws Exception {
        enabled("JCM", "1000");
        deposit(1000);
        cc.directIO(10004004, null, null);
        assertEquals("500:0,1000:0,2000:0,5000:0,10000:0,20000:0,1:0,0:0", cashCounts(cc));
    }

    @Test
    public void jcmiProTakesNotesAndSerialFromTheAcceptor() throws Exception {
        // The notes come from the acceptor's index:value list, so the currency list has only 500,
        // 2000 and 10000.
        jpos.set("CashChanger.JCMIPRO", "notes", "2:500,4:2000,6:10000");
        enabled("JCMIPRO", "2000,10000");
        assertEquals(";500,2000,10000", cc.getCurrencyCashList());
        assertEquals("EUR", cc.getCurrencyCode());
        deposit(2000, 10000);
        // 2000 + 10000 gives the amount 12000 and two pieces.
        assertEquals("500:0,2000:1,10000:1,1:12000,0:2", cashCounts(cc));
        String mem = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "JCMIPRO.txt").toPath()));
        assertTrue(mem, mem.contains("2000;1;0;4;true;false;false;EUR;815"));
    }

    @Test
    public void aNoteValueOnTwoIndicesGetsOneCounterAlsoFromTheMemoryFile() throws Exception {
        // The value 500 sits at two indices but gets one counter, both in the JCM configuration
        // and in the notes read by JCMIPRO.
        jpos.set("JCM", "acceptedNotes", "500:2,500:3,1000:4");
        open("JCM", "");
        assertEquals("500:0,1000:0,1:0,0:0", cashCounts(cc));
        cc.close();
        jpos.set("CashChanger.JCMIPRO", "notes", "2:500,3:500,4:1000");
        enabled("JCMIPRO", "500,1000");
        assertEquals("500:0,1000:0,1:0,0:0", cashCounts(cc));
        deposit(500, 1000);
        cc.close();
        // the acceptor cannot be read: the notes come from the memory file
        jpos.set("CashChanger.JCMIPRO", "badCrc", "true");
        open("JCMIPRO", "");
        // With bad CRC the counters written by the earlier deposit are read from the memory file:
        // 500 + 1000 gives 1500 and two pieces.
        assertEquals("500:1,1000:1,1:1500,0:2", cashCounts(cc));
    }

    @Test
    public void jcmiProCurrencyCodeIsTheThreeLetterCode() throws Exception {
        // The currency is configured as a number; getCurrencyCode returns the three-letter code
        // instead.
        jpos.set("CashChanger.JCMIPRO", "currency", "125");
        enabled("JCMIPRO", "");
        assertEquals("OMR", cc.getCurrencyCode());
    }

    @Test
    public void openFailsWhenTheAcceptorCannotBeCreated() throws Exception {
        for (String name : Arrays.asList("JCM", "JCMIPRO")) {
            // With a class name that does not exist, open of either entry fails with
            // JPOS_E_FAILURE and a message starting "cannot create".
            jpos.set("CashChanger." + name, "serviceClass", "standin.NoSuchAcceptor");
            JposException e = assertThrows(JposException.class, () -> open(name, ""));
            assertEquals(e.getMessage(), JposConst.JPOS_E_FAILURE, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("cannot create"));
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void repliesWithWrongCrcAreDropped() throws Exception {
        jpos.set("CashChanger.JCM", "badCrc", "true");
        open("JCM", "");
        cc.claim(1000);
        // Replies with a wrong CRC are dropped, so enable fails and the device stays disabled.
        assertRefused(JposConst.JPOS_E_FAILURE, -1, () -> cc.setDeviceEnabled(true));
        assertFalse(cc.getDeviceEnabled());
        cc.close();
        // the iPro service falls back to its default notes when the acceptor cannot be read
        jpos.set("CashChanger.JCMIPRO", "badCrc", "true");
        open("JCMIPRO", "");
        assertEquals(";500,1000,2000,5000,10000,20000", cc.getCurrencyCashList());
    }

    @Test
    public void escrowStacksOnlyDuringADepositAndNeverUnknownNotes() throws Exception {
        // 777 is not a configured note, so only 500 and 1000 are counted.
        enabled("JCM", "500,777,1000");
        cc.beginDeposit();
        assertEquals(500, nextData());
        assertEquals(1000, nextData());
        cc.fixDeposit();
        assertEquals(1500, cc.getDepositAmount());
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
        // a note that reaches escrow after the deposit was fixed goes back to the customer
        int[] data = { 5000 };
        // directIO 31 sets the polling speed from data[0], here 5000, before the next deposit.
        cc.directIO(31, data, null);
        Thread.sleep(300);
        cc.beginDeposit();
        cc.fixDeposit();
        noMoreData();
        assertEquals(0, cc.getDepositAmount());
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
        // The counters still hold only the first deposit.
        assertEquals("500:1,1000:1,2000:0,5000:0,10000:0,20000:0,1:1500,0:2", cashCounts(cc));
    }

    @Test
    public void noteMaskBitsFollowTheAcceptorIndex() throws Exception {
        // 20000 sits at index 7: bit 6; disabling it and 500 (index 2, bit 1) leaves 1000
        enabled("JCM", "500,1000,20000");
        // directIO 21 disables the listed values, and 22 returns them in that order. Only 1000 is
        // then taken, and an empty array lifts the mask again.
        cc.directIO(21, new int[] { 20000, 500 }, null);
        Object[] obj = new Object[1];
        cc.directIO(22, new int[1], obj);
        assertEquals("20000,500", obj[0]);
        deposit(1000);
        noMoreData();
        // without a mask all configured notes are taken again
        cc.directIO(21, new int[0], null);
        deposit(500, 1000, 20000);
    }

    @Test
    public void fullThresholdsOfBothServices() throws Exception {
        for (String name : Arrays.asList("JCM", "JCMIPRO")) {
            enabled(name, "500");
            assertEquals(name, CashChangerConst.CHAN_STATUS_FULLOK, jpos.nextStatus());
            List<Integer> states = new ArrayList<Integer>();
            // 449 pieces are OK, 450 and 494 near full, and 495 full. The near-full event comes
            // once, not again at 494.
            for (int pieces : new int[] { 449, 450, 494, 495 }) {
                setPieceCount(pieces);
                states.add(cc.getFullStatus());
            }
            assertEquals(name, Arrays.asList(0, 22, 22, 21), states);
            assertEquals(name, CashChangerConst.CHAN_STATUS_NEARFULL, jpos.nextStatus());
            assertEquals(name, CashChangerConst.CHAN_STATUS_FULL, jpos.nextStatus());
            // A deposit cannot begin while the acceptor is full.
            assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.beginDeposit());
            // the pieces of a running deposit count as well
            setPieceCount(494);
            jpos.awaitStatus(CashChangerConst.CHAN_STATUS_NEARFULL);
            cc.beginDeposit();
            assertEquals(500, nextData());
            assertEquals(name, CashChangerConst.CHAN_STATUS_FULL, jpos.nextStatus());
            cc.fixDeposit();
            cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_CHANGE);
            setPieceCount(0);
            assertEquals(name, CashChangerConst.CHAN_STATUS_FULLOK, jpos.nextStatus());
            // Closed so the next entry in the loop can be opened with a fresh control.
            cc.close();
        }
    }
}
