// Stand-in for a Telequip coin hopper dispenser on its serial port (the DCAL device that
// CashChangerTLQHw talks to): answers the Telequip protocol from a simulated set of canisters.
// DCAL entry properties: canisters (layout, e.g. "G=1-5-10-50-100-200-0-0"), coins (coins per
// canister, e.g. "100-100-100-50-50-20"), lowLevel (low-coin sensor: fewer coins than this in a
// canister, default 5), firmware (version text), coinTime (ms per coin paid, default 10), fault
// ("position:n": the canister at that position (1-8) stops answering its master after paying n
// coins in a dispense, once; the device then reports a function error).
package standin;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

public class TelequipHopper extends ARetailDeviceStandIn {

    private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15, CAN = 0x18, ESC = 0x1B;

    // status bits
    private static final int ST_BASE = 0x40, ST_GOOD = 0x20, ST_LOW = 0x10, ST_BUSY = 0x08, ST_MACHINE = 0x04, ST_FUNCTION = 0x02;

    private static final int POSITIONS = 8;

    private final WNLogger logger = WNLibLoggerFactory.getLogger("standin.TelequipHopper");
    private final String layout;
    private final int[] denoms = new int[POSITIONS];
    private final int[] coins = new int[POSITIONS];
    private final int lowLevel;
    private final String firmware;
    private final int coinTime;
    private int faultPosition = -1;
    private int faultAfter = 0;

    // device state
    private int errors = 0;           // machine/function error bits until read and cleared
    private int runErrors = 0;        // error bits of the running dispense, reported once it ends
    private long runStart = 0;
    private long busyUntil = 0;
    private final int[] lastPaid = new int[POSITIONS];

    public TelequipHopper(final OSServiceConfiguration configuration) {
        super(configuration);
        layout = value("canisters", "G=1-5-10-50-100-200-0-0");
        final String[] d = layout.substring(layout.indexOf('=') + 1).split("-");
        final String[] c = value("coins", "").split("-");
        for (int i = 0; i < POSITIONS; i++) {
            denoms[i] = i < d.length ? Integer.parseInt(d[i].trim()) : 0;
            coins[i] = i < c.length && c[i].trim().length() > 0 ? Integer.parseInt(c[i].trim()) : 0;
        }
        lowLevel = Integer.parseInt(value("lowLevel", "5"));
        firmware = value("firmware", "TLQ stand-in V1.38");
        coinTime = Integer.parseInt(value("coinTime", "10"));
        final String fault = configuration.getValue("fault");
        if (fault != null) {
            faultPosition = Integer.parseInt(fault.split(":")[0].trim()) - 1;
            faultAfter = Integer.parseInt(fault.split(":")[1].trim());
        }
    }

    public String getDescription(final int index) {
        return "Telequip hopper stand-in [" + layout + "] on DCAL entry " + configuration.getJposEntry().getLogicalName();
    }

    /**
     * Takes the bytes the host sends and answers each complete request.
     */
    protected void take(final byte[] data, final int offset, final int length) {
        received.write(data, offset, length);
        byte[] in = received.toByteArray();
        int used;
        while ((used = request(in)) > 0) {
            received.reset();
            received.write(in, used, in.length - used);
            in = received.toByteArray();
        }
    }

    /**
     * Answers the request at the start of the buffer.
     * @return the number of bytes used, 0 if the request is not complete yet
     */
    private int request(final byte[] in) {
        if (in.length == 0) {
            return 0;
        }
        if (in[0] != EOT) {
            // the host's ACK after a status or data reply, or noise
            return 1;
        }
        if (in.length < 4) {
            return 0;
        }
        if (in[1] == 'P' && in[2] == STX) {
            int etx = 3;
            while (etx < in.length && in[etx] != ETX) {
                etx++;
            }
            if (etx + 1 >= in.length) {
                return 0;
            }
            final String digits = new String(in, 3, etx - 3);
            if (checksum(in, 3, etx - 2) != in[etx + 1] || !digits.matches("[0-9]{1,8}")) {
                reply(new byte[] {(byte) status(), NAK});
            } else {
                reply(new byte[] {(byte) dispense(digits), ACK});
            }
            return etx + 2;
        }
        if (in[1] == 'C' && in[3] == CAN && in[2] == 0x7F) {
            replyData(layout);
        } else if (in[1] == 'C' && in[3] == ENQ) {
            command(in[2]);
        } else {
            reply(new byte[] {(byte) status(), NAK});
        }
        return 4;
    }

    private void command(final byte cmd) {
        switch (cmd) {
        case 'r':
            reset();
            replyStatus(status());
            break;
        case ESC:
            reset();
            reply(new byte[] {(byte) status(), ACK});
            break;
        case 'e':
            replyStatus(status());
            errors = 0;
            break;
        case 's':
            replyStatus(status());
            break;
        case 'v':
            replyData(firmware);
            break;
        case 'd':
            final StringBuilder s = new StringBuilder();
            final int[] paid = paidSoFar();
            for (int i = 0; i < POSITIONS; i++) {
                s.append(paid[i]);
            }
            replyData(s.toString());
            break;
        default:
            reply(new byte[] {(byte) status(), NAK});
        }
    }

    /** stops a running dispense and clears the errors */
    private void reset() {
        if (System.currentTimeMillis() < busyUntil) {
            final int[] paid = paidSoFar();
            for (int i = 0; i < POSITIONS; i++) {
                coins[i] += lastPaid[i] - paid[i];
                lastPaid[i] = paid[i];
            }
            busyUntil = System.currentTimeMillis();
        }
        errors = 0;
        runErrors = 0;
    }

    /**
     * Pays the coins of each position from its canister, one digit per position.
     * @return the status answered with the ACK
     */
    private int dispense(final String digits) {
        int paidTotal = 0;
        int stop = Integer.MAX_VALUE;
        runErrors = 0;
        for (int i = 0; i < POSITIONS; i++) {
            final int wanted = i < digits.length() && i <= stop ? digits.charAt(i) - '0' : 0;
            int n = Math.min(wanted, denoms[i] == 0 ? 0 : coins[i]);
            if (i == faultPosition && wanted > 0) {
                // the canister stops answering its master: the rest of the request is dropped
                n = Math.min(n, faultAfter);
                faultPosition = -1;
                runErrors |= ST_FUNCTION;
                stop = i;
            } else if (n < wanted) {
                runErrors |= ST_MACHINE;    // bin empty
            }
            coins[i] -= n;
            lastPaid[i] = n;
            paidTotal += n;
        }
        runStart = System.currentTimeMillis();
        busyUntil = runStart + (long) paidTotal * coinTime;
        logger.debug("dispense %s: paid %s, coins left %s", digits, java.util.Arrays.toString(lastPaid), java.util.Arrays.toString(coins));
        return status() | ST_GOOD;
    }

    /** coins of the last dispense that are out by now, position after position */
    private int[] paidSoFar() {
        final int[] paid = new int[POSITIONS];
        long out = coinTime == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - runStart) / coinTime;
        for (int i = 0; i < POSITIONS; i++) {
            paid[i] = (int) Math.min(lastPaid[i], out);
            out -= paid[i];
        }
        return paid;
    }

    private int status() {
        int st = ST_BASE;
        if (System.currentTimeMillis() < busyUntil) {
            st |= ST_BUSY;
        } else {
            errors |= runErrors;
            runErrors = 0;
        }
        for (int i = 0; i < POSITIONS; i++) {
            if (denoms[i] != 0 && coins[i] < lowLevel) {
                st |= ST_LOW;
            }
        }
        return st | errors;
    }

    private void replyStatus(final int st) {
        reply(new byte[] {STX, (byte) st, ETX, (byte) (st ^ ETX)});
    }

    private void replyData(final String text) {
        final byte[] r = new byte[text.length() + 3];
        r[0] = STX;
        for (int i = 0; i < text.length(); i++) {
            r[1 + i] = (byte) text.charAt(i);
        }
        r[r.length - 2] = ETX;
        r[r.length - 1] = checksum(r, 1, r.length - 2);
        reply(r);
    }

    private static byte checksum(final byte[] b, final int offset, final int len) {
        byte cc = 0;
        for (int i = offset; i < offset + len; i++) {
            cc ^= b[i];
        }
        return cc;
    }

    private void reply(final byte[] r) {
        replies.add(r);
    }
}
