// Stand-in for an MCS coin acceptor/dispenser on its serial port (the DCAL device that
// CashChangerMCSHw talks to): answers the framed MCS protocol (host frame STX '0'+block LEN payload
// ETX CHK, device answers 0x06 and a frame of the same shape; single bytes 0x09 sync and 0x0C reset
// are answered with 0x06, a frame with a wrong length or checksum with ESC) from a simulated
// device: coin channels with an enable mask, hoppers with coin counts, an intermediate cash store
// holding the coins of the running deposit, a cash box and the device registers.
// Inserted coins of an enabled channel go to the intermediate store; "E" moves them to the hopper
// of their value (the cash box when there is none or it is full), "Z" gives them back.
// DCAL entry properties: channels (acceptor channel:coin value, default "1:10,2:20,3:50,4:100,
// 5:200"), hoppers (hopper:coin value:count, default "1:10:100,2:20:100,3:50:100,4:100:100"),
// hopperCapacity (a hopper holding this many reports full, default 500), lowLevel (a hopper
// holding fewer reports low, default 5; read at every status request), cashBox (coins in the
// cash box at start, default 0), cashBoxCapacity (default 1000; a cash box holding this many
// reports full), currency (4 digit currency number, default 1978 = EUR), registers
// (register:value at start, default "6:0"), insert (the coins a person inserts, one per poll,
// each time the acceptor is opened for coins, e.g. "200,100,50"), cashBoxRemoved (true: the cash
// box is pulled out; read at every status request), identification (the answer to "I").
package standin;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class McsCoinDevice extends ARetailDeviceStandIn {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, SYNC = 0x09, RESET = 0x0C, ESC = 0x1B;
    private static final int IDLE = 0xFF;
    /** detail status bits (S2): cash box full (high byte bit 0), cash box removed */
    private static final int BOX_FULL = 0x0100, BOX_REMOVED = 0x0080;

    private final WNLogger logger = WNLibLoggerFactory.getLogger("standin.McsCoinDevice");

    // simulated device
    private final int[] channelValue = new int[32];                 // coin value per channel, 0 = none
    private final int[] hopperValue = new int[9];                   // coin value per hopper 1..8, 0 = none
    private final int[] hopperCount = new int[9];
    private final int hopperCapacity;
    private int cashBox;
    private final int cashBoxCapacity;
    private final int currency;
    private final String identification;
    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    private int enableMask = 0;                                     // bit n: channel n accepts coins
    private boolean accepting = false;
    private final LinkedList<Integer> intermediate = new LinkedList<Integer>();
    private final LinkedList<Integer> person = new LinkedList<Integer>();

    public McsCoinDevice(final OSServiceConfiguration configuration) {
        super(configuration);
        for (String c : value("channels", "1:10,2:20,3:50,4:100,5:200").split(",")) {
            if (c.trim().length() > 0) {
                channelValue[Integer.parseInt(c.split(":")[0].trim())] = Integer.parseInt(c.split(":")[1].trim());
            }
        }
        for (String h : value("hoppers", "1:10:100,2:20:100,3:50:100,4:100:100").split(",")) {
            if (h.trim().length() > 0) {
                final String[] f = h.split(":");
                hopperValue[Integer.parseInt(f[0].trim())] = Integer.parseInt(f[1].trim());
                hopperCount[Integer.parseInt(f[0].trim())] = Integer.parseInt(f[2].trim());
            }
        }
        for (String r : value("registers", "6:0").split(",")) {
            if (r.trim().length() > 0) {
                registers.put(Integer.valueOf(r.split(":")[0].trim()), Integer.valueOf(r.split(":")[1].trim()));
            }
        }
        hopperCapacity = Integer.parseInt(value("hopperCapacity", "500").trim());
        cashBox = Integer.parseInt(value("cashBox", "0").trim());
        cashBoxCapacity = Integer.parseInt(value("cashBoxCapacity", "1000").trim());
        currency = Integer.parseInt(value("currency", "1978").trim(), 16);
        identification = value("identification", "MCS coin changer stand-in V1.00");
    }

    public String getDescription(final int index) {
        return "MCS coin changer stand-in on DCAL entry " + configuration.getJposEntry().getLogicalName();
    }

    /**
     * Takes one request of the host (a sync byte, a reset byte or a frame) and queues the answer.
     */
    protected void take(final byte[] data, final int offset, final int length) {
        final int first = data[offset] & 0xff;
        if (length == 1 && (first == SYNC || first == RESET)) {
            if (first == RESET) {
                accepting = false;
                person.clear();
            }
            replies.add(new byte[] {ACK});
            return;
        }
        int sum = 0;
        for (int i = offset; i < offset + length - 1; i++) {
            sum += data[i];
        }
        if (first != STX || length < 5 || (data[offset + 2] & 0xff) != length - 5 || data[offset + length - 2] != ETX
                || (byte) sum != data[offset + length - 1]) {
            logger.warn("malformed frame, answering ESC");
            replies.add(new byte[] {ESC});
            return;
        }
        final byte[] cmd = new byte[length - 5];
        System.arraycopy(data, offset + 3, cmd, 0, cmd.length);
        final byte[] answer = command(cmd);
        final byte[] f = new byte[6 + answer.length];
        f[0] = ACK;
        f[1] = STX;
        f[2] = data[offset + 1];
        f[3] = (byte) answer.length;
        System.arraycopy(answer, 0, f, 4, answer.length);
        f[f.length - 2] = ETX;
        sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) sum;
        replies.add(f);
    }

    private byte[] command(final byte[] c) {
        final String s = new String(c, 0, Math.min(2, c.length));
        switch (c[0]) {
        case 'A':
            accepting = true;
            // the person holds the coins ready and inserts one at each poll
            person.clear();
            for (String v : value("insert", "").split(",")) {
                if (v.trim().length() > 0) {
                    person.add(Integer.valueOf(v.trim()));
                }
            }
            return "A1".getBytes();
        case 'B':
            accepting = false;
            return "B1".getBytes();
        case 'P':
            return new byte[] {'P', (byte) takeCoin()};
        case 'D':
            final int hopper = c[1] - '0';
            final int wanted = (c[2] & 0xff) * 256 + (c[3] & 0xff);
            final int paid = hopper > 0 && hopper < 9 ? Math.min(wanted, hopperCount[hopper]) : 0;
            if (paid > 0) {
                hopperCount[hopper] -= paid;
            }
            return new byte[] {'D', c[1], (byte) (paid / 256), (byte) paid};
        case 'E':
            while (!intermediate.isEmpty()) {
                final int v = intermediate.removeFirst();
                int h = 1;
                while (h < 9 && (hopperValue[h] != v || hopperCount[h] >= hopperCapacity)) {
                    h++;
                }
                if (h < 9) {
                    hopperCount[h]++;
                } else {
                    cashBox++;
                }
            }
            return "E1".getBytes();
        case 'Z':
            intermediate.clear();
            return "Z1".getBytes();
        case 'I':
            return identification.getBytes();
        case 'X':
            return "X1".getBytes();
        case 'R':
            // the routing is acknowledged; coins are routed as described at the top
            return "R1".getBytes();
        case 'm':
            final Integer r = registers.get(Integer.valueOf(c[1] & 0xff));
            return new byte[] {'m', c[1], (byte) (r == null ? 0 : r.intValue())};
        case 'M':
            registers.put(Integer.valueOf(c[1] & 0xff), Integer.valueOf(c[2] & 0xff));
            return c.clone();
        case 0x72:
            enableMask = (c[1] & 0xff) << 24 | (c[2] & 0xff) << 16 | (c[3] & 0xff) << 8 | (c[4] & 0xff);
            return c.clone();
        default:
        }
        if (s.equals("S1")) {
            final int detail = detailStatus();
            boolean low = false;
            for (int h = 1; h < 9; h++) {
                low |= hopperValue[h] != 0 && hopperCount[h] < lowLevel();
            }
            return new byte[] {'S', '1', (byte) (detail != 0 ? '2' : low ? '1' : '0')};
        }
        if (s.equals("S2")) {
            final int detail = detailStatus();
            return new byte[] {'S', '2', (byte) (detail >> 8), (byte) detail};
        }
        if (s.equals("S3")) {
            // bytes 2..9: the fill level of hoppers 1..8 in percent, byte 13: the full bits
            final byte[] a = new byte[14];
            a[0] = 'S';
            a[1] = '3';
            for (int h = 1; h < 9; h++) {
                a[1 + h] = (byte) (hopperValue[h] == 0 ? 0 : Math.min(100, hopperCount[h] * 100 / hopperCapacity));
                if (hopperValue[h] != 0 && hopperCount[h] >= hopperCapacity) {
                    a[13] |= 1 << (h - 1);
                }
            }
            return a;
        }
        if (s.equals("S5")) {
            // per hopper: 0 ok, 1 low, 2 empty
            final byte[] a = new byte[10];
            a[0] = 'S';
            a[1] = '5';
            for (int h = 1; h < 9; h++) {
                a[1 + h] = (byte) (hopperValue[h] == 0 ? 0 : hopperCount[h] == 0 ? 2 : hopperCount[h] < lowLevel() ? 1 : 0);
            }
            return a;
        }
        if (s.equals("S6")) {
            return new byte[] {'S', '6', 0, (byte) (currency >> 8), (byte) currency};
        }
        logger.warn("unknown command " + s);
        return new byte[] {'?'};
    }

    /** a hopper holding fewer coins reports low; read at every status request */
    private int lowLevel() {
        return Integer.parseInt(value("lowLevel", "5").trim());
    }

    private int detailStatus() {
        int detail = 0;
        if (cashBox >= cashBoxCapacity) {
            detail |= BOX_FULL;
        }
        if ("true".equalsIgnoreCase(value("cashBoxRemoved", "false").trim())) {
            detail |= BOX_REMOVED;
        }
        return detail;
    }

    /**
     * The person inserts the next coin while the acceptor is open: a coin of an enabled channel is
     * kept in the intermediate store and its channel reported, any other coin drops back out.
     */
    private int takeCoin() {
        if (!accepting || person.isEmpty()) {
            return IDLE;
        }
        final int v = person.removeFirst();
        for (int ch = 0; ch < channelValue.length; ch++) {
            if (channelValue[ch] == v && (enableMask & (1 << ch)) != 0) {
                intermediate.add(Integer.valueOf(v));
                return ch;
            }
        }
        logger.info("coin " + v + " rejected");
        return IDLE;
    }
}
