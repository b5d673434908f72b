/*
 * Runs every cash changer job of the PVL entry end to end through the CashChanger control, against
 * a PvlDeviceController listening on a free port. start must run first in each test: it sets the
 * controller's timings, writes its port into the PVL entry and brings the control to enabled with
 * data events on. tearDown then closes the control and stops the controller. Tests drive money and
 * faults through dc.command and check three things: cash count strings built from ALL by replacing
 * single entries, the controller's own per-denomination counts, and the data, status and directIO
 * events collected by the JposTestSupport rule.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl;

import static com.wn.retail.jpos113.JposTestSupport.assertRefused;
import static com.wn.retail.jpos113.JposTestSupport.cashCounts;
import static com.wn.retail.jpos113.JposTestSupport.dio;
import static com.wn.retail.jpos113.JposTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wn.retail.jpos113.JposTestSupport;

import jpos.CashChanger;
import jpos.JposException;
import jpos.events.DirectIOEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import standin.PvlDeviceController;

/**
 * Every WNCashChanger job with the pvlitl adapter, through jpos.CashChanger, jpos.xml (entry PVL)
 * and the device controller stand-in on a free port, then the rules they rest on, jobs in a row,
 * device events and a slow or lost connection.
 */
public class PvlJobsTest {

    /**
     * Cash counts with the default inventory: coins before the semicolon, notes after, each as
     * value:count. Expected counts after a job are ALL with only the changed entries replaced.
     */
    private static final String ALL = "1:50,2:50,5:50,10:50,20:50,50:50,100:50,200:50;500:10,1000:10,2000:10,5000:5";

    @Rule
    public JposTestSupport jpos = new JposTestSupport();

    private PvlDeviceController dc;
    /**
     * Field initialisers run in declaration order, so jpos is already set here; declaring cc above
     * the rule would call control() on null.
     */
    private final CashChanger cc = jpos.control();

    /** starts the stand-in (null: default inventory), opens, claims and enables PVL */
    private void start(String notes, String coins, long startMs) throws Exception {
        // Port 0 lets the controller pick a free port, read back by getPort; the pvl.verbose
        // system property switches its logging.
        dc = new PvlDeviceController(0, notes, coins, Boolean.getBoolean("pvl.verbose"));
        // The timings are set before dc.start, so the controller runs with them from its first
        // answer on.
        dc.startMs = startMs;
        dc.itemMs = 20;
        dc.initMs = 1500;
        dc.start();
        // Written before open so that the service connects to this controller's port rather than a
        // configured one.
        jpos.set("PVL", "port", String.valueOf(dc.getPort()));
        cc.open("PVL");
        cc.claim(1000);
        cc.setDeviceEnabled(true);
        // Data events are on from the start; insert switches them on again after each delivery,
        // because a delivered DataEvent turns them off.
        cc.setDataEventEnabled(true);
    }

    private void start() throws Exception {
        // Default inventory (null, null) with a 100 ms start delay.
        start(null, null, 100);
    }

    @After
    public void tearDown() throws Exception {
        // close throws when the control never got opened, for example when a test failed before
        // start; that exception is ignored so dc is still stopped.
        try {
            cc.close();
        } catch (JposException e) {
            // was not open
        }
        // dc stays null when the test failed before the controller was created.
        if (dc != null) dc.stop();
    }

    /**
     * True when any collected DirectIOEvent has both the given event number and data value.
     */
    private boolean hasDio(int number, int data) {
        for (DirectIOEvent e : jpos.directIO) if (e.getEventNumber() == number && e.getData() == data) return true;
        return false;
    }

    private void insert(String... money) throws Exception {
        for (String m : money) {
            // Taking the size before the command lets the wait detect exactly one new DataEvent
            // per inserted item.
            int before = jpos.data.size();
            dc.command(m);
            waitFor("DataEvent for " + m, () -> jpos.data.size() > before);
            cc.setDataEventEnabled(true);
        }
    }

    // ------------------------------------------------------------------------------ jobs

    @Test
    public void openClaimEnableAndReadCashCounts() throws Exception {
        start();
        assertEquals("EUR", cc.getCurrencyCode());
        assertEquals(ALL, cashCounts(cc));
        assertTrue(hasDio(207, 0)); // safebag container ID reported on enable
        assertEquals("1,2,5,10,20,50,100,200;500,1000,2000,5000", cc.getDepositCashList());
    }

    @Test
    public void deposit() throws Exception {
        start();
        cc.beginDeposit();
        // 200 + 1000 + 200 gives the deposit amount 1400 and the counts "200:2;1000:1".
        insert("EUR 200", "EUR 1000", "EUR 200");
        assertEquals(1400, cc.getDepositAmount());
        assertEquals("200:2;1000:1", cc.getDepositCounts());
        cc.fixDeposit();
        cc.endDeposit(1);
        // endDeposit(1) adds the deposited pieces: two 200 coins and one 1000 note. The
        // controller's count confirms the coins reached the device.
        assertEquals(ALL.replace("200:50", "200:52").replace("1000:10", "1000:11"), cashCounts(cc));
        assertEquals(52, dc.count(PvlDeviceController.COIN, "EUR", 200, false));
    }

    @Test
    public void dispenseChange() throws Exception {
        start();
        // 5380 is paid as 5000 + 200 + 100 + 50 + 20 + 10, one piece each, so each of those
        // entries drops by one.
        cc.dispenseChange(5380);
        assertEquals(ALL.replace("5000:5", "5000:4").replace("200:50", "200:49").replace("100:50", "100:49")
                .replace("50:50", "50:49").replace("20:50", "20:49").replace(",10:50", ",10:49"), cashCounts(cc));
        // directIO 20 returns the last dispensed pieces as currency:value:count, coins before the
        // semicolon and notes after.
        assertEquals("EUR:10:1,EUR:100:1,EUR:20:1,EUR:200:1,EUR:50:1;EUR:5000:1", dio(cc, 20, ""));
        assertEquals(4, dc.count(PvlDeviceController.NOTE, "EUR", 5000, false));
    }

    @Test
    public void dispenseCashToOutputTrayAndToCashBox() throws Exception {
        start();
        cc.dispenseCash("200:2;500:1");
        assertEquals(ALL.replace("200:50", "200:48").replace("500:10", "500:9"), cashCounts(cc));
        // With exit 2 the coins go to the cash box: the count with true rises by three while the
        // cash counts stay as after the first dispense.
        cc.setCurrentExit(2);
        cc.dispenseCash("100:3");
        assertEquals(3, dc.count(PvlDeviceController.COIN, "EUR", 100, true));
        assertEquals(ALL.replace("200:50", "200:48").replace("500:10", "500:9"), cashCounts(cc)); // moved within the device
        assertEquals("EUR:100:3", dio(cc, 20, ""));
    }

    @Test
    public void asyncModeDeliversResultInStatusUpdate91() throws Exception {
        start();
        // In async mode dispenseChange returns at once and the end of the job is reported by
        // status 91 with the result in AsyncResultCode.
        cc.setAsyncMode(true);
        cc.dispenseChange(300);
        waitFor("SUE 91", () -> jpos.status.contains(91));
        assertEquals(0, cc.getAsyncResultCode());
        // 1,000,000 exceeds the inventory, so the call fails with 114/201 before any job starts.
        // Only the first job's 91 is present, and only its 300 (200 + 100) left the counts.
        assertRefused(114, 201, () -> cc.dispenseChange(1_000_000));
        // refused at once by the inventory check, no job started
        assertEquals(1, jpos.status.stream().filter(s -> s == 91).count());
        assertEquals(ALL.replace("200:50", "200:49").replace("100:50", "100:49"), cashCounts(cc));
    }

    @Test
    public void checkHealth() throws Exception {
        start();
        cc.checkHealth(1);
        assertTrue(cc.getCheckHealthText(), cc.getCheckHealthText().contains("System is ready"));
        assertRefused(106, -1, () -> cc.checkHealth(2));
    }

    @Test
    public void directIOQueries() throws Exception {
        start();
        Object[] o = { null };
        // directIO 999 returns the supported command list in o[0]; the check looks for 1052 and
        // 511 in its text.
        cc.directIO(999, new int[1], o);
        assertTrue(String.valueOf(o[0]), String.valueOf(o[0]).contains("1052") && String.valueOf(o[0]).contains("511"));
        assertEquals("CoinCashBox,CoinPayoutBox,NoteCashBox,NotePayoutBox", dio(cc, 1028, ""));
        assertEquals("Recycler", dio(cc, 1029, "CoinPayoutBox"));
        assertEquals("Acceptor", dio(cc, 1029, "NoteCashBox"));
        // The total is 10 x 500 + 10 x 1000 + 10 x 2000 + 5 x 5000 = 60000; the empty coin part
        // comes before the note counts.
        assertEquals("total:60000;;500:10,1000:10,2000:10,5000:5", dio(cc, 1031, "NotePayoutBox"));
        assertEquals("EUR:500:1:3:18:20,EUR:1000:1:3:18:20,EUR:2000:1:3:18:20,EUR:5000:1:3:18:20,", dio(cc, 1032, "NotePayoutBox"));
        assertEquals("EUR:600:650:600000:650000", dio(cc, 1032, "NoteCashBox"));
        assertEquals("1:30,2:30,5:30,10:30,20:30,50:30,100:30,200:30;500:9,1000:9,2000:9,5000:4", dio(cc, 1040, ""));
        Boolean[] b = { null };
        cc.directIO(1051, new int[1], b);
        assertTrue(b[0]);
        assertEquals("note-recycler", dio(cc, 500, "NotePayoutBox"));
        assertEquals("SB0001", dio(cc, 506, ""));
        int[] id = new int[1];
        // directIO 507 takes the box name in the object and returns its id in the data array.
        cc.directIO(507, id, new String[] { "CoinCashBox" });
        assertEquals(528, id[0]);
        assertRefused(106, -1, () -> dio(cc, 500, "NoSuchBox"));
    }

    @Test
    public void directIOSafebagGuiAndRefill() throws Exception {
        start();
        // Each of these commands only has to complete without a JposException; 503 to 505 are
        // switched on and off again, and 508 brackets a full deposit.
        cc.directIO(501, new int[1], null);
        cc.directIO(502, new int[1], null);
        for (int c = 503; c <= 505; c++) {
            cc.directIO(c, new int[1], true);
            cc.directIO(c, new int[1], false);
        }
        cc.directIO(508, new int[1], true);
        cc.beginDeposit();
        cc.fixDeposit();
        cc.endDeposit(1);
        cc.directIO(508, new int[1], false);
        assertRefused(106, -1, () -> cc.directIO(510, new int[1], null)); // no PayIn-PayOut running
    }

    @Test
    public void directIOCounterThresholdsAndLevelEvents() throws Exception {
        start();
        cc.setCurrentExit(2);
        // Five 10 coins sent to the cash box give total 50. directIO 1030 with "CoinCashBox:0"
        // sets that box's counters back to zero, and the controller's count with them.
        cc.dispenseCash("10:5");
        assertEquals("total:50;1:0,2:0,5:0,10:5,20:0,50:0,100:0,200:0", dio(cc, 1031, "CoinCashBox"));
        cc.directIO(1030, new int[1], "CoinCashBox:0");
        assertEquals("total:0;1:0,2:0,5:0,10:0,20:0,50:0,100:0,200:0", dio(cc, 1031, "CoinCashBox"));
        assertEquals(0, dc.count(PvlDeviceController.COIN, "EUR", 10, true));
        // 50 coins of 200 against limits 60..: near empty, then below critical: empty, then ok
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:40:60:110:120");
        waitFor("SUE 12", () -> jpos.status.contains(12));
        assertEquals(12, cc.getDeviceStatus());
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:55:60:110:120");
        waitFor("SUE 11", () -> jpos.status.contains(11));
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:20:30:110:120");
        waitFor("SUE 13", () -> jpos.status.contains(13));
        assertEquals(0, cc.getDeviceStatus());
        // above the maxima: full, near full, then ok again
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:20:30:35:40");
        waitFor("SUE 21", () -> jpos.status.contains(21));
        assertEquals(21, cc.getFullStatus());
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:20:30:45:110");
        waitFor("SUE 22", () -> jpos.status.contains(22));
        cc.directIO(1033, new int[1], "CoinPayoutBox:EUR:200:20:30:110:120");
        waitFor("SUE 23", () -> jpos.status.contains(23));
        assertEquals(0, cc.getFullStatus());
        assertRefused(106, -1, () -> cc.directIO(1033, new int[1], "NoSuchBox:EUR:1:2:3:4:5"));
    }

    @Test
    public void directIOEmptyAndFloatAuto() throws Exception {
        start();
        cc.setCurrentExit(2);
        // directIO 1050 empties the coin payout box. The fifty 1 coins reach the cash box, the
        // payout box holds no 200 coins, and the cash counts still read 50 per coin.
        cc.directIO(1050, new int[1], "CoinPayoutBox");
        waitFor("coins in the cash box", () -> dc.count(PvlDeviceController.COIN, "EUR", 1, true) == 50);
        waitFor("counters", () -> cashCounts(cc).startsWith("1:50,2:50,5:50,10:50,20:50,50:50,100:50,200:50;"));
        assertEquals(0, dc.count(PvlDeviceController.COIN, "EUR", 200, false));
        // auto float moves the notes above the low warning limit (3 -> sent as 4) into the cash box
        cc.directIO(509, new int[1], "NotePayoutBox");
        // With four notes of each value kept, 500, 1000 and 2000 each move 6 and 5000 moves 1. The
        // note cash box then holds 6 x 500 + 6 x 1000 + 6 x 2000 + 1 x 5000 = 26000.
        assertEquals(6, dc.count(PvlDeviceController.NOTE, "EUR", 500, true));
        assertTrue(dio(cc, 1031, "NoteCashBox").startsWith("total:26000;"));
        assertRefused(106, -1, () -> cc.directIO(1050, new int[1], "NoSuchBox"));
    }

    @Test
    public void payInPayOutWithChangeAndAbort() throws Exception {
        start();
        // directIO 1052 starts a PayIn-PayOut for 1250; a "*" in dc.show() marks that the device
        // is accepting money.
        cc.directIO(1052, new int[1], 1250);
        waitFor("accepting", () -> dc.show().contains("*"));
        Thread.sleep(300);
        cc.directIO(510, new int[1], null); // pause: the acceptance is switched off
        assertFalse(dc.show().contains("*"));
        cc.directIO(511, new int[1], null);
        // 1000 + 500 pays 1500 for 1250, so the change of 250 is one 200 and one 50 coin. Event
        // 215 carries "1500:250"; the counts gain one 500 and one 1000 note and lose those two
        // coins.
        dc.command("EUR 1000");
        dc.command("EUR 500");
        waitFor("SUE 91", () -> jpos.status.contains(91));
        assertEquals(0, cc.getAsyncResultCode());
        assertTrue(jpos.directIO.stream().anyMatch(e -> e.getEventNumber() == 215 && "1500:250".equals(e.getObject())));
        assertEquals(ALL.replace("200:50", "200:49").replace("50:50", "50:49").replace("500:10", "500:11").replace("1000:10", "1000:11"), cashCounts(cc));
        // abort with the money kept
        jpos.status.clear();
        cc.directIO(1052, new int[1], 5000);
        waitFor("accepting", () -> dc.show().contains("*"));
        dc.command("EUR 2000");
        Thread.sleep(500);
        // Aborting with RejectMoney=false keeps the inserted 2000. Event 215 reports "2000:0", and
        // the controller holds 11 of the 2000 notes.
        cc.directIO(1053, new int[1], "RejectMoney=false");
        waitFor("SUE 91", () -> jpos.status.contains(91));
        assertTrue(jpos.directIO.stream().anyMatch(e -> e.getEventNumber() == 215 && "2000:0".equals(e.getObject())));
        assertEquals(11, dc.count(PvlDeviceController.NOTE, "EUR", 2000, false));
    }

    // ------------------------------------------------------------------------------ rules

    @Test
    public void eventDeliveryFreezeDataEventEnabledDataCountClearInput() throws Exception {
        start();
        cc.beginDeposit();
        // While events are frozen the inserted 100 raises no DataEvent within 600 ms; unfreezing
        // delivers exactly one.
        cc.setFreezeEvents(true);
        dc.command("EUR 100");
        Thread.sleep(600);
        assertTrue(jpos.data.isEmpty());
        cc.setFreezeEvents(false);
        waitFor("DataEvent after unfreeze", () -> jpos.data.size() == 1);
        assertFalse(cc.getDataEventEnabled()); // turned off by the delivery
        // With DataEventEnabled off, the next two items only raise DataCount to 2. clearInput
        // drops them, so enabling again delivers nothing new.
        dc.command("EUR 100");
        dc.command("EUR 50");
        waitFor("DataCount 2", () -> cc.getDataCount() == 2);
        assertEquals(1, jpos.data.size());
        cc.clearInput();
        assertEquals(0, cc.getDataCount());
        cc.setDataEventEnabled(true);
        Thread.sleep(300);
        assertEquals(1, jpos.data.size());
        cc.fixDeposit();
        cc.endDeposit(1);
        // The deposit still totals 100 + 100 + 50 = 250: clearInput dropped only the queued
        // events, not the deposited money.
        assertEquals(250, cc.getDepositAmount());
    }

    @Test
    public void stateChecks() throws Exception {
        // Error codes follow the control's state: closed gives 101, opened but not claimed 103,
        // claimed but disabled 105, and busy with the async job 113.
        assertRefused(101, -1, () -> cashCounts(cc));
        dc = new PvlDeviceController(0, null, null, false);
        dc.start();
        jpos.set("PVL", "port", String.valueOf(dc.getPort()));
        cc.open("PVL");
        assertRefused(103, -1, () -> cc.dispenseChange(100));
        cc.claim(1000);
        assertRefused(105, -1, () -> cashCounts(cc));
        cc.setDeviceEnabled(true);
        // These timings are set after dc.start and before the async dispense.
        dc.itemMs = 20;
        dc.startMs = 100;
        cc.setAsyncMode(true);
        cc.dispenseChange(100);
        assertRefused(113, -1, () -> cashCounts(cc));
        waitFor("SUE 91", () -> jpos.status.contains(91));
    }

    @Test
    public void dispenseTheDispensersCannotPayIsRefusedBeforePaying() throws Exception {
        // 5000 in the note cash box and enough in total, but the dispensers hold 500 + 5 x 100 over their minimum
        start("EUR:500:2:0,EUR:5000:0:5", "EUR:100:25:0", 100);
        // Both 5000 and six 100 coins are refused with 114/201. After 1500 ms the 500 and 100
        // counts are unchanged, so nothing was paid before the refusal.
        assertRefused(114, 201, () -> cc.dispenseChange(5000));
        Thread.sleep(1500);
        assertEquals(2, dc.count(PvlDeviceController.NOTE, "EUR", 500, false));
        assertEquals(25, dc.count(PvlDeviceController.COIN, "EUR", 100, false));
        assertRefused(114, 201, () -> cc.dispenseCash("100:6"));
    }

    // ------------------------------------------------------ jobs in a row, device events, connection

    @Test
    public void dispenseCashAfterDispenseChange() throws Exception {
        // The 1500 ms start delay makes each job wait for the device. 700 is paid as 500 + 200,
        // and the next dispense takes one more 200 and a 1000.
        start(null, null, 1500);
        cc.dispenseChange(700);
        cc.dispenseCash("200:1;1000:1");
        assertEquals(ALL.replace("200:50", "200:48").replace("500:10", "500:9").replace("1000:10", "1000:9"), cashCounts(cc));
    }

    @Test
    public void secondFloatWaitsForItsOwnEnd() throws Exception {
        start(null, null, 1500);
        cc.setCurrentExit(2);
        cc.dispenseCash("100:1");
        // The second dispense to the cash box completes only after its own pieces: 1 + 2 gives
        // three 100 coins there.
        cc.dispenseCash("100:2");
        assertEquals(3, dc.count(PvlDeviceController.COIN, "EUR", 100, true));
    }

    @Test
    public void jamOfEitherDeviceRaisesAndClearsJamStatus() throws Exception {
        start();
        for (String device : new String[] { "coin", "note" }) {
            jpos.status.clear();
            dc.command("jam " + device);
            // A jam of either device raises 31 and device status 31; clearing it raises 32 and
            // status 0. The dispense afterwards checks that jobs run again.
            waitFor("SUE 31", () -> jpos.status.contains(31));
            assertEquals(device, 31, cc.getDeviceStatus());
            dc.command("clear");
            waitFor("SUE 32", () -> jpos.status.contains(32));
            assertEquals(device, 0, cc.getDeviceStatus());
            cc.dispenseChange(100);
        }
    }

    @Test
    public void rejectedNoteRaisesNoteRejectEvent() throws Exception {
        start();
        dc.command("EUR 500"); // not accepting: the note is rejected
        // The wait accepts either event, and the 200 ms pause lets a late 229 arrive before the
        // check that only 230 was raised.
        waitFor("reject event", () -> hasDio(230, 0) || hasDio(229, 0));
        Thread.sleep(200);
        assertTrue(hasDio(230, 0));
        assertFalse(hasDio(229, 0));
    }

    @Test
    public void coinCountersResynchronisedAfterInitializing() throws Exception {
        // a coin device with a second currency; a jam cleared during a payout takes the jammed coin out
        start(null, "EUR:100:50:0,EUR:200:50:0,GBP:50:40:0", 100);
        // A 600 ms item time keeps the payout running long enough for the jam and clear to land in
        // it.
        dc.itemMs = 600;
        cc.setAsyncMode(true);
        cc.dispenseCash("200:1");
        waitFor("payout running", () -> dc.show().contains("coin-recycler 528 payout"));
        dc.command("jam coin");
        dc.command("clear");
        waitFor("SUE 91", () -> jpos.status.contains(91));
        // The jammed 200 coin was not paid: the result is 114 and one 200 left the payout, so the
        // count is 49. The cash counts list only the EUR coins 100 and 200.
        assertEquals(114, cc.getAsyncResultCode()); // the coin was not paid out
        assertEquals(49, dc.count(PvlDeviceController.COIN, "EUR", 200, false));
        assertEquals("100:50,200:49;500:10,1000:10,2000:10,5000:5", cashCounts(cc));
        assertEquals("EUR:200:1", dio(cc, 20, ""));
        assertTrue(hasDio(180, 0xB1));
    }

    @Test
    public void reclaimDoesNotAddDenominationsTwice() throws Exception {
        start();
        // Thresholds and cash counts read after release, claim and enable must equal those from
        // the first enable.
        String thresholds = dio(cc, 1032, "CoinPayoutBox");
        cc.release();
        cc.claim(1000);
        cc.setDeviceEnabled(true);
        assertEquals(thresholds, dio(cc, 1032, "CoinPayoutBox"));
        assertEquals(ALL, cashCounts(cc));
    }

    @Test
    public void coinsNotFoundRaiseDeviceErrorEvent() throws Exception {
        // no coin below 10 cent: the change of a PayIn-PayOut cannot be paid in full
        start(null, "EUR:10:50:0,EUR:20:50:0,EUR:50:50:0,EUR:100:50:0,EUR:200:50:0", 100);
        // Inserting 200 for 197 leaves 3 in change, but the smallest coin is 10, so the job ends
        // with 114 and event 180.
        cc.directIO(1052, new int[1], 197);
        dc.command("EUR 200");
        waitFor("SUE 91", () -> jpos.status.contains(91));
        assertTrue(hasDio(180, 0xD9));
        assertEquals(114, cc.getAsyncResultCode());
    }

    @Test
    public void lateReplyIsNotTakenByTheNextCommand() throws Exception {
        // The 800 ms late reply exceeds the 500 ms timeout, so directIO 501 fails with 111.
        jpos.set("PVL", "connectTimeout", "500");
        start();
        dc.lateMs = 800;
        assertRefused(111, -1, () -> cc.directIO(501, new int[1], null)); // no answer in time
        // The next commands must get their own replies, not the late one that arrives meanwhile.
        Thread.sleep(500); // the late answer comes in
        cc.directIO(503, new int[1], true);
        cc.directIO(503, new int[1], false);
    }

    @Test
    public void commandsFailOnceTheConnectionIsLost() throws Exception {
        jpos.set("PVL", "connectTimeout", "500");
        start();
        dc.stop();
        // Both attempts fail with 111, so a lost connection keeps failing rather than hanging the
        // next command.
        for (int i = 0; i < 2; i++) assertRefused(111, -1, () -> cc.directIO(501, new int[1], null));
    }

    @Test
    public void busyAnswerToTheStatusQueriesIsReported() throws Exception {
        start();
        // busyAnswers is on only around the status query, and the busy answer is reported as event
        // 105 with data 0.
        dc.busyAnswers = true;
        cc.directIO(501, new int[1], null);
        dc.busyAnswers = false;
        waitFor("busy event", () -> hasDio(105, 0));
    }
}
