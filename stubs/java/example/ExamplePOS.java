// Example POS program: stands in for the JavaPOS application (the host) that uses the services.
// Opens jpos.CashChanger with the logical name given as argument, prints every event, then reads
// one command per line from stdin ("<method> <arg> ...") and calls that control method.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import jpos.CashChanger;
import jpos.JposException;

public final class ExamplePOS {

    public static void main(final String[] args) throws Exception {
        final CashChanger cc = new CashChanger();
        cc.addDataListener(e -> System.out.println("DataEvent: status=" + e.getStatus()));
        cc.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent: status=" + e.getStatus()));
        cc.addDirectIOListener(e -> System.out.println("DirectIOEvent: eventNumber=" + e.getEventNumber() + " data=" + e.getData()
                + " object=" + show(e.getObject())));
        call(cc, "open " + args[0]);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.trim().isEmpty()) {
                call(cc, line.trim());
            }
        }
        if (cc.getState() != jpos.JposConst.JPOS_S_CLOSED) {
            call(cc, "close");
        }
        System.exit(0);
    }

    /** Calls the control method named by the first word; the last parameter takes the rest of the line. */
    private static void call(final CashChanger cc, final String line) {
        final String name = line.split("\\s+", 2)[0];
        Method m = null;
        for (final Method c : CashChanger.class.getMethods()) {
            if (c.getName().equals(name) && (m == null || c.getParameterCount() == line.split("\\s+").length - 1)) {
                m = c;
            }
        }
        if (m == null) {
            System.out.println(name + ": no such method");
            return;
        }
        final Class<?>[] types = m.getParameterTypes();
        final String[] words = line.split("\\s+", types.length + 1);
        final Object[] params = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                params[i] = convert(types[i], i + 1 < words.length ? words[i + 1] : "");
            }
            final Object ret = m.invoke(cc, params);
            final StringBuilder out = new StringBuilder(name);
            if (m.getReturnType() != void.class) {
                out.append(" -> ").append(show(ret));
            }
            for (final Object p : params) {
                if (p != null && p.getClass().isArray()) {
                    out.append(" ").append(show(p));
                }
            }
            System.out.println(out);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof JposException) {
                final JposException je = (JposException) e.getCause();
                System.out.println(name + ": JposException " + je.getErrorCode() + " extended " + je.getErrorCodeExtended() + ": " + je.getMessage());
            } else {
                System.out.println(name + ": " + e.getCause());
            }
        } catch (Exception e) {
            System.out.println(name + ": " + e);
        }
    }

    private static Object convert(final Class<?> type, final String s) {
        if (type == int.class) {
            return Integer.valueOf(s.isEmpty() ? "0" : s);
        } else if (type == long.class) {
            return Long.valueOf(s.isEmpty() ? "0" : s);
        } else if (type == boolean.class) {
            return Boolean.valueOf(s);
        } else if (type == int[].class) {
            return Arrays.stream((s.isEmpty() ? "0" : s).split(",")).mapToInt(Integer::parseInt).toArray();
        } else if (type == String[].class) {
            return new String[] {s};
        } else if (type == boolean[].class) {
            return new boolean[] {Boolean.parseBoolean(s)};
        } else if (type == Object.class) {
            // "<type>:<value>", e.g. String:ALL, Integer:500, Boolean:true, String[]:CoinPayoutBox, Object[]:
            final String kind = s.substring(0, s.indexOf(':'));
            final String value = s.substring(s.indexOf(':') + 1);
            switch (kind) {
                case "String": return value;
                case "Integer": return Integer.valueOf(value);
                case "Boolean": return Boolean.valueOf(value);
                case "String[]": return new String[] {value};
                case "Boolean[]": return new Boolean[] {Boolean.valueOf(value)};
                case "Object[]": return Arrays.stream(value.split(",", -1)).map(v -> v.isEmpty() ? null : v).toArray();
                default: throw new IllegalArgumentException("unknown object type " + kind);
            }
        }
        return s;
    }

    private static String show(final Object o) {
        if (o == null || !o.getClass().isArray()) {
            return o instanceof String ? "\"" + o + "\"" : String.valueOf(o);
        }
        final String type = o.getClass().getSimpleName() + ":";
        if (o instanceof int[]) {
            return type + Arrays.toString((int[]) o);
        } else if (o instanceof boolean[]) {
            return type + Arrays.toString((boolean[]) o);
        } else if (o instanceof byte[]) {
            return type + Arrays.toString((byte[]) o);
        }
        return type + Arrays.deepToString((Object[]) o);
    }
}
