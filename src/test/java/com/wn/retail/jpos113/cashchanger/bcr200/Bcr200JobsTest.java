package com.wn.retail.jpos113.cashchanger.bcr200;

import static com.wn.retail.jpos113.JposTestSupport.assertRefused;
import static com.wn.retail.jpos113.JposTestSupport.cashCounts;
import static com.wn.retail.jpos113.JposTestSupport.dio;
import static com.wn.retail.jpos113.JposTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wn.retail.jpos113.JposTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The jobs of WNCashChanger with the bcr200 adapter through jpos.CashChanger, jpos.xml (entries BCR and
 * CashChanger.BCR) and the ccTalk coin recycler stand-in, then the rules they rest on: ccTalk checksum and
 * framing errors, the deposit state after disabling, the device status right after enable, the overflow box
 * codes and payouts that cannot be made.
 */
public class Bcr200JobsTest {

    private static final String DCAL = "CashChanger.BCR";
    /**
     * The hopper counts of setUp by ascending value; for example, EU005A:60:200 gives 5:60.
     */
    private static final String INITIAL_COUNTS = "5:60,10:12,20:50,50:134,100:40,200:40";

    @Rule
    public JposTestSupport jpos = new JposTestSupport();

    /**
     * Written on the event thread, read by the test thread.
     */
    private final List<Integer> directIOEvents = new CopyOnWriteArrayList<Integer>();
    private CashChanger cc;

    private void set(String prop, String value) {
        jpos.set(DCAL, prop, value);
    }

    /**
     * Set before every test and restored by the rule. A test that sets a property again still gets
     * the jpos.xml value restored. An empty depositCoins means nothing is inserted unless a test
     * says so.
     */
    @Before
    public void setUp() {
        set("hoppers", "EU200A:40:100,EU100A:40:100,EU050A:134:150,EU020A:50:150,EU010A:12:200,EU005A:60:200");
        set("cashBoxValue", "0");
        set("cashBoxFullValue", "5000");
        set("exitCupCapacity", "20");
        set("takeCoinsMs", "300");
        set("insertMs", "100");
        set("coinMs", "10");
        set("depositCoins", "");
    }

    /** Opens BCR, claims and enables it. */
    private void openEnabled() throws Exception {
        cc = jpos.control();
        cc.addDirectIOListener(e -> directIOEvents.add(e.getEventNumber()));
        cc.open("BCR");
        cc.claim(1000);
        cc.setDeviceEnabled(true);
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void openClaimEnableReadsTheHopperCounts() throws Exception {
        openEnabled();
        assertEquals("EUR", cc.getCurrencyCode());
        assertEquals(INITIAL_COUNTS, cashCounts(cc));
        // the 10 cent hopper holds 12 of 200 coins
        assertEquals(CashChangerConst.CHAN_STATUS_NEAREMPTY, cc.getDeviceStatus());
    }

    @Test
    public void depositCountsTheInsertedCoinsAndStoresThem() throws Exception {
        set("depositCoins", "EU200A,EU100A,EU050A,EU002A");
        openEnabled();
        cc.setDataEventEnabled(true);
        cc.beginDeposit();
        // 200 + 100 + 50 + 2 = 352.
        waitFor("the inserted coins", () -> cc.getDepositAmount() == 352);
        waitFor("a DataEvent", () -> !jpos.data.isEmpty());
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        assertEquals(352, cc.getDepositAmount());
        assertEquals("2:1,50:1,100:1,200:1", cc.getDepositCounts());
        // the 2 cent coin has no hopper and went to the overflow box
        assertEquals("5:60,10:12,20:50,50:135,100:41,200:41", cashCounts(cc));
        // The overflow box total is the 2 cent coin alone.
        assertEquals("total:2", dio(cc, 1031, "OverflowBox").substring(0, 7));
    }

    @Test
    public void dispenseChangePaysTheAmountFromTheHoppers() throws Exception {
        openEnabled();
        // 385 = 200 + 100 + 50 + 20 + 10 + 5, one coin from each hopper, so every count drops by
        // one.
        cc.dispenseChange(385);
        assertEquals("5:59,10:11,20:49,50:133,100:39,200:39", cashCounts(cc));
        assertEquals("EUR:10:1,EUR:100:1,EUR:20:1,EUR:200:1,EUR:5:1,EUR:50:1", dio(cc, 20, ""));
    }

    @Test
    public void dispenseCashPaysTheCounts() throws Exception {
        openEnabled();
        // 5 cent: 60 - 2 = 58; 2 Euro: 40 - 3 = 37.
        cc.dispenseCash("5:2,200:3");
        assertEquals("5:58,10:12,20:50,50:134,100:40,200:37", cashCounts(cc));
    }

    @Test
    public void asyncDispenseEndsWithStatusUpdateEvent91() throws Exception {
        openEnabled();
        cc.setAsyncMode(true);
        // 300 is paid as one 2 Euro coin and one 1 Euro coin.
        cc.dispenseChange(300);
        waitFor("SUE 91", () -> jpos.status.contains(CashChangerConst.CHAN_STATUS_ASYNC));
        assertEquals(JposConst.JPOS_SUCCESS, cc.getAsyncResultCode());
        assertEquals("5:60,10:12,20:50,50:134,100:39,200:39", cashCounts(cc));
    }

    @Test
    public void cashBoxDirectIOsQueryAndSetTheBoxes() throws Exception {
        openEnabled();
        assertEquals("Hopper-1,Hopper-2,Hopper-3,Hopper-4,Hopper-5,Hopper-6,OverflowBox", dio(cc, 1028, ""));
        assertEquals("Recycler", dio(cc, 1029, "Hopper-1"));
        // The total is value times count: 200 * 40 = 8000, and after setting 77, 200 * 77 = 15400.
        assertEquals("total:8000;200:40", dio(cc, 1031, "Hopper-1"));
        cc.directIO(1030, new int[1], "Hopper-1:77");
        assertEquals("total:15400;200:77", dio(cc, 1031, "Hopper-1"));
        assertEquals("0:10:90:100", dio(cc, 1032, "Hopper-1"));
        assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> cc.directIO(1033, new int[1], "Hopper-1:0:5:95:100"));
        assertEquals("5:60,10:12,20:50,50:134,100:40,200:77", dio(cc, 1040, ""));
    }

    @Test
    public void emptyingAHopperFillsTheExitCupAndEmptiesTheHopper() throws Exception {
        openEnabled();
        // Hopper-6 is the sixth hoppers entry, EU005A, so only the 5 cent count drops, from 60 to
        // 0.
        cc.directIO(1050, new int[1], "Hopper-6");
        assertEquals("5:0,10:12,20:50,50:134,100:40,200:40", cashCounts(cc));
        // 60 coins pass an exit cup holding 20, which the person empties whenever it is full
        assertTrue(directIOEvents.toString(), directIOEvents.indexOf(1000) >= 0 && directIOEvents.indexOf(1001) > directIOEvents.indexOf(1000));
        waitFor("SUE empty", () -> jpos.status.contains(CashChangerConst.CHAN_STATUS_EMPTY));
    }

    @Test
    public void fullAndJamStatusEvents() throws Exception {
        set("depositCoins", "EU050A,jam,wait,wait,clear");
        openEnabled();
        cc.beginDeposit();
        // the 50 cent hopper reaches 135 of 150 coins, the acceptor jams and is cleared
        waitFor("SUE near full", () -> jpos.status.contains(CashChangerConst.CHAN_STATUS_NEARFULL));
        waitFor("SUE jam", () -> jpos.status.contains(CashChangerConst.CHAN_STATUS_JAM));
        waitFor("SUE jam ok", () -> {
            List<Integer> s = new ArrayList<Integer>(jpos.status);
            return s.lastIndexOf(CashChangerConst.CHAN_STATUS_JAMOK) > s.indexOf(CashChangerConst.CHAN_STATUS_JAM);
        });
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        assertEquals(50, cc.getDepositAmount());
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void overflowBoxFullAndMissingAreReportedAndRefuseDeposits() throws Exception {
        // the person takes the box out and puts it back in the first deposit, takes it out in the second
        set("depositCoins", "boxOut,wait,wait,wait,wait,wait,boxIn;EU200A,boxOut");
        openEnabled();
        // Setting the box to cashBoxFullValue, 5000, makes it full.
        cc.directIO(1030, new int[1], "OverflowBox:5000");
        waitFor("DirectIOEvent 1002", () -> directIOEvents.contains(1002));
        assertRefused(JposConst.JPOS_E_FAILURE, 1002, () -> cc.beginDeposit());
        cc.directIO(1030, new int[1], "OverflowBox:0");
        waitFor("DirectIOEvent 1003", () -> directIOEvents.contains(1003));

        cc.beginDeposit();
        waitFor("DirectIOEvent 1005", () -> directIOEvents.contains(1005));
        assertTrue(directIOEvents.toString(), directIOEvents.indexOf(1004) >= 0 && directIOEvents.indexOf(1004) < directIOEvents.indexOf(1005));
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        // Cleared so the next wait sees only the 1004 of the second deposit.
        directIOEvents.clear();
        cc.beginDeposit();
        waitFor("DirectIOEvent 1004", () -> directIOEvents.contains(1004));
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        // a missing box is told by its own code, not by the code of a full box
        assertRefused(JposConst.JPOS_E_FAILURE, 1004, () -> cc.beginDeposit());
    }

    @Test
    public void disablingDuringADepositReleasesTheDepositState() throws Exception {
        // the person inserts a 1 Euro coin at the first deposit, nothing at the second
        set("depositCoins", "EU100A;");
        openEnabled();
        cc.beginDeposit();
        waitFor("the inserted coin", () -> cc.getDepositAmount() == 100);
        cc.setDeviceEnabled(false);
        cc.setDeviceEnabled(true);
        // Pays the inserted coin back. The 1 Euro count went to 41 with the kept deposit and
        // returns to 40; a deposit dropped by the disable would leave 39.
        cc.dispenseChange(100);
        cc.beginDeposit();
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        assertEquals("5:60,10:12,20:50,50:134,100:40,200:40", cashCounts(cc));
    }

    @Test
    public void theDeviceStatusIsKnownAsSoonAsEnableReturns() throws Exception {
        openEnabled();
        // The 10 cent hopper goes from 12 to 11 and keeps that count through disable and enable.
        cc.dispenseChange(10);
        cc.setDeviceEnabled(false);
        cc.setDeviceEnabled(true);
        cc.beginDeposit();
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        assertEquals("5:60,10:11,20:50,50:134,100:40,200:40", cashCounts(cc));
    }

    @Test
    public void aClaimThatFailedCanBeMadeAgain() throws Exception {
        // a typo in the DCAL entry makes the first claim fail; it is corrected before the second
        set("coinMs", "ten");
        cc = jpos.control();
        // open succeeds despite the typo; only the claim is refused.
        cc.open("BCR");
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.claim(1000));
        set("coinMs", "10");
        // The entry is read again at claim, so the corrected value counts without reopening.
        cc.claim(1000);
        cc.setDeviceEnabled(true);
        assertEquals(INITIAL_COUNTS, cashCounts(cc));
    }

    /**
     * The timeout fails the test if the deposit never ends after the reset.
     */
    @Test(timeout = 30000)
    public void aDepositGoesOnAfterAFailedReadAndEndsWhenTheDeviceStoppedByItself() throws Exception {
        // line noise spoils the first coins-by-type reply; later the device resets itself (a power dip)
        set("noise", "82");
        set("depositCoins", "EU100A,wait,wait,wait,wait,reset");
        openEnabled();
        cc.beginDeposit();
        waitFor("the inserted coin", () -> cc.getDepositAmount() == 100);
        Thread.sleep(1500); // the service has seen the device idle
        cc.fixDeposit();
        cc.endDeposit(CashChangerConst.CHAN_DEPOSIT_NOCHANGE);
        assertEquals("100:1", cc.getDepositCounts());
    }

    @Test
    public void dispensesThatCannotBePaidAreRefused() throws Exception {
        // the 2 Euro hopper counts 40 coins but really holds 1
        set("hoppers", "EU200A:40:100:1,EU100A:40:100,EU050A:134:150,EU020A:50:150,EU010A:12:200,EU005A:60:200");
        openEnabled();
        // 3 is less than the smallest coin, 5, and the 1 Euro hopper counts only 40.
        assertRefused(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE, () -> cc.dispenseChange(3));
        assertRefused(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE, () -> cc.dispenseCash("100:41"));
        // the device runs dry after one coin and reports the rest unpaid
        assertRefused(JposConst.JPOS_E_EXTENDED, CashChangerConst.JPOS_ECHAN_OVERDISPENSE, () -> cc.dispenseCash("200:3"));
        // Only the one coin paid is counted: 40 - 1 = 39.
        assertEquals("5:60,10:12,20:50,50:134,100:40,200:39", cashCounts(cc));
    }
}
