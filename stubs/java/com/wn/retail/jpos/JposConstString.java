// Stand-in for the outside JavaPOS helper library (com.wn.retail.jpos): turns JavaPOS int
// constants into their constant names, looked up by reflection in the jpos.*Const interfaces.
package com.wn.retail.jpos;

import java.lang.reflect.Field;

public final class JposConstString {

    private JposConstString() {
    }

    /** Name of the first int constant of <code>constants</code> starting with one of the prefixes and holding <code>value</code>, else the number. */
    static String name(final Class<?> constants, final int value, final String... prefixes) {
        for (final Field f : constants.getFields()) {
            for (final String prefix : prefixes) {
                try {
                    if (f.getName().startsWith(prefix) && f.getType() == int.class && f.getInt(null) == value) {
                        return f.getName();
                    }
                } catch (IllegalAccessException e) {
                    // public interface constants are always readable
                }
            }
        }
        return Integer.toString(value);
    }

    public static final class CashChanger {

        private CashChanger() {
        }

        public static String endDeposit(final int success) {
            return name(jpos.CashChangerConst.class, success, "CHAN_DEPOSIT_");
        }

        public static String pauseDeposit(final int control) {
            return name(jpos.CashChangerConst.class, control, "CHAN_DEPOSIT_");
        }

        public static String depositStatus(final int status) {
            return name(jpos.CashChangerConst.class, status, "CHAN_STATUS_DEPOSIT_");
        }

        public static String deviceStatus(final int status) {
            return name(jpos.CashChangerConst.class, status, "CHAN_STATUS_OK", "CHAN_STATUS_EMPTY", "CHAN_STATUS_NEAREMPTY", "CHAN_STATUS_JAM");
        }

        public static String fullStatus(final int status) {
            return name(jpos.CashChangerConst.class, status, "CHAN_STATUS_OK", "CHAN_STATUS_FULL", "CHAN_STATUS_NEARFULL", "CHAN_STATUS_JAM");
        }

        public static String asyncResultCode(final int code) {
            return name(jpos.JposConst.class, code, "JPOS_SUCCESS", "JPOS_E_");
        }

        public static String asyncResultCodeExtended(final int code) {
            return name(jpos.CashChangerConst.class, code, "JPOS_ECHAN_");
        }
    }
}
