// Stand-in for a JCM bill acceptor on its serial port (the DCAL device that CashChangerJCMHw talks
// to): answers ID-003 frames (0xFC LNG CMD DATA CRC16) from a simulated acceptor with enabled
// notes, inhibit, escrow and a stacker count. Every status request moves the simulated note one
// step (accepting -> escrow -> stacking -> vend valid -> stacked -> idling).
// DCAL entry properties: currency (JCM currency code, default 224 = EUR), notes (assigned notes
// "hardwareIndex:value" in the smallest currency unit, default "2:500,3:1000,4:2000,5:5000,
// 6:10000,7:20000"), insert (the notes a person inserts, in this order, each time the acceptor is
// opened for notes, e.g. "500,1000"; a value the acceptor has not assigned or not enabled is
// rejected), stacked (notes in the stacker at start, default 0), stackerCapacity (default 1000;
// a full stacker reports STACKER FULL), firmware, bootFirmware, serialNumber, badCrc (true: every
// reply carries a wrong CRC, as on a disturbed line).
package standin;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class JcmBillAcceptor extends ARetailDeviceStandIn {

    // status codes
    private static final int IDLING = 0x11, ACCEPTING = 0x12, ESCROW = 0x13, STACKING = 0x14, VEND_VALID = 0x15,
            STACKED = 0x16, REJECTING = 0x17, RETURNING = 0x18, DISABLE = 0x1A, INITIALIZE = 0x1B, POWER_UP = 0x40,
            STACKER_FULL = 0x43, ACK = 0x50, INVALID_COMMAND = 0x4B;
    private static final int REJECT_DENOMINATION = 0x76;

    private final WNLogger logger = WNLibLoggerFactory.getLogger("standin.JcmBillAcceptor");
    private final int currency;
    private final int[] values = new int[9];          // value per hardware index 1..8, 0 = not assigned
    private final String insert;
    private final int capacity;
    private final String firmware, bootFirmware, serialNumber;
    private final boolean badCrc;

    // acceptor state
    private int status = POWER_UP;
    private int note = 0;                              // hardware index (or -1 unknown) of the note in the path
    private boolean inhibit = true;
    private int disabledMask = 0xFF;
    private int stacked;
    private final LinkedList<Integer> person = new LinkedList<Integer>();

    public JcmBillAcceptor(final OSServiceConfiguration configuration) {
        super(configuration);
        currency = Integer.parseInt(value("currency", "224").trim());
        for (String n : value("notes", "2:500,3:1000,4:2000,5:5000,6:10000,7:20000").split(",")) {
            if (n.trim().length() > 0) {
                values[Integer.parseInt(n.split(":")[0].trim())] = Integer.parseInt(n.split(":")[1].trim());
            }
        }
        insert = value("insert", "");
        stacked = Integer.parseInt(value("stacked", "0").trim());
        capacity = Integer.parseInt(value("stackerCapacity", "1000").trim());
        firmware = value("firmware", "JCM stand-in ID003 V1.00");
        bootFirmware = value("bootFirmware", "JCM stand-in boot V1.00");
        serialNumber = value("serialNumber", "4711");
        badCrc = "true".equalsIgnoreCase(value("badCrc", "false").trim());
    }

    public String getDescription(final int index) {
        return "JCM bill acceptor stand-in on DCAL entry " + configuration.getJposEntry().getLogicalName();
    }

    /**
     * Takes the bytes the host sends and answers each complete frame; frames with a wrong CRC are ignored.
     */
    protected void take(final byte[] data, final int offset, final int length) {
        received.write(data, offset, length);
        byte[] in = received.toByteArray();
        int start = 0;
        while (start < in.length) {
            if ((in[start] & 0xff) != 0xFC) {
                start++;
                continue;
            }
            if (in.length - start < 2) {
                break;
            }
            final int lng = in[start + 1] & 0xff;
            if (lng < 5) {
                start++;
                continue;
            }
            if (in.length - start < lng) {
                break;
            }
            final int crc = crc(in, start, lng - 2);
            if ((in[start + lng - 2] & 0xff) != (crc & 0xff) || (in[start + lng - 1] & 0xff) != (crc >> 8)) {
                logger.warn("frame with wrong CRC ignored");
                start++;
                continue;
            }
            final byte[] d = new byte[lng - 5];
            System.arraycopy(in, start + 3, d, 0, d.length);
            command(in[start + 2] & 0xff, d);
            start += lng;
        }
        received.reset();
        received.write(in, start, in.length - start);
    }

    /**
     * CRC-CCITT as ID-003 uses it (reflected polynomial 0x8408, start 0), computed by the nibble table method.
     */
    private static int crc(final byte[] b, final int off, final int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc = (crc >>> 4) ^ (((crc ^ b[i]) & 0x0F) * 0x1081);
            crc = (crc >>> 4) ^ (((crc ^ (b[i] >> 4)) & 0x0F) * 0x1081);
        }
        return crc & 0xFFFF;
    }

    private void command(final int cmd, final byte[] d) {
        switch (cmd) {
        case 0x11:
            reply(status, statusData());
            step();
            break;
        case 0x40:
            status = INITIALIZE;
            note = 0;
            inhibit = true;
            reply(ACK);
            break;
        case 0x41:
        case 0x42:
        case 0x43:
            if (status != ESCROW) {
                reply(INVALID_COMMAND);
            } else {
                status = cmd == 0x43 ? RETURNING : STACKING;
                reply(ACK);
            }
            break;
        case ACK:
            if (status == VEND_VALID) {
                stacked++;
                status = STACKED;
            }
            break;
        case 0xC0:
            disabledMask = d.length > 0 ? d[0] & 0xff : disabledMask;
            reply(cmd, d);
            break;
        case 0xC3:
            final boolean wasInhibited = inhibit;
            inhibit = d.length > 0 && d[0] != 0;
            if (wasInhibited && !inhibit) {
                // the person holds the notes ready and inserts the first one at once
                person.clear();
                for (String v : insert.split(",")) {
                    if (v.trim().length() > 0) {
                        person.add(Integer.valueOf(v.trim()));
                    }
                }
                if (status == IDLING || status == DISABLE) {
                    takeNote();
                }
            } else if (inhibit && status == IDLING) {
                status = DISABLE;
            }
            reply(cmd, d);
            break;
        case 0x88:
            reply(cmd, firmware.getBytes());
            break;
        case 0x89:
            reply(cmd, bootFirmware.getBytes());
            break;
        case 0x8A:
            final ByteArrayOutputStream a = new ByteArrayOutputStream();
            for (int i = 1; i <= 8; i++) {
                int base = values[i];
                int exp = 0;
                while (base > 255 && base % 10 == 0) {
                    base /= 10;
                    exp++;
                }
                a.write(0x60 + i);
                a.write(values[i] == 0 ? 0 : currency);
                a.write(base);
                a.write(exp);
            }
            reply(cmd, a.toByteArray());
            break;
        case 0x8B:
            reply(cmd, serialNumber.getBytes());
            break;
        default:
            reply(INVALID_COMMAND);
        }
    }

    private byte[] statusData() {
        if (status == ESCROW) {
            return new byte[] {(byte) (0x60 + note)};
        }
        if (status == REJECTING) {
            return new byte[] {(byte) REJECT_DENOMINATION};
        }
        return new byte[0];
    }

    /** Moves the note in the path one step on after its status was reported. */
    private void step() {
        switch (status) {
        case INITIALIZE:
        case STACKED:
        case REJECTING:
        case RETURNING:
            note = 0;
            status = inhibit ? DISABLE : IDLING;
            if (status == IDLING) {
                takeNote();
            }
            break;
        case IDLING:
            if (inhibit) {
                status = DISABLE;
            } else {
                takeNote();
            }
            break;
        case ACCEPTING:
            if (stacked >= capacity) {
                status = STACKER_FULL;
            } else if (note > 0 && (disabledMask & (1 << (note - 1))) == 0) {
                status = ESCROW;
            } else {
                status = REJECTING;
            }
            break;
        case STACKING:
            status = VEND_VALID;
            break;
        default:
            // ESCROW and VEND_VALID wait for the host, POWER_UP for a reset
        }
    }

    /** The person inserts the next note, if any. */
    private void takeNote() {
        if (person.isEmpty()) {
            return;
        }
        final int v = person.removeFirst();
        note = -1;
        for (int i = 1; i <= 8; i++) {
            if (values[i] == v) {
                note = i;
            }
        }
        status = ACCEPTING;
    }

    private void reply(final int cmd) {
        reply(cmd, new byte[0]);
    }

    private void reply(final int cmd, final byte[] d) {
        final byte[] f = new byte[5 + d.length];
        f[0] = (byte) 0xFC;
        f[1] = (byte) f.length;
        f[2] = (byte) cmd;
        System.arraycopy(d, 0, f, 3, d.length);
        final int crc = crc(f, 0, f.length - 2) ^ (badCrc ? 0x0101 : 0);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        replies.add(f);
    }
}
