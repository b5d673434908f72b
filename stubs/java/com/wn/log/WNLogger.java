// Stand-in for the logger of the outside logging library (com.wn.log): hands every call on to
// java.util.logging (trace=FINER, debug=FINE, info=INFO, warn=WARNING, error/fatal=SEVERE).
package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WNLogger {

    private final Logger logger;
    private final String sourceClass;

    public WNLogger(final Logger logger, final String sourceClass) {
        this.logger = logger;
        this.sourceClass = sourceClass;
    }

    private void log(final Level level, final Object msg, final Throwable t) {
        if (logger.isLoggable(level)) {
            logger.logp(level, sourceClass, null, String.valueOf(msg), t);
        }
    }

    private void logf(final Level level, final String fmt, final Object... args) {
        if (logger.isLoggable(level)) {
            String msg;
            try {
                msg = String.format(fmt, args);
            } catch (RuntimeException e) {
                msg = fmt + " " + java.util.Arrays.deepToString(args);
            }
            logger.logp(level, sourceClass, null, msg);
        }
    }

    public boolean isTraceEnabled() { return logger.isLoggable(Level.FINER); }
    public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
    public boolean isWarnEnabled() { return logger.isLoggable(Level.WARNING); }
    public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

    public void trace(final Object msg) { log(Level.FINER, msg, null); }
    public void trace(final String fmt, final Object... args) { logf(Level.FINER, fmt, args); }
    public void trace(final String msg, final Throwable t) { log(Level.FINER, msg, t); }

    public void debug(final Object msg) { log(Level.FINE, msg, null); }
    public void debug(final String fmt, final Object... args) { logf(Level.FINE, fmt, args); }
    public void debug(final String msg, final Throwable t) { log(Level.FINE, msg, t); }

    public void info(final Object msg) { log(Level.INFO, msg, null); }
    public void info(final String fmt, final Object... args) { logf(Level.INFO, fmt, args); }
    public void info(final String msg, final Throwable t) { log(Level.INFO, msg, t); }

    public void warn(final Object msg) { log(Level.WARNING, msg, null); }
    public void warn(final String fmt, final Object... args) { logf(Level.WARNING, fmt, args); }
    public void warn(final String msg, final Throwable t) { log(Level.WARNING, msg, t); }

    public void error(final Object msg) { log(Level.SEVERE, msg, null); }
    public void error(final String fmt, final Object... args) { logf(Level.SEVERE, fmt, args); }
    public void error(final String msg, final Throwable t) { log(Level.SEVERE, msg, t); }

    public void fatal(final String msg, final Throwable t) { log(Level.SEVERE, msg, t); }

    public void traceCall(final CharSequence call) { log(Level.FINER, call + " called", null); }
    public void traceReturn(final CharSequence call) { log(Level.FINER, call + " returns", null); }
    public <T> T traceReturnValue(final CharSequence call, final T value) {
        log(Level.FINER, call + " returns " + value, null);
        return value;
    }

    public void debugCall(final CharSequence call) { log(Level.FINE, call + " called", null); }
    public void debugReturn(final CharSequence call) { log(Level.FINE, call + " returns", null); }
    public <T> T debugReturnValue(final CharSequence call, final T value) {
        log(Level.FINE, call + " returns " + value, null);
        return value;
    }
}
