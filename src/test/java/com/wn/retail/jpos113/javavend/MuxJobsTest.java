/*
 * Drives CashChangerMUX through jpos.CashChanger with a fresh memory file in a temporary folder
 * for each test. The TLQ device's canisters are filled from a dash-separated list, and the MCS
 * acceptor is used only where a test needs it. Each test opens its own control through enabled,
 * enabledWithMCS or filled, where filled also overwrites the ten counters with FILLED through
 * directIO 11. The counters can therefore differ from what a canister holds, and the rule tests
 * rely on that. Dispense tests compare the counters read by cashCounts and the unpaid rest from
 * directIO 13.
 */
package com.wn.retail.jpos113.javavend;

import static com.wn.retail.jpos113.JposTestSupport.assertRefused;
import static com.wn.retail.jpos113.JposTestSupport.cashCounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wn.retail.jpos113.JposTestSupport;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of CashChangerMUX through jpos.CashChanger, jpos.xml (entry MUX) and the MCS and Telequip stand-ins, then
 * the rules the dispense jobs rest on: moving a short counter or an empty hopper onto smaller coins, a hopper that
 * runs empty, a device error during a dispense.
 */
public class MuxJobsTest {

    /** counters of the MUX money list: 1, 2, 5, 10, 20, 50, 100, 200, mix box amount, mix box coins */
    private static final int[] FILLED = { 100, 0, 100, 100, 0, 50, 50, 50, 0, 0 };

    /**
     * A new folder per test, so no memory file written by an earlier test is read back.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Supplies configuration, control factory and event queues for one test.
     */
    @Rule(order = 1)
    public JposTestSupport jpos = new JposTestSupport();

    /**
     * Set by the helpers or by the test itself; each test opens its own.
     */
    private CashChanger cc;

    /**
     * Opens, claims and enables MUX with a fresh memory file; the Telequip canisters 1, 5, 10, 50, 100, 200 hold the
     * given coins. The MCS acceptor takes 10 s to reset at enable, so the jobs that do not need it run without it.
     */
    private CashChanger enabled(String coins) throws Exception {
        jpos.set("MUX", "logicalNameMCSIF", "unused");
        return enabledWithMCS(coins);
    }

    private CashChanger enabledWithMCS(String coins) throws Exception {
        jpos.set("MUX", "memoryFile", new File(tmp.getRoot(), "mux.txt").getPath());
        jpos.set("CashChanger.MUXTLQ", "coins", coins);
        // The acceptor's queue holds 200, 100, 50 and 20, the coins
        // depositBooksTheInsertedCoinsIntoTheMixBox expects in that order.
        jpos.set("CashChanger.MUXMCS", "insert", "200,100,50,20");
        cc = jpos.control();
        cc.open("MUX");
        cc.claim(1000);
        cc.setDeviceEnabled(true);
        return cc;
    }

    /** enabled, with the counters set by directIO 11 */
    private CashChanger filled(String coins) throws Exception {
        enabled(coins);
        // A clone, so nothing written into the array can change FILLED for later uses.
        cc.directIO(11, FILLED.clone(), null);
        return cc;
    }

    private int remaining() throws Exception {
        int[] data = new int[1];
        // directIO 13 reports the amount the last dispense left unpaid.
        cc.directIO(13, data, null);
        return data[0];
    }

    private JposException failing(String cashCounts) {
        // assertThrows fails the test if the dispense succeeds; otherwise it returns the exception
        // so its codes can be checked.
        return assertThrows(JposException.class, () -> cc.dispenseCash(cashCounts));
    }

    // ---- one test a job

    @Test
    public void openClaimEnableTakesTheExitCashListFromTheHoppersAndCheckHealthReportsBothDevices() throws Exception {
        enabledWithMCS("100-100-100-50-50-50");
        assertTrue(cc.getDeviceEnabled());
        assertEquals(JposConst.JPOS_S_IDLE, cc.getState());
        // The list matches the canister values 1, 5, 10, 50, 100 and 200, with no 2 or 20.
        assertEquals("1,5,10,50,100,200", cc.getExitCashList());
        assertEquals(CashChangerConst.CHAN_STATUS_OK, cc.getDeviceStatus());
        // Enable is followed by a StatusUpdateEvent EMPTYOK, which is awaited before the health
        // check.
        jpos.awaitStatus(CashChangerConst.CHAN_STATUS_EMPTYOK);
        cc.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("MCS: ok / TLQ: ok", cc.getCheckHealthText());
    }

    @Test
    public void claimWithTimeoutZeroClaimsAFreeDevice() throws Exception {
        jpos.set("MUX", "memoryFile", new File(tmp.getRoot(), "mux.txt").getPath());
        cc = jpos.control();
        cc.open("MUX");
        cc.claim(0);
        assertTrue(cc.getClaimed());
    }

    @Test
    public void readCashCountsReportsTheCountersOfDirectIO11() throws Exception {
        filled("100-100-100-50-50-50");
        // These are the ten values of FILLED; the box entries use the keys 1 and 0.
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:50,200:50,1:0,0:0", cashCounts(cc));
    }

    @Test
    public void depositBooksTheInsertedCoinsIntoTheMixBox() throws Exception {
        enabledWithMCS("100-100-100-50-50-50");
        cc.directIO(11, FILLED.clone(), null);
        // CHANGE books the coins into the mix box; NOCHANGE books nothing (endDepositInternal knows only 1 and 3)
        for (int ending : new int[] { CashChangerConst.CHAN_DEPOSIT_CHANGE, CashChangerConst.CHAN_DEPOSIT_NOCHANGE }) {
            cc.beginDeposit();
            for (int coin : new int[] { 200, 100, 50, 20 }) {
                cc.setDataEventEnabled(true);
                assertEquals(coin, jpos.data.poll(5, TimeUnit.SECONDS).getStatus());
            }
            cc.fixDeposit();
            // 200 + 100 + 50 + 20 = 370.
            assertEquals(370, cc.getDepositAmount());
            assertEquals("1:0,2:0,5:0,10:0,20:1,50:1,100:1,200:1", cc.getDepositCounts());
            cc.endDeposit(ending);
            assertEquals(CashChangerConst.CHAN_STATUS_DEPOSIT_END, cc.getDepositStatus());
            // After the first pass with CHANGE the mix box holds 370 in 4 coins; the second pass
            // with NOCHANGE leaves both as they were.
            assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:50,200:50,1:370,0:4", cashCounts(cc));
        }
    }

    @Test
    public void dispenseChangePaysTheHighestCoinsFirst() throws Exception {
        filled("100-100-100-50-50-50");
        // 385 = 200 + 100 + 50 + 35, and with the 20 counter at 0 the 35 is paid as three 10s and
        // a 5, leaving the 1 hopper untouched.
        cc.dispenseChange(385);
        assertEquals("1:100,2:0,5:99,10:97,20:0,50:49,100:49,200:49,1:0,0:0", cashCounts(cc));
    }

    @Test
    public void dispenseCashPaysTheRequestedCoins() throws Exception {
        filled("100-100-100-50-50-50");
        // The 50 counter drops by 2 and the 1 counter by 12, leaving nothing unpaid.
        cc.dispenseCash("50:2,1:12");
        assertEquals("1:88,2:0,5:100,10:100,20:0,50:48,100:50,200:50,1:0,0:0", cashCounts(cc));
        assertEquals(0, remaining());
    }

    @Test
    public void aHopperBelowItsLowLevelRaisesNearEmpty() throws Exception {
        // The 200 canister holds only 11 coins; paying 2 leaves 9, which raises NEAREMPTY through
        // a status event.
        filled("100-100-100-50-50-11");
        cc.dispenseCash("200:2");
        jpos.awaitStatus(CashChangerConst.CHAN_STATUS_NEAREMPTY);
        assertEquals(CashChangerConst.CHAN_STATUS_NEAREMPTY, cc.getDeviceStatus());
    }

    @Test
    public void directIOHardwareCommands() throws Exception {
        enabledWithMCS("100-100-100-50-50-50");
        // Commands 1, 7 and 2 run with a one-element data array and only have to complete.
        cc.directIO(1, new int[1], null);
        cc.directIO(7, new int[1], null);
        cc.directIO(2, new int[1], null);
        int[] data = new int[1];
        Object[] ident = new Object[1];
        cc.directIO(5, data, ident);
        // Command 5 puts 1 into data[0] and the joined identifiers into ident[0]; only the TLQ
        // part at the end is compared.
        assertEquals(1, data[0]);
        assertTrue((String) ident[0], ((String) ident[0]).endsWith(" / TLQ: [TLQ stand-in V1.38][G=1-5-10-50-100-200-0-0]"));
    }

    @Test
    public void directIOSettingsReturnThePreviousValue() throws Exception {
        enabled("100-100-100-50-50-50");
        int[] data = { 0 };
        // 30 reads 100, 31 writes 200 and returns the previous 100, and reading again gives 500
        // because 200 is raised to the minimum.
        cc.directIO(30, data, null);
        assertEquals(100, data[0]);
        data[0] = 200;
        cc.directIO(31, data, null);
        assertEquals(100, data[0]);
        cc.directIO(30, data, null);
        assertEquals("raised to the minimum", 500, data[0]);
        data[0] = 1;
        // 33 writes 1 and returns the previous 0, and 32 reads the 1 back.
        cc.directIO(33, data, null);
        assertEquals(0, data[0]);
        cc.directIO(32, data, null);
        assertEquals(1, data[0]);
    }

    @Test
    public void directIOListsItsCommands() throws Exception {
        enabled("100-100-100-50-50-50");
        Object[] lists = new Object[2];
        cc.directIO(999, new int[1], lists);
        int[] numbers = (int[]) lists[0];
        // There are thirteen commands, with 13 at position 6 and the description of 9999 last.
        assertEquals(13, numbers.length);
        assertEquals(13, numbers[6]);
        assertEquals("9999 = query directIO commands: data[0]= dim; object = string array; [0]= 1st cmd, [1]=2nd cmd etc",
                ((String[]) lists[1])[12]);
        int[] dim = new int[1];
        Object[] names = new Object[2];
        cc.directIO(9999, dim, names);
        assertEquals(13, dim[0]);
        assertEquals("2 = disable", names[1]);
    }

    @Test
    public void refusedRequests() throws Exception {
        filled("100-100-100-50-50-50");
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.dispenseCash("2:1")); // no hopper holds 2
        // 8 is not in the command list.
        assertRefused(JposConst.JPOS_E_ILLEGAL, -1, () -> cc.directIO(8, new int[1], null));
        cc.setDeviceEnabled(false);
        // While disabled, dispenseChange is refused with E_DISABLED.
        assertRefused(JposConst.JPOS_E_DISABLED, -1, () -> cc.dispenseChange(10));
        assertEquals("nothing paid", "1:100,2:0,5:100,10:100,20:0,50:50,100:50,200:50,1:0,0:0", cashCounts(cc));
    }

    // ---- the rules the dispense jobs rest on

    @Test
    public void dispenseChangeMovesAShortCounterOntoSmallerCoins() throws Exception {
        filled("100-100-100-50-50-50");
        // The 200 counter is set to 1 while its canister still holds 50.
        int[] counts = FILLED.clone();
        counts[7] = 1;
        cc.directIO(11, counts, null);
        // 500 would be 2 × 200 + 100, but the counter allows one 200, so the remaining 300 moves
        // onto three 100s: the 200 counter goes 1 → 0 and the 100 counter 50 → 47.
        cc.dispenseChange(500);
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:47,200:0,1:0,0:0", cashCounts(cc));
    }

    @Test
    public void dispenseChangeMovesAnEmptyHopperOntoSmallerCoins() throws Exception {
        // The 200 canister holds a single coin while its counter says 50.
        filled("100-100-100-50-50-1");
        // 600 asks for three 200s, but only one is paid (counter 50 → 49) before the hopper runs
        // empty, and the remaining 400 is paid as four 100s (50 → 46).
        cc.dispenseChange(600);
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:46,200:49,1:0,0:0", cashCounts(cc));
        assertEquals(0, remaining());
        assertEquals("the empty hopper is disabled", CashChangerConst.CHAN_STATUS_NEAREMPTY, cc.getDeviceStatus());
        int[] counts = FILLED.clone();
        counts[0] = 1;
        // The counters go back to FILLED, except that the 1 counter says one coin.
        cc.directIO(11, counts, null);
        // the short 1 counter makes another pass; the empty hopper's coins are not split twice
        assertRefused(12345, 1, () -> cc.dispenseChange(602));
        // With the 200 hopper disabled, 602 is paid as six 100s (50 → 44) and one 1 (1 → 0),
        // leaving 1 unpaid as the extended code; the 200 counter keeps 50.
        assertEquals("1:0,2:0,5:100,10:100,20:0,50:50,100:44,200:50,1:0,0:0", cashCounts(cc));
    }

    @Test
    public void dispenseCashFromAHopperThatRunsEmptyFailsWithTheRemainingAmount() throws Exception {
        filled("100-100-100-50-50-11");
        // The canister holds 11 of the 12 coins asked for: the counter drops 50 → 39, and the
        // missing 200 becomes both the extended code and the remaining amount.
        JposException e = failing("200:12");
        assertEquals(12345, e.getErrorCode());
        assertEquals(200, e.getErrorCodeExtended());
        assertEquals(200, remaining());
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:50,200:39,1:0,0:0", cashCounts(cc));
        e = failing("200:1");
        assertEquals("the hopper stays disabled", 200, e.getErrorCodeExtended());
        // directIO 12 re-enables the hopper before the next dispense.
        cc.directIO(12, new int[1], null);
        e = failing("200:1");
        assertEquals("reenabled, and found empty again", 200, e.getErrorCodeExtended());
    }

    @Test
    public void aDeviceErrorDuringDispenseRebootsTheHopperAndReportsTheRemainingAmount() throws Exception {
        // Fault setting for the TLQ device, given before filled opens the control.
        jpos.set("CashChanger.MUXTLQ", "fault", "4:0");
        filled("100-100-100-50-50-50");
        // Only the 200 is paid (counter 50 → 49), so the 200 goes out before the 50 here; the
        // unpaid 50 becomes both extended code and remaining amount.
        JposException e = failing("50:1,200:1");
        assertEquals(12345, e.getErrorCode());
        assertEquals(50, e.getErrorCodeExtended());
        assertEquals(50, remaining());
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:50,100:50,200:49,1:0,0:0", cashCounts(cc));
        // The next dispense of a 50 succeeds, so the hopper works again after the error.
        cc.dispenseCash("50:1");
        assertEquals("1:100,2:0,5:100,10:100,20:0,50:49,100:50,200:49,1:0,0:0", cashCounts(cc));
    }
}
