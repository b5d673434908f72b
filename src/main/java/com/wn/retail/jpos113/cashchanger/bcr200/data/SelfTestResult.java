/*
 * Turns a packed integer self-test status into readable text: the low byte selects a fault
 * category and the second byte selects a detail within that category. The two byte extractors feed
 * a nested switch in getDescription. That switch builds the category label and adds a detail in
 * parentheses whenever the detail byte matches a listed value. toString then wraps both raw byte
 * values and that text in one line. The state is fixed at construction, so the same code always
 * yields the same string and no call order matters.
 */
package com.wn.retail.jpos113.cashchanger.bcr200.data;

/**
 * Final, with one final field, so an instance's state cannot change after construction.
 */
public final class SelfTestResult {
    /**
     * Raw packed status. Only bits 0 to 15 are ever read, so anything in the upper two bytes has
     * no effect on the output; for example, 0x12340136 describes exactly like 0x0136.
     */
    private final int code;

    /**
     * Defaults the code to zero, which getDescription reports as "no fault" and toString prints as
     * SelfTestResult[0/0:no fault].
     */
    public SelfTestResult() {
        this(0);
    }

    /**
     * Stores the value as given without any range check; negative or oversized codes are still
     * accepted because the getters mask away everything beyond the two low bytes.
     */
    public SelfTestResult(int code) {
        this.code = code;
    }

    // fault code is held in the low byte
    private int getFaultCode() {
        // Masking with 0xFF yields 0 to 255 even for negative codes; for example, code 0x0136
        // gives 0x36, which is 54.
        return 0xFF & code;
    }

    // optional fault info is held in the second byte
    private int getOptionalFaultCode() {
        // The shift brings the second byte down, and the mask discards higher bytes and any sign
        // bits the arithmetic shift drags in. For example, 0x0136 >> 8 is 0x01, and code -1 still
        // gives 255 rather than a negative number.
        return 0xFF & (code >> 8);
    }

    /**
     * Returns the builder itself as a CharSequence, which toString appends directly; a new builder
     * is made on each call, so repeated calls never accumulate text.
     */
    private CharSequence getDescription() {
        // Each branch appends its category label first and then returns, with or without a detail
        // suffix, so no case falls through into the next category.
        final StringBuilder sb = new StringBuilder();
        // The outer switch picks the category from the low byte, and each category has its own
        // inner switch over the second byte. The same detail value therefore means different
        // things under different categories: detail 0x01 is "flush timeout" here but "+24V rail"
        // under 0x21.
        switch (getFaultCode()) {
            // Label and detail are joined without a space, so code 0x0137 reads "Initialisation
            // error(flush timeout)".
            case 0x37:
                sb.append("Initialisation error");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("flush timeout").append(")");
                    default:
                        // Every inner default produces the same generic suffix, so an unlisted
                        // detail byte still returns the category label instead of failing; for
                        // example, 0x0537 gives "Initialisation error(unknown optional info
                        // code)".
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Firmware faults list details 0x01 through 0x0c with no gaps; for example, code
            // 0x0c36 yields "Firmware error(stack overflow)".
            case 0x36:
                sb.append("Firmware error");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("CoinAcceptor bad firmware ID").append(")");
                    case 0x02:
                        return sb.append("(").append("CoinAcceptor firmare too old").append(")");
                    case 0x03:
                        return sb.append("(").append("Hopper bad firmware ID").append(")");
                    case 0x04:
                        return sb.append("(").append("Hopper firmware too old").append(")");
                    case 0x05:
                        return sb.append("(").append("Hopper bad build ID").append(")");
                    case 0x06:
                        return sb.append("(").append("CoinAcceptor bad build ID").append(")");
                    case 0x07:
                        return sb.append("(").append("Unhandled CoinAcceptor Event").append(")");
                    case 0x08:
                        return sb.append("(").append("CoinAcceptor programming error").append(")");
                    case 0x09:
                        return sb.append("(").append("bad DB hopper config").append(")");
                    case 0x0a:
                        return sb.append("(").append("program checksum error").append(")");
                    case 0x0b:
                        return sb.append("(").append("error during upgrade").append(")");
                    case 0x0c:
                        return sb.append("(").append("stack overflow").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Only detail 0x01 is listed here, so any other second byte, zero included, falls to
            // the generic suffix.
            case 0x35:
                sb.append("RTC fault");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("read/write fail").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // As with the category above, a single detail value is recognised; 0x0134 reads
            // "Microswitch fault(reject home)".
            case 0x34:
                sb.append("Microswitch fault");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("reject home").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Two locations are distinguished, 0x01 and 0x02; a zero detail is reported as
            // unknown.
            case 0x33:
                sb.append("Door open");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("singulator").append(")");
                    case 0x02:
                        return sb.append("(").append("escalator").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // In this category a zero detail byte returns the bare label, so 0x0032 gives "Battery
            // fault", while any non-zero detail is reported as unknown.
            case 0x32:
                sb.append("Battery fault");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Unlike the label-only categories, detail 0x01 rather than 0x00 returns the bare
            // label here, so 0x0031 is reported with the unknown-code suffix.
            case 0x31:
                sb.append("Fault on opto sensor");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        // Returns the label alone with no parentheses, so code 0x0131 reads just
                        // "Fault on opto sensor".
                        return sb;
                    case 0x02:
                        return sb.append("(").append("cash box full sensor").append(")");
                    case 0x03:
                        return sb.append("(").append("wake-up sensor/avalanche sensor").append(")");
                    case 0x04:
                        return sb.append("(").append("exit cup full sensor").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Details 0x01 to 0x08 name specific missing or mismatched parts; for example, 0x0430
            // reads "Slave device not responding(hopper ID-mismatch)".
            case 0x30:
                sb.append("Slave device not responding");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("cashbox missing").append(")");
                    case 0x02:
                        return sb.append("(").append("hopper tray missing").append(")");
                    case 0x03:
                        return sb.append("(").append("no hoppers fitted").append(")");
                    case 0x04:
                        return sb.append("(").append("hopper ID-mismatch").append(")");
                    case 0x05:
                        return sb.append("(").append("coin acceptor missing").append(")");
                    case 0x06:
                        return sb.append("(").append("no hopper lowest coin").append(")");
                    case 0x07:
                        return sb.append("(").append("mixed currency CoinAcceptor").append(")");
                    case 0x08:
                        return sb.append("(").append("mixed currency Hopper").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Zero is the only accepted detail, matching the other categories that print a bare
            // label.
            case 0x28:
                sb.append("RAM test fail");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Details 0x00 and 0x01 produce identical text, so the description alone cannot
            // separate them; the raw detail number printed by toString still differs.
            case 0x23:
                sb.append("D.C.E. fault");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb.append("(").append("blocked").append(")");
                    case 0x01:
                        return sb.append("(").append("blocked").append(")");
                    case 0x02:
                        return sb.append("(").append("broken").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // The detail byte selects which supply rail is out of range, 0x01 or 0x02.
            case 0x21:
                sb.append("Supply voltage outside operating limits");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("+24V rail").append(")");
                    case 0x02:
                        return sb.append("(").append("+5V rail").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Details 0x01 to 0x06 map one-to-one onto hopper numbers, so 0x031b reads "Level
            // sensor error(Hopper 3)".
            case 0x1b:
                sb.append("Level sensor error");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("Hopper 1").append(")");
                    case 0x02:
                        return sb.append("(").append("Hopper 2").append(")");
                    case 0x03:
                        return sb.append("(").append("Hopper 3").append(")");
                    case 0x04:
                        return sb.append("(").append("Hopper 4").append(")");
                    case 0x05:
                        return sb.append("(").append("Hopper 5").append(")");
                    case 0x06:
                        return sb.append("(").append("Hopper 6").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Payout sensor details come in seven groups of six, one entry per hopper, and each
            // group starts ten values after the previous one: 0x01, 0x0b, 0x15, 0x1f, 0x29, 0x33,
            // 0x3d.
            case 0x1a:
                sb.append("Payout sensor fault");
                // Values in the gaps between groups, such as 0x07 to 0x0a, or beyond 0x42, reach
                // the default and get the unknown suffix.
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("Hopper 1 opto blocked timeout").append(")");
                    case 0x02:
                        return sb.append("(").append("Hopper 2 opto blocked timeout").append(")");
                    case 0x03:
                        return sb.append("(").append("Hopper 3 opto blocked timeout").append(")");
                    case 0x04:
                        return sb.append("(").append("Hopper 4 opto blocked timeout").append(")");
                    case 0x05:
                        return sb.append("(").append("Hopper 5 opto blocked timeout").append(")");
                    case 0x06:
                        return sb.append("(").append("Hopper 6 opto blocked timeout").append(")");
                    // Second group: the hopper number is the detail minus 0x0a, so 0x0c is Hopper
                    // 2.
                    case 0x0b:
                        return sb.append("(").append("Hopper 1 opto blocked idle").append(")");
                    case 0x0c:
                        return sb.append("(").append("Hopper 2 opto blocked idle").append(")");
                    case 0x0d:
                        return sb.append("(").append("Hopper 3 opto blocked idle").append(")");
                    case 0x0e:
                        return sb.append("(").append("Hopper 4 opto blocked idle").append(")");
                    case 0x0f:
                        return sb.append("(").append("Hopper 5 opto blocked idle").append(")");
                    case 0x10:
                        return sb.append("(").append("Hopper 6 opto blocked idle").append(")");
                    case 0x15:
                        return sb.append("(").append("Hopper 1 opto short-circuit idle").append(")");
                    case 0x16:
                        return sb.append("(").append("Hopper 2 opto short-circuit idle").append(")");
                    case 0x17:
                        return sb.append("(").append("Hopper 3 opto short-circuit idle").append(")");
                    case 0x18:
                        return sb.append("(").append("Hopper 4 opto short-circuit idle").append(")");
                    case 0x19:
                        return sb.append("(").append("Hopper 5 opto short-circuit idle").append(")");
                    case 0x1a:
                        return sb.append("(").append("Hopper 6 opto short-circuit idle").append(")");
                    // For example, code 0x201a has detail 0x20 and reads "Payout sensor
                    // fault(Hopper 2 opto short-circuit payout)".
                    case 0x1f:
                        return sb.append("(").append("Hopper 1 opto short-circuit payout").append(")");
                    case 0x20:
                        return sb.append("(").append("Hopper 2 opto short-circuit payout").append(")");
                    case 0x21:
                        return sb.append("(").append("Hopper 3 opto short-circuit payout").append(")");
                    case 0x22:
                        return sb.append("(").append("Hopper 4 opto short-circuit payout").append(")");
                    case 0x23:
                        return sb.append("(").append("Hopper 5 opto short-circuit payout").append(")");
                    case 0x24:
                        return sb.append("(").append("Hopper 6 opto short-circuit payout").append(")");
                    // Hopper number here is the detail minus 0x28, so 0x2b is Hopper 3.
                    case 0x29:
                        return sb.append("(").append("Hopper 1 max current exceeded").append(")");
                    case 0x2a:
                        return sb.append("(").append("Hopper 2 max current exceeded").append(")");
                    case 0x2b:
                        return sb.append("(").append("Hopper 3 max current exceeded").append(")");
                    case 0x2c:
                        return sb.append("(").append("Hopper 4 max current exceeded").append(")");
                    case 0x2d:
                        return sb.append("(").append("Hopper 5 max current exceeded").append(")");
                    case 0x2e:
                        return sb.append("(").append("Hopper 6 max current exceeded").append(")");
                    case 0x33:
                        return sb.append("(").append("Hopper 1 bad EEPROM checksum").append(")");
                    case 0x34:
                        return sb.append("(").append("Hopper 2 bad EEPROM checksum").append(")");
                    case 0x35:
                        return sb.append("(").append("Hopper 3 bad EEPROM checksum").append(")");
                    case 0x36:
                        return sb.append("(").append("Hopper 4 bad EEPROM checksum").append(")");
                    case 0x37:
                        return sb.append("(").append("Hopper 5 bad EEPROM checksum").append(")");
                    case 0x38:
                        return sb.append("(").append("Hopper 6 bad EEPROM checksum").append(")");
                    // The last group ends at 0x42, the highest detail value listed in this
                    // category.
                    case 0x3d:
                        return sb.append("(").append("Hopper 1 power fail on write").append(")");
                    case 0x3e:
                        return sb.append("(").append("Hopper 2 power fail on write").append(")");
                    case 0x3f:
                        return sb.append("(").append("Hopper 3 power fail on write").append(")");
                    case 0x40:
                        return sb.append("(").append("Hopper 4 power fail on write").append(")");
                    case 0x41:
                        return sb.append("(").append("Hopper 5 power fail on write").append(")");
                    case 0x42:
                        return sb.append("(").append("Hopper 6 power fail on write").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Detail values jump from 0x07 to 0x10, so 0x08 to 0x0f are reported as unknown.
            case 0x17:
                sb.append("Payout motor fault");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("singulator jammed").append(")");
                    case 0x02:
                        return sb.append("(").append("escalator jammed").append(")");
                    case 0x03:
                        return sb.append("(").append("motorised reject").append(")");
                    case 0x04:
                        return sb.append("(").append("singulator no tach").append(")");
                    case 0x05:
                        return sb.append("(").append("escalator no tach").append(")");
                    case 0x06:
                        return sb.append("(").append("singulator sensor blocked").append(")");
                    case 0x07:
                        return sb.append("(").append("escalator sensor blocked").append(")");
                    // 0x10 and 0x11 repeat the singulator/escalator pairing of 0x01 and 0x02 for
                    // broken belts.
                    case 0x10:
                        return sb.append("(").append("singulator belt broken").append(")");
                    case 0x11:
                        return sb.append("(").append("escalator belt broken").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Label-only category: a zero detail gives "Fault on thermistor", and anything else
            // adds the unknown suffix.
            case 0x16:
                sb.append("Fault on thermistor");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Same zero-detail rule as the thermistor category above.
            case 0x13:
                sb.append("Fault on coin return mechanism");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Same zero-detail rule; 0x0009 reads "NVRAM checksum corrupted".
            case 0x09:
                sb.append("NVRAM checksum corrupted");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Details 0x01 to 0x03 separate the sorter from the diverter cases.
            case 0x08:
                sb.append("Fault on sorter exit sensors");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("4-way sorter blocked").append(")");
                    case 0x02:
                        return sb.append("(").append("8-way diverter blocked").append(")");
                    case 0x03:
                        return sb.append("(").append("8-way diverter timeout").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Same zero-detail rule; 0x0003 reads "Fault on credit sensor".
            case 0x03:
                sb.append("Fault on credit sensor");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Details 0x01 to 0x05 number the validation coils, and 0x06 to 0x09 name sensor or
            // belt problems instead.
            case 0x02:
                sb.append("Fault on inductive coils");
                switch (getOptionalFaultCode()) {
                    case 0x01:
                        return sb.append("(").append("validation coil 1").append(")");
                    case 0x02:
                        return sb.append("(").append("validation coil 2").append(")");
                    case 0x03:
                        return sb.append("(").append("validation coil 3").append(")");
                    case 0x04:
                        return sb.append("(").append("validation coil 4").append(")");
                    case 0x05:
                        return sb.append("(").append("validation coil 5").append(")");
                    case 0x06:
                        return sb.append("(").append("singulator belt sensor missing").append(")");
                    case 0x07:
                        return sb.append("(").append("coin return sensor missing").append(")");
                    case 0x08:
                        return sb.append("(").append("singulator belt sensor/no belt move").append(")");
                    case 0x09:
                        return sb.append("(").append("coin return sensor/no belt move").append(")");
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Same zero-detail rule; 0x0001 reads "EEPROM checksum corrupted".
            case 0x01:
                sb.append("EEPROM checksum corrupted");
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // Code zero is what the no-argument constructor produces. A zero fault byte with a
            // non-zero detail, such as 0x0500, still reports "no fault(unknown optional info
            // code)".
            case 0x00:
                sb.append("no fault") ;
                switch (getOptionalFaultCode()) {
                    case 0x00:
                        return sb;
                    default:
                        return sb.append("(").append("unknown optional info code").append(")");
                }
            // An unlisted fault byte skips the inner switches entirely, so no detail text is added
            // even when the second byte is set; for example, 0x0104 gives just "unknown fault
            // code".
            default:
                return sb.append("unknown fault code");
        }
    }

    @Override
    public String toString() {
        // Both byte values are printed in decimal, not hex, so code 0x0136 produces
        // "SelfTestResult[54/1:Firmware error(CoinAcceptor bad firmware ID)]". The description is
        // rebuilt on every call.
        return new StringBuilder("SelfTestResult").append("[").append(getFaultCode()).append("/").append(getOptionalFaultCode()).append(":").append(getDescription()).append("]").toString();
    }
}
