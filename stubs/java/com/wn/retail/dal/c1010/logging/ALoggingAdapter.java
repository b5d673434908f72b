// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.logging): the
// logging interface the library writes through, and its hex helper.
package com.wn.retail.dal.c1010.logging;

import java.util.Map;

public abstract class ALoggingAdapter {

    public enum Source {
        PROXY
    }

    public enum Level {
        ERRORS,
        WARNINGS,
        INFOS,
        HIGH,
        HIGHEST
    }

    protected ALoggingAdapter(final Map<String, String> configuration) {
    }

    public abstract boolean isLogEnabledForSource(Source source, Level level);

    public abstract void log(Source source, Level level, CharSequence msg);

    public abstract void log(Source source, Level level, CharSequence msg, Throwable t);

    public static String byteToHexString(final byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String bytesToHexString(final byte[] data, final int offset, final int length) {
        final StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(i > offset ? " " : "").append(byteToHexString(data[i]));
        }
        return sb.toString();
    }
}
