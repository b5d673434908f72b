/*
 * Wraps another IBaseService and forwards each common JavaPOS call to it unchanged, logging entry,
 * normal return and failure around the forwarded call. Property reads go through traceCall and
 * traceReturnValue, while methods and property writes use debugCall and debugReturn. Each wrapper
 * builds a label of the call from its arguments. On failure it hands that label and the exception
 * to one of the two handleException overloads: a JposException is logged at debug level and
 * rethrown as it is, and anything else is logged as an error and replaced by a JposException with
 * JPOS_E_FAILURE. Subclasses reach the wrapped service and logger through device() and logger() to
 * wrap their own category methods the same way.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Decorator of a device service that logs every call of the common service methods: property
 * reads at trace level, methods and property writes at debug level. Device category specific
 * methods are added by the subclass in the same way.
 *
 * @param <T> the decorated service
 */
public abstract class ALoggedBaseService<T extends IBaseService> implements IBaseService {

    /**
     * The decorated service every call is forwarded to; fixed at construction.
     */
    private final T device;
    /**
     * Receives the call, return and failure records; subclasses reach it through logger().
     */
    private final WNLogger logger;

    /**
     * Neither argument is checked; both are kept as given for the lifetime of the wrapper.
     */
    protected ALoggedBaseService(final T device, final WNLogger logger) {
        this.device = device;
        this.logger = logger;
    }

    /**
     * Being final, this cannot be overridden, so every wrapper, including those added by
     * subclasses, forwards to the same instance.
     */
    protected final T device() {
        return device;
    }

    protected final WNLogger logger() {
        return logger;
    }

    /**
     * Logs the failed call and returns the exception to throw.
     */
    protected final JposException handleException(final String me, final JposException je) {
        // Returns instead of throwing so each caller writes throw handleException(...), which lets
        // the compiler see that the catch block ends there; the error code, extended error code
        // and message are logged together with the stack trace.
        logger.debug(me + " failed with JposException(" + je.getErrorCode() + ", " + je.getErrorCodeExtended() + "): " + je.getMessage(), je);
        return je;
    }

    /**
     * Logs the failed call and returns a JposException JPOS_E_FAILURE with <code>t</code> as origin.
     */
    protected final JposException handleException(final String me, final Throwable t) {
        // Any non-JposException is treated as unexpected and logged at error level, including
        // runtime exceptions and errors raised by the delegate.
        logger.error(me + " failed with unexpected " + t, t);
        // JposException takes an Exception as origin, so an Error or other non-Exception Throwable
        // is wrapped in a new Exception carrying its message and the Throwable as cause. For
        // example, an OutOfMemoryError reaches the caller as JPOS_E_FAILURE whose origin is an
        // Exception wrapping it.
        return new JposException(JposConst.JPOS_E_FAILURE, me + " failed due to " + t, t instanceof Exception ? (Exception) t : new Exception(t.getMessage(), t));
    }

    @Override
    public void open(final String logicalName, final EventCallbacks callbacks) throws JposException {
        // The label includes the logical name and is reused in the call, return and failure
        // records, so all records of one call share the same text.
        final String me = "open(" + logicalName + ")";
        // Logged before forwarding, so a call that hangs or fails still leaves its entry in the
        // log.
        logger.debugCall(me);
        try {
            // The callbacks pass through unchanged; the wrapped service, not this decorator, fires
            // the events to them.
            device().open(logicalName, callbacks);
            // Reached only when the delegate returned normally; a failure skips it and is logged
            // by handleException instead.
            logger.debugReturn(me);
        } catch (JposException je) {
            // Caught first so a JposException keeps its own error code; only other throwables fall
            // through to the JPOS_E_FAILURE wrapping below.
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void close() throws JposException {
        // close, release and deleteInstance take no arguments, so their labels are constant
        // strings.
        final String me = "close()";
        logger.debugCall(me);
        try {
            device().close();
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void claim(final int timeout) throws JposException {
        final String me = "claim(" + timeout + ")";
        logger.debugCall(me);
        try {
            device().claim(timeout);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void release() throws JposException {
        final String me = "release()";
        logger.debugCall(me);
        try {
            device().release();
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void checkHealth(final int level) throws JposException {
        // The requested level is logged as its raw int; the health text it produces is read later
        // through getCheckHealthText, which logs it at trace level.
        final String me = "checkHealth(" + level + ")";
        logger.debugCall(me);
        try {
            device().checkHealth(level);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void directIO(final int command, final int[] data, final Object object) throws JposException {
        // Arrays.toString prints the data elements as they are before the call, or null for a null
        // array. Values the delegate writes back into data or object are not shown in the return
        // record.
        final String me = "directIO(" + command + ", " + Arrays.toString(data) + ", " + object + ")";
        logger.debugCall(me);
        try {
            // data and object are forwarded as the same references, so results the delegate writes
            // into them reach the caller.
            device().directIO(command, data, object);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void deleteInstance() throws JposException {
        final String me = "deleteInstance()";
        logger.debugCall(me);
        try {
            // Forwarded like the other lifecycle calls; the decorator holds only its two final
            // fields and has nothing of its own to release.
            device().deleteInstance();
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public String getCheckHealthText() throws JposException {
        final String me = "getCheckHealthText()";
        logger.traceCall(me);
        try {
            // The value handed back by traceReturnValue is what the caller receives, so the read
            // is logged and returned in one expression; every property getter below follows this
            // pattern.
            return logger.traceReturnValue(me, device().getCheckHealthText());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getClaimed() throws JposException {
        final String me = "getClaimed()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getClaimed());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        final String me = "getDeviceEnabled()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getDeviceEnabled());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
        // Property writes are logged at debug level like methods, unlike reads, which use trace
        // level.
        final String me = "setDeviceEnabled(" + deviceEnabled + ")";
        logger.debugCall(me);
        try {
            device().setDeviceEnabled(deviceEnabled);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        final String me = "getDeviceServiceDescription()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getDeviceServiceDescription());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        final String me = "getDeviceServiceVersion()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getDeviceServiceVersion());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        final String me = "getFreezeEvents()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getFreezeEvents());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void setFreezeEvents(final boolean freezeEvents) throws JposException {
        final String me = "setFreezeEvents(" + freezeEvents + ")";
        logger.debugCall(me);
        try {
            device().setFreezeEvents(freezeEvents);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        final String me = "getPhysicalDeviceDescription()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getPhysicalDeviceDescription());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        final String me = "getPhysicalDeviceName()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getPhysicalDeviceName());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public int getState() throws JposException {
        final String me = "getState()";
        logger.traceCall(me);
        try {
            // State is forwarded like any other read; its value, including closed, comes entirely
            // from the delegate.
            return logger.traceReturnValue(me, device().getState());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        final String me = "getCapPowerReporting()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getCapPowerReporting());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public int getPowerNotify() throws JposException {
        final String me = "getPowerNotify()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getPowerNotify());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void setPowerNotify(final int powerNotify) throws JposException {
        // The value is forwarded without checking; the delegate decides whether it is valid.
        final String me = "setPowerNotify(" + powerNotify + ")";
        logger.debugCall(me);
        try {
            device().setPowerNotify(powerNotify);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public int getPowerState() throws JposException {
        final String me = "getPowerState()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getPowerState());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        final String me = "getCapStatisticsReporting()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getCapStatisticsReporting());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        final String me = "getCapUpdateStatistics()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getCapUpdateStatistics());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void resetStatistics(final String statisticsBuffer) throws JposException {
        // The statistics buffer string is logged in full in the call record.
        final String me = "resetStatistics(" + statisticsBuffer + ")";
        logger.debugCall(me);
        try {
            device().resetStatistics(statisticsBuffer);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
        // The array contents are logged as passed in, before the delegate fills them; the filled
        // result is not logged on return.
        final String me = "retrieveStatistics(" + Arrays.toString(statisticsBuffer) + ")";
        logger.debugCall(me);
        try {
            device().retrieveStatistics(statisticsBuffer);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void updateStatistics(final String statisticsBuffer) throws JposException {
        final String me = "updateStatistics(" + statisticsBuffer + ")";
        logger.debugCall(me);
        try {
            device().updateStatistics(statisticsBuffer);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        final String me = "getCapCompareFirmwareVersion()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getCapCompareFirmwareVersion());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        final String me = "getCapUpdateFirmware()";
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, device().getCapUpdateFirmware());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        // The result array is left out of the label, and what the delegate writes into it is not
        // logged.
        final String me = "compareFirmwareVersion(" + firmwareFileName + ")";
        logger.debugCall(me);
        try {
            device().compareFirmwareVersion(firmwareFileName, result);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override
    public void updateFirmware(final String firmwareFileName) throws JposException {
        final String me = "updateFirmware(" + firmwareFileName + ")";
        logger.debugCall(me);
        try {
            device().updateFirmware(firmwareFileName);
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }
}
