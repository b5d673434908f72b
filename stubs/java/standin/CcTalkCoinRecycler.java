// Stand-in for a ccTalk coin recycler (coin acceptor, up to six payout hoppers, an overflow cash
// box and an exit cup) behind its DCAL port; the bcr200 adapter of WNCashChanger talks to it.
// Answers every ccTalk header the adapter sends from a simulated state (see dispatch()); request
// [0x37][n][0x01][header][data][checksum], reply [0x01][n][0x37][0x00][data][checksum], NAK header 5;
// frames with a bad checksum or another address get no reply. Payout headers: 125 pay amount
// (4 bytes LSB first), 83 pay count from hopper [hopper, count LSB, MSB], 121 empty hopper [hopper, 0].
// DCAL entry properties:
//   coinTypes       coin ids of coin types 1.. (e.g. "EU010A,EU020A,EU050A,EU100A,EU200A")
//   hoppers         one "coinId:count:capacity[:coins]" per hopper; coins = coins really inside
//                   when it differs from the counter (a hopper then runs dry before its counter)
//   cashBoxValue    value in the overflow box (minor units, default 0); cashBoxFullValue (default
//                   100000): at or above it the box reports full and refuses coins
//   depositCoins    what a person does once acceptance is enabled, one step every insertMs (default
//                   300): a coin id inserts that coin; jam / clear jams or clears the acceptor;
//                   boxOut / boxIn removes or puts back the overflow box; reset resets the device
//                   (acceptance inhibited, as after a power dip); wait does nothing. Lists
//                   for successive deposits are separated by ';' (the last one repeats).
//   exitCupCapacity coins the exit cup holds (default 50); the person takes the coins takeCoinsMs
//                   (default 1000) after a payout ends or the cup is full
//   coinMs          ms per coin paid (default 40)
//   noise           headers whose next reply gets a bad checksum, as line noise would (e.g. "82")
package standin;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

public final class CcTalkCoinRecycler extends ARetailDeviceStandIn {

    private static final int ADDRESS = 0x37;
    private static final int COIN_TYPES = 16;
    private static final int HOPPER_POSITIONS = 6;
    private static final String UNSET = "......";

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "CcTalkCoinRecycler");
        t.setDaemon(true);
        return t;
    });

    // configuration
    private final String[] coinTypes = new String[COIN_TYPES];
    private final List<Hopper> hoppers = new ArrayList<Hopper>();
    private final int cashBoxFullValue;
    private final String[][] depositScripts;
    private final int insertMs;
    private final int exitCupCapacity;
    private final int takeCoinsMs;
    private final int coinMs;
    private final List<String> noise = new ArrayList<String>();

    // simulated state
    private int cashBoxValue;
    private boolean cashBoxPresent = true;
    private boolean acceptorJam = false;
    private long initializingUntil;
    private int inhibit1 = 0;
    private int inhibit2 = 0;
    private int deposits = 0;
    private int moneyIn = 0;
    private final int[] coinsIn = new int[COIN_TYPES];
    private int moneyOutEvents = 0;
    private int paid = 0;
    private int unpaid = 0;
    private boolean paying = false;
    private long payingSince = 0;
    private int exitCupCoins = 0;
    private boolean takeScheduled = false;

    private static final class Hopper {
        final String coinId;
        final int value;
        final int capacity;
        int counter;
        int coins;
        int audit = 0;

        Hopper(final String coinId, final int counter, final int capacity, final int coins) {
            this.coinId = coinId;
            this.value = Integer.parseInt(coinId.substring(2, 5));
            this.counter = counter;
            this.capacity = capacity;
            this.coins = coins;
        }
    }

    public CcTalkCoinRecycler(final OSServiceConfiguration configuration) throws JposException {
        super(configuration);
        try {
            final String[] types = value("coinTypes", "EU001A,EU002A,EU005A,EU010A,EU020A,EU050A,EU100A,EU200A").split(",");
            for (int i = 0; i < COIN_TYPES; i++) {
                coinTypes[i] = i < types.length ? types[i].trim() : UNSET;
            }
            for (String h : value("hoppers", "EU200A:40:100,EU100A:40:100,EU050A:50:150,EU020A:50:150,EU010A:60:200,EU005A:60:200").split(",")) {
                final String[] f = h.trim().split(":");
                final int count = Integer.parseInt(f[1]);
                hoppers.add(new Hopper(f[0], count, Integer.parseInt(f[2]), f.length > 3 ? Integer.parseInt(f[3]) : count));
            }
            cashBoxValue = Integer.parseInt(value("cashBoxValue", "0"));
            cashBoxFullValue = Integer.parseInt(value("cashBoxFullValue", "100000"));
            final String[] scripts = value("depositCoins", "").split(";", -1);
            depositScripts = new String[scripts.length][];
            for (int i = 0; i < scripts.length; i++) {
                depositScripts[i] = scripts[i].trim().isEmpty() ? new String[0] : scripts[i].split(",");
            }
            insertMs = Integer.parseInt(value("insertMs", "300"));
            exitCupCapacity = Integer.parseInt(value("exitCupCapacity", "50"));
            takeCoinsMs = Integer.parseInt(value("takeCoinsMs", "1000"));
            coinMs = Integer.parseInt(value("coinMs", "40"));
            noise.addAll(java.util.Arrays.asList(value("noise", "").split(",")));
        } catch (RuntimeException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration of the coin recycler stand-in: " + e, e);
        }
        initializingUntil = System.currentTimeMillis() + 300;
    }

    // ------------------------------------------------------------------ IRetailDevice

    @Override
    public void close() throws JposException {
        super.close();
        worker.shutdownNow();
    }

    @Override
    protected void take(final byte[] data, final int offset, final int length) {
        final byte[] frame = new byte[length];
        System.arraycopy(data, offset, frame, 0, length);
        worker.execute(() -> {
            final byte[] reply = receive(frame);
            if (reply != null && isEnabled()) {
                replies.add(reply);
            }
        });
    }

    @Override
    public String getDescription(final int index) {
        return "standin.CcTalkCoinRecycler (simulated ccTalk coin recycler at address " + ADDRESS + ")";
    }

    // ------------------------------------------------------------------ ccTalk

    /** @return the reply frame, or null for a frame the device ignores */
    private synchronized byte[] receive(final byte[] frame) {
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xFF;
        }
        if (frame.length < 5 || frame.length != (frame[1] & 0xFF) + 5 || (sum & 0xFF) != 0) {
            return null;
        }
        final int destination = frame[0] & 0xFF;
        if (destination != ADDRESS && destination != 0) {
            return null;
        }
        final int header = frame[3] & 0xFF;
        final byte[] data = new byte[frame.length - 5];
        System.arraycopy(frame, 4, data, 0, data.length);
        byte[] answer = dispatch(header, data);
        final byte[] reply = new byte[(answer == null ? 0 : answer.length) + 5];
        reply[0] = frame[2];
        reply[1] = (byte) (reply.length - 5);
        reply[2] = (byte) ADDRESS;
        reply[3] = (byte) (answer == null ? 5 : 0);
        if (answer != null) {
            System.arraycopy(answer, 0, reply, 4, answer.length);
        }
        int s = 0;
        for (int i = 0; i < reply.length - 1; i++) {
            s += reply[i] & 0xFF;
        }
        reply[reply.length - 1] = (byte) -s;
        if (noise.remove(Integer.toString(header))) {
            reply[reply.length - 1]++;
        }
        return reply;
    }

    private static final byte[] ACK = new byte[0];

    /** @return the reply data, ACK for none, null for NAK */
    private byte[] dispatch(final int header, final byte[] d) {
        final long now = System.currentTimeMillis();
        switch (header) {
        case 254: // simple poll
        case 81:  // exit cup mode
            return ACK;
        case 1:   // reset
            inhibit1 = 0;
            inhibit2 = 0;
            initializingUntil = now + 300;
            return ACK;
        case 247: // variable set
            return new byte[]{HOPPER_POSITIONS, COIN_TYPES, 1};
        case 123: { // activity register
            int reg1 = 0, reg2 = 0;
            if (accepting()) {
                reg1 |= 0x04;
            }
            if (paying || now - payingSince < 600) {
                reg1 |= 0x08;
            }
            if (acceptorJam) {
                reg1 |= 0x10;
            }
            if (now < initializingUntil) {
                reg1 |= 0x40;
            }
            if (exitCupCoins >= exitCupCapacity) {
                reg2 |= 0x08;
            }
            if (cashBoxFull() || !cashBoxPresent) {
                reg2 |= 0x10;
            }
            return new byte[]{(byte) reg1, (byte) reg2};
        }
        case 122: // error status
            return new byte[]{(byte) (acceptorJam ? 0x20 : 0), (byte) ((cashBoxFull() ? 0x01 : 0) | (cashBoxPresent ? 0 : 0x02))};
        case 232: // self test
            return cashBoxPresent ? new byte[]{0, 0} : new byte[]{0x30, 0x01};
        case 128: // money in
            return int4(moneyIn);
        case 126: // clear money counters
            moneyIn = 0;
            paid = 0;
            unpaid = 0;
            java.util.Arrays.fill(coinsIn, 0);
            return ACK;
        case 124: { // verify money out
            final byte[] r = new byte[9];
            r[0] = (byte) moneyOutEvents;
            System.arraycopy(int4(paid), 0, r, 1, 4);
            System.arraycopy(int4(unpaid), 0, r, 5, 4);
            return r;
        }
        case 117: // cash box value
            return int4(cashBoxValue);
        case 118: // set cash box value
            cashBoxValue = toInt(d, 0, 4);
            return ACK;
        case 82: { // coins in by type
            final byte[] r = new byte[2 * COIN_TYPES];
            for (int i = 0; i < COIN_TYPES; i++) {
                r[2 * i] = (byte) coinsIn[i];
                r[2 * i + 1] = (byte) (coinsIn[i] >> 8);
            }
            return r;
        }
        case 231: // inhibit status
            final boolean wasAccepting = accepting();
            inhibit1 = d[0] & 0xFF;
            inhibit2 = d[1] & 0xFF;
            if (!wasAccepting && accepting()) {
                startPerson(depositScripts[Math.min(deposits++, depositScripts.length - 1)]);
            }
            return ACK;
        case 184: // coin id
            return d[0] >= 1 && d[0] <= COIN_TYPES ? coinTypes[d[0] - 1].getBytes(StandardCharsets.US_ASCII) : null;
        case 86: { // audit counter: coins dispensed by a hopper
            final Hopper h = d[0] == 0x46 ? hopper(d[1]) : null;
            return h == null ? null : int4(h.audit);
        }
        case 119: { // hopper balance
            final Hopper h = hopper(d[0]);
            if (h == null) {
                return null;
            }
            final byte[] r = new byte[8];
            System.arraycopy(h.coinId.getBytes(StandardCharsets.US_ASCII), 0, r, 0, 6);
            r[6] = (byte) h.counter;
            r[7] = (byte) (h.counter >> 8);
            return r;
        }
        case 120: { // set hopper counter: the operator refilled or counted the hopper
            final Hopper h = hopper(d[0]);
            if (h == null) {
                return null;
            }
            h.counter = toInt(d, 1, 2);
            h.coins = h.counter;
            return ACK;
        }
        case 84:  // controller manifest
            return manifest(d[0], d[1]);
        case 125: // pay amount
            return paying ? null : pay(toInt(d, 0, 4), null, 0);
        case 83: { // pay count from hopper
            final Hopper h = hopper(d[0]);
            return paying || h == null ? null : pay(0, h, toInt(d, 1, 2));
        }
        case 121: { // empty hopper
            final Hopper h = hopper(d[0]);
            return paying || h == null ? null : pay(0, h, -1);
        }
        default:
            return null;
        }
    }

    private byte[] manifest(final int peripheral, final int item) {
        final boolean isHopper = peripheral >= 2;
        final Hopper h = isHopper ? hopper(peripheral - 1) : null;
        if (peripheral > 1 + HOPPER_POSITIONS) {
            return null;
        }
        if (item == 0) {
            return new byte[]{(byte) (isHopper && h == null ? 0 : 1)};
        }
        switch (item) {
        case 1:
            return ascii("1.0");
        case 2:
            return ascii("Stand-in");
        case 3:
            return ascii(peripheral == 0 ? "Coin Changer" : peripheral == 1 ? "Coin Acceptor" : "Payout");
        case 4:
            return ascii(peripheral == 0 ? "SIM-RECYCLER" : peripheral == 1 ? "SIM-ACCEPTOR" : "SIM-HOPPER");
        case 5:
            return new byte[]{(byte) (peripheral + 1), 0, 0};
        case 6:
            return new byte[]{(byte) (h == null ? 0 : h.counter * 10 <= h.capacity ? 1 : h.counter * 10 >= h.capacity * 9 ? 2 : 0)};
        case 7:
            return ascii(h == null ? "" : h.coinId);
        case 8:
            return new byte[]{(byte) (h == null ? 0 : h.capacity), (byte) (h == null ? 0 : h.capacity >> 8)};
        case 9:
        case 12:
            return ascii("SIM-1");
        case 10:
        case 11:
            return new byte[]{0};
        default:
            return null;
        }
    }

    // ------------------------------------------------------------------ simulated mechanics

    /**
     * Starts a payout of an amount (from the hoppers of the highest value first), or of count
     * coins from one hopper (-1: all of its coins). The coins leave one every coinMs into the exit
     * cup, which pauses the payout while it is full.
     */
    private byte[] pay(final int amount, final Hopper from, final int count) {
        final List<Hopper> plan = new ArrayList<Hopper>();
        int requested = amount;
        if (from == null) {
            final List<Hopper> byValue = new ArrayList<Hopper>(hoppers);
            byValue.sort((a, b) -> b.value - a.value);
            int rest = amount;
            for (Hopper h : byValue) {
                for (int n = Math.min(rest / h.value, h.counter); n > 0; n--) {
                    plan.add(h);
                    rest -= h.value;
                }
            }
        } else {
            for (int n = count < 0 ? from.coins : count; n > 0; n--) {
                plan.add(from);
            }
            requested = count < 0 ? 0 : count * from.value;
        }
        moneyOutEvents++;
        paid = 0;
        unpaid = requested;
        paying = true;
        payingSince = System.currentTimeMillis();
        final int[] next = {0};
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (CcTalkCoinRecycler.this) {
                    if (exitCupCoins < exitCupCapacity && next[0] < plan.size()) {
                        final Hopper h = plan.get(next[0]++);
                        if (h.coins > 0) {
                            h.coins--;
                            h.counter = Math.max(0, h.counter - 1);
                            h.audit++;
                            paid += h.value;
                            unpaid = Math.max(0, unpaid - h.value);
                            exitCupCoins++;
                        }
                    }
                    if (next[0] < plan.size()) {
                        if (exitCupCoins >= exitCupCapacity) {
                            personTakesCoins();
                        }
                        worker.schedule(this, coinMs, TimeUnit.MILLISECONDS);
                    } else {
                        paying = false;
                        if (from == null) {
                            unpaid = amount - paid;
                        }
                        personTakesCoins();
                    }
                }
            }
        }, coinMs, TimeUnit.MILLISECONDS);
        return ACK;
    }

    private void personTakesCoins() {
        if (!takeScheduled && exitCupCoins > 0) {
            takeScheduled = true;
            worker.schedule(() -> {
                synchronized (CcTalkCoinRecycler.this) {
                    exitCupCoins = 0;
                    takeScheduled = false;
                }
            }, takeCoinsMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The person inserting coins: one step of the script every insertMs while acceptance is enabled. */
    private void startPerson(final String[] script) {
        for (int i = 0; i < script.length; i++) {
            final String step = script[i].trim();
            worker.schedule(() -> {
                synchronized (CcTalkCoinRecycler.this) {
                    if (accepting()) {
                        personDoes(step);
                    }
                }
            }, (long) insertMs * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    private void personDoes(final String step) {
        if (step.equals("jam")) {
            acceptorJam = true;
        } else if (step.equals("clear")) {
            acceptorJam = false;
        } else if (step.equals("boxOut")) {
            cashBoxPresent = false;
        } else if (step.equals("boxIn")) {
            cashBoxPresent = true;
        } else if (step.equals("reset")) {
            dispatch(1, ACK);
        } else if (!step.equals("wait") && !acceptorJam) {
            // a coin: accepted if its type is known and not inhibited; rejected coins fall back out
            for (int type = 0; type < COIN_TYPES; type++) {
                final int inhibitBit = type < 8 ? inhibit1 & (1 << type) : inhibit2 & (1 << (type - 8));
                if (coinTypes[type].equals(step) && inhibitBit != 0) {
                    final int value = Integer.parseInt(step.substring(2, 5));
                    Hopper target = null;
                    for (Hopper h : hoppers) {
                        if (h.coinId.equals(step) && h.counter < h.capacity && target == null) {
                            target = h;
                        }
                    }
                    if (target != null) {
                        target.counter++;
                        target.coins++;
                    } else if (cashBoxPresent && !cashBoxFull()) {
                        cashBoxValue += value;
                    } else {
                        return;
                    }
                    moneyIn += value;
                    coinsIn[type]++;
                    return;
                }
            }
        }
    }

    private boolean accepting() {
        return inhibit1 != 0 || inhibit2 != 0;
    }

    private boolean cashBoxFull() {
        return cashBoxValue >= cashBoxFullValue;
    }

    private Hopper hopper(final int index) {
        return index >= 1 && index <= hoppers.size() ? hoppers.get(index - 1) : null;
    }

    private static byte[] ascii(final String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] int4(final int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int toInt(final byte[] d, final int offset, final int length) {
        int v = 0;
        for (int i = offset + length - 1; i >= offset; i--) {
            v = (v << 8) | (d[i] & 0xFF);
        }
        return v;
    }
}
