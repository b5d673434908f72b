// Stand-in for the logger factory of the outside logging library (com.wn.log.liblogger): creates
// WNLogger instances on java.util.logging loggers of the given name.
package com.wn.log.liblogger;

import com.wn.log.WNLogger;

import java.util.logging.Logger;

public final class WNLibLoggerFactory {

    private WNLibLoggerFactory() {
    }

    public static WNLogger getLogger(final String loggerName) {
        return new WNLogger(Logger.getLogger(loggerName), loggerName);
    }

    public static WNLogger getLogger(final String loggerName, final String sourceClass) {
        return new WNLogger(Logger.getLogger(loggerName), sourceClass);
    }
}
