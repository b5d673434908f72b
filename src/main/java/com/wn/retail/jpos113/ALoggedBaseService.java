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

    private final T device;
    private final WNLogger logger;

    protected ALoggedBaseService(final T device, final WNLogger logger) {
        this.device = device;
        this.logger = logger;
    }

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
        logger.debug(me + " failed with JposException(" + je.getErrorCode() + ", " + je.getErrorCodeExtended() + "): " + je.getMessage(), je);
        return je;
    }

    /**
     * Logs the failed call and returns a JposException JPOS_E_FAILURE with <code>t</code> as origin.
     */
    protected final JposException handleException(final String me, final Throwable t) {
        logger.error(me + " failed with unexpected " + t, t);
        return new JposException(JposConst.JPOS_E_FAILURE, me + " failed due to " + t, t instanceof Exception ? (Exception) t : new Exception(t.getMessage(), t));
    }


    private interface Call<R> {
        R call() throws JposException;
    }

    private interface VoidCall {
        void call() throws JposException;
    }

    private <R> R traced(final String me, final Call<R> call) throws JposException {
        logger.traceCall(me);
        try {
            return logger.traceReturnValue(me, call.call());
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }

    private void debugged(final String me, final VoidCall call) throws JposException {
        logger.debugCall(me);
        try {
            call.call();
            logger.debugReturn(me);
        } catch (JposException je) {
            throw handleException(me, je);
        } catch (Throwable t) {
            throw handleException(me, t);
        }
    }


    @Override
    public void open(final String logicalName, final EventCallbacks callbacks) throws JposException {
        debugged("open(" + logicalName + ")", () -> device.open(logicalName, callbacks));
    }

    @Override
    public void close() throws JposException {
        debugged("close()", () -> device.close());
    }

    @Override
    public void claim(final int timeout) throws JposException {
        debugged("claim(" + timeout + ")", () -> device.claim(timeout));
    }

    @Override
    public void release() throws JposException {
        debugged("release()", () -> device.release());
    }

    @Override
    public void checkHealth(final int level) throws JposException {
        debugged("checkHealth(" + level + ")", () -> device.checkHealth(level));
    }

    @Override
    public void directIO(final int command, final int[] data, final Object object) throws JposException {
        debugged("directIO(" + command + ", " + Arrays.toString(data) + ", " + object + ")", () -> device.directIO(command, data, object));
    }

    @Override
    public void deleteInstance() throws JposException {
        debugged("deleteInstance()", () -> device.deleteInstance());
    }

    @Override
    public String getCheckHealthText() throws JposException {
        return traced("getCheckHealthText()", () -> device.getCheckHealthText());
    }

    @Override
    public boolean getClaimed() throws JposException {
        return traced("getClaimed()", () -> device.getClaimed());
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        return traced("getDeviceEnabled()", () -> device.getDeviceEnabled());
    }

    @Override
    public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
        debugged("setDeviceEnabled(" + deviceEnabled + ")", () -> device.setDeviceEnabled(deviceEnabled));
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        return traced("getDeviceServiceDescription()", () -> device.getDeviceServiceDescription());
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        return traced("getDeviceServiceVersion()", () -> device.getDeviceServiceVersion());
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        return traced("getFreezeEvents()", () -> device.getFreezeEvents());
    }

    @Override
    public void setFreezeEvents(final boolean freezeEvents) throws JposException {
        debugged("setFreezeEvents(" + freezeEvents + ")", () -> device.setFreezeEvents(freezeEvents));
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        return traced("getPhysicalDeviceDescription()", () -> device.getPhysicalDeviceDescription());
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return traced("getPhysicalDeviceName()", () -> device.getPhysicalDeviceName());
    }

    @Override
    public int getState() throws JposException {
        return traced("getState()", () -> device.getState());
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        return traced("getCapPowerReporting()", () -> device.getCapPowerReporting());
    }

    @Override
    public int getPowerNotify() throws JposException {
        return traced("getPowerNotify()", () -> device.getPowerNotify());
    }

    @Override
    public void setPowerNotify(final int powerNotify) throws JposException {
        debugged("setPowerNotify(" + powerNotify + ")", () -> device.setPowerNotify(powerNotify));
    }

    @Override
    public int getPowerState() throws JposException {
        return traced("getPowerState()", () -> device.getPowerState());
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return traced("getCapStatisticsReporting()", () -> device.getCapStatisticsReporting());
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return traced("getCapUpdateStatistics()", () -> device.getCapUpdateStatistics());
    }

    @Override
    public void resetStatistics(final String statisticsBuffer) throws JposException {
        debugged("resetStatistics(" + statisticsBuffer + ")", () -> device.resetStatistics(statisticsBuffer));
    }

    @Override
    public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
        debugged("retrieveStatistics(" + Arrays.toString(statisticsBuffer) + ")", () -> device.retrieveStatistics(statisticsBuffer));
    }

    @Override
    public void updateStatistics(final String statisticsBuffer) throws JposException {
        debugged("updateStatistics(" + statisticsBuffer + ")", () -> device.updateStatistics(statisticsBuffer));
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return traced("getCapCompareFirmwareVersion()", () -> device.getCapCompareFirmwareVersion());
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return traced("getCapUpdateFirmware()", () -> device.getCapUpdateFirmware());
    }

    @Override
    public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        debugged("compareFirmwareVersion(" + firmwareFileName + ")", () -> device.compareFirmwareVersion(firmwareFileName, result));
    }

    @Override
    public void updateFirmware(final String firmwareFileName) throws JposException {
        debugged("updateFirmware(" + firmwareFileName + ")", () -> device.updateFirmware(firmwareFileName));
    }
}
