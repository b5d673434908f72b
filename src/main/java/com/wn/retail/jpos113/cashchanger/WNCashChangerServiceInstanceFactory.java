/*
 * Builds the JavaPOS service object for a cash changer when the JavaPOS loader asks for one under
 * a logical name. createInstance makes a per-device logger, points OSServiceConfiguration at the
 * loader manager's entry registry, has WNCommonDevice.Util build a device adapter from the
 * JposEntry, and wraps that adapter in a WNCashChanger. If debug logging is on at that moment, the
 * service is wrapped again in LoggedWNCashChanger. That decorator forwards each
 * CashChangerService113 call to the wrapped service and logs the call, its arguments and its
 * result or failure. Any throwable raised while the adapter or service is built is logged and
 * rethrown as a JposException with JPOS_E_NOSERVICE.
 */
package com.wn.retail.jpos113.cashchanger;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos.JposConstString;
import com.wn.retail.jpos113.ALoggedBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.CashChangerService113;

/**
 * Creates CashChanger device service instances.
 *
 */
public final class WNCashChangerServiceInstanceFactory implements JposServiceInstanceFactory {

    /**
     * Returns either the bare WNCashChanger or its logging decorator, chosen once here. Either way
     * it is typed as Object inside the method and cast to JposServiceInstance only on the way out,
     * after the success message has been logged.
     */
    @Override
    public final JposServiceInstance createInstance(final String logicalName, final JposEntry entry) throws JposException {
        // The logger is named per logical device, so for a logical name of CC1 the category is
        // CashChanger.CC1. The same instance is shared by the service and, when present, by the
        // decorator.
        final WNLogger generalLogger = WNLibLoggerFactory.getLogger("CashChanger." + logicalName, WNCashChanger.class.getName());
        generalLogger.debug("trying to create Device Service instance of %s for logical open name '%s'", WNCashChanger.class.getName(), logicalName);
        // These two steps run outside the try block below. A failure while fetching the manager or
        // setting the registry therefore propagates as thrown and is not turned into a
        // JPOS_E_NOSERVICE JposException.
        final JposServiceManager jposServiceManager = JposServiceLoader.getManager();
        OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());

        final Object service;
        try {
            // The adapter is created reflectively from the JposEntry and requested as an
            // IWNCashChangerDeviceAdapter, with an empty argument array. The cast fails with a
            // ClassCastException if the instantiated object does not implement that interface, and
            // the catch below then reports it as a creation failure.
            final WNCashChanger.IWNCashChangerDeviceAdapter adapter = (WNCashChanger.IWNCashChangerDeviceAdapter) WNCommonDevice.Util.instantiateDeviceAdapter(WNCashChanger.IWNCashChangerDeviceAdapter.class, entry, new Object[0]);
            final WNCashChanger cashChanger = new WNCashChanger(adapter, generalLogger);
            // The debug level is checked only once, at creation. Raising the level later does not
            // add the decorator to an existing instance, and lowering it does not remove one.
            if (generalLogger.isDebugEnabled()) {
                service = new LoggedWNCashChanger(cashChanger, generalLogger);
            } else {
                service = cashChanger;
            }
        } catch (final Throwable t) {
            // Throwable is caught, not just Exception. Errors raised during class loading or
            // adapter construction are therefore also logged and converted instead of escaping the
            // loader unreported.
            generalLogger.error("exception caught during Device Servcie instance creation: " + t.getMessage(), t);
            final String msg = "create service instance with logicalName '" + logicalName + "' failed due to " + t.getMessage();
            // JposException takes an Exception as its cause. A plain Exception is passed as it is,
            // while an Error or other non-Exception throwable is first wrapped in a new Exception
            // that carries the same message and keeps the original as its cause.
            final JposException je = new JposException(JposConst.JPOS_E_NOSERVICE, msg, t instanceof Exception ? (Exception) t : new Exception(t.getMessage(), t));
            generalLogger.error("follow up JposException: ", je);
            // The converted exception is logged before being thrown, so the log shows both the
            // original failure and the JposException the caller receives.
            throw je;
        }
        generalLogger.debug("instance of %s for logical open name '%s' successfully created", WNCashChanger.class.getName(), logicalName);
        // The cast relies on the chosen object being a JposServiceInstance. It runs outside the
        // try block, so a failing cast here would not be wrapped into JPOS_E_NOSERVICE.
        return (JposServiceInstance) service;
    }

    /**
     * decorator for a CashChangerService that adds detailed logging to all method calls
     */
    static final private class LoggedWNCashChanger extends ALoggedBaseService<WNCashChanger> implements CashChangerService113 {

        /**
         * This is the same logger instance that is handed to the base class. Methods below log
         * either through this field or through the inherited logger() accessor.
         */
        private final WNLogger logger;

        /**
         * The constructor is private, so within this file only createInstance builds the
         * decorator, and only when debug logging was enabled at creation time.
         */
        private LoggedWNCashChanger(final WNCashChanger cashChanger, final WNLogger logger) {
            super(cashChanger, logger);
            this.logger = logger;
        }

        /**
         * Operations log their entry and normal return at debug level. The argument string is
         * embedded verbatim in the call description, so a null argument appears as the text null.
         * The return is logged only if the device call completes; on failure, the same description
         * is passed to handleException instead.
         */
        @Override
        public void adjustCashCounts(String cashCountsAdjustments) throws JposException {
            final String me = "adjustCashCounts(" + cashCountsAdjustments + ")";
            logger.debugCall(me);
            try {
                device().adjustCashCounts(cashCountsAdjustments);
                logger.debugReturn(me);
            } catch (JposException je) {
                // JposException is caught first so it reaches the handleException overload for
                // that type. Java requires this clause to come before the broader Throwable
                // clause, which would otherwise make it unreachable.
                throw handleException(me, je);
            } catch (Throwable t) {
                // Everything else thrown by the device, including unchecked exceptions and errors,
                // goes to the Throwable overload. Whatever handleException returns is thrown, so a
                // failing call never returns a value.
                throw handleException(me, t);
            }
        }

        /**
         * Getters log at trace level. The device result is passed into traceReturnValue, and the
         * value that method returns is what the caller receives, so one device read serves for
         * both the log and the result.
         */
        @Override
        public boolean getCapJamSensor() throws JposException {
            final String me = "getCapJamSensor()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapJamSensor());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapRealTimeData() throws JposException {
            final String me = "getCapRealTimeData()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapRealTimeData());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The service index is logged as a plain number, with no translation to a constant name.
         */
        @Override
        public int getCurrentService() throws JposException {
            final String me = "getCurrentService()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCurrentService());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getRealTimeDataEnabled() throws JposException {
            final String me = "getRealTimeDataEnabled()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getRealTimeDataEnabled());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public int getServiceCount() throws JposException {
            final String me = "getServiceCount()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getServiceCount());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public int getServiceIndex() throws JposException {
            final String me = "getServiceIndex()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getServiceIndex());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * This setter logs through the inherited logger() instead of the field, and includes the
         * requested value in the call description so the log shows what was asked for even if the
         * device rejects it.
         */
        @Override
        public void setCurrentService(int currentService) throws JposException {
            final String me = "setCurrentService(" + currentService + ")";
            logger().debugCall(me);
            try {
                device().setCurrentService(currentService);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The boolean flag is rendered as true or false in the description before it is forwarded.
         */
        @Override
        public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException {
            final String me = "setRealTimeDataEnabled(" + realTimeDataEnabled + ")";
            logger().debugCall(me);
            try {
                device().setRealTimeDataEnabled(realTimeDataEnabled);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * This operation takes no arguments, so the description is a fixed string. Only the
         * debug-level call and return entries distinguish a successful start from one that failed
         * in handleException.
         */
        @Override
        public void beginDeposit() throws JposException {
            final String me = "beginDeposit()";
            logger.debugCall(me);
            try {
                device().beginDeposit();
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public void clearInput() throws JposException {
            final String me = "clearInput()";
            logger.debugCall(me);
            try {
                device().clearInput();
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The success code is translated into a constant name by JposConstString before the call.
         * The translated name appears in both the call and the return entries, while the device
         * still receives the raw int.
         */
        @Override
        public void endDeposit(int success) throws JposException {
            final String me = "endDeposit(success=" + JposConstString.CashChanger.endDeposit(success) + ")";
            logger.debugCall(me);
            try {
                device().endDeposit(success);
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * A failure here is reported with the fixed description fixDeposit() through one of the
         * two handleException overloads, depending on whether the device threw a JposException.
         */
        @Override
        public void fixDeposit() throws JposException {
            final String me = "fixDeposit()";
            logger.debugCall(me);
            try {
                device().fixDeposit();
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapDeposit() throws JposException {
            final String me = "getCapDeposit()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapDeposit());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapDepositDataEvent() throws JposException {
            final String me = "getCapDepositDataEvent()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapDepositDataEvent());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapPauseDeposit() throws JposException {
            final String me = "getCapPauseDeposit()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapPauseDeposit());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapRepayDeposit() throws JposException {
            final String me = "getCapRepayDeposit()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapRepayDeposit());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The count is logged at trace level like the capability getters, so it is visible only
         * when trace output is enabled.
         */
        @Override
        public int getDataCount() throws JposException {
            final String me = "getDataCount()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getDataCount());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getDataEventEnabled() throws JposException {
            final String me = "getDataEventEnabled()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getDataEventEnabled());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * Unlike the neighbouring getters, the deposit amount is logged at debug level via
         * logger().debugReturnValue, the same level used for operations. The description string
         * here has no parentheses.
         */
        @Override
        public int getDepositAmount() throws JposException {
            final String me = "getDepositAmount";
            logger().debugCall(me);
            try {
                return logger().debugReturnValue(me, device().getDepositAmount());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getDepositCashList() throws JposException {
            final String me = "getDepositCashList()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getDepositCashList());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getDepositCodeList() throws JposException {
            final String me = "getDepositCodeList()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getDepositCodeList());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getDepositCounts() throws JposException {
            final String me = "getDepositCounts()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getDepositCounts());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The status is read into a local so it can be logged and returned separately. The log
         * text shows the name produced by JposConstString.CashChanger.depositStatus, while the
         * caller receives the unchanged int.
         */
        @Override
        public int getDepositStatus() throws JposException {
            final String me = "getDepositStatus()";
            logger.traceCall(me);
            try {
                int ret = device().getDepositStatus();
                logger.traceReturn(me + " returns " + JposConstString.CashChanger.depositStatus(ret));
                return ret;
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The control value is translated into a pause or restart name for the description only;
         * device().pauseDeposit receives the original int.
         */
        @Override
        public void pauseDeposit(int control) throws JposException {
            final String me = "pauseDeposit(pause=" + JposConstString.CashChanger.pauseDeposit(control) + ")";
            logger.debugCall(me);
            try {
                device().pauseDeposit(control);
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * Data event enabling is forwarded as given. Logging goes through logger() at debug level,
         * matching the other setters.
         */
        @Override
        public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
            final String me = "setDataEventEnabled(" + dataEventEnabled + ")";
            logger().debugCall(me);
            try {
                device().setDataEventEnabled(dataEventEnabled);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The cash counts string is copied into the description as it is, so the log shows exactly
         * what the device was asked to dispense.
         */
        @Override
        public void dispenseCash(String cashCounts) throws JposException {
            final String me = "dispenseCash(" + cashCounts + ")";
            logger.debugCall(me);
            try {
                device().dispenseCash(cashCounts);
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The amount is logged as a raw int with no currency formatting. For example,
         * dispenseChange(250) logs dispenseChange(amount=250).
         */
        @Override
        public void dispenseChange(int amount) throws JposException {
            final String me = "dispenseChange(amount=" + amount + ")";
            logger.debugCall(me);
            try {
                device().dispenseChange(amount);
                logger.debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * Async mode is read at trace level. The related result-code getters below translate their
         * values for the log, but this boolean is logged as it is.
         */
        @Override
        public boolean getAsyncMode() throws JposException {
            final String me = "getAsyncMode()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getAsyncMode());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The result code is translated by JposConstString.CashChanger.asyncResultCode for the
         * trace entry only. The integer returned is exactly what the device reported.
         */
        @Override
        public int getAsyncResultCode() throws JposException {
            final String me = "getAsyncResultCode()";
            logger.traceCall(me);
            try {
                int ret = device().getAsyncResultCode();
                logger.traceReturn(me + " returns " + JposConstString.CashChanger.asyncResultCode(ret));
                return ret;
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The extended code has its own translator, asyncResultCodeExtended, and as with the other
         * codes only the log text is affected.
         */
        @Override
        public int getAsyncResultCodeExtended() throws JposException {
            final String me = "getAsyncResultCodeExtended()";
            logger.traceCall(me);
            try {
                int ret = device().getAsyncResultCodeExtended();
                logger.traceReturn(me + " returns " + JposConstString.CashChanger.asyncResultCodeExtended(ret));
                return ret;
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapDiscrepancy() throws JposException {
            final String me = "getCapDiscrepancy()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapDiscrepancy());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapEmptySensor() throws JposException {
            final String me = "getCapEmptySensor()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapEmptySensor());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapFullSensor() throws JposException {
            final String me = "getCapFullSensor()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapFullSensor());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapNearEmptySensor() throws JposException {
            final String me = "getCapNearEmptySensor()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapNearEmptySensor());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public boolean getCapNearFullSensor() throws JposException {
            final String me = "getCapNearFullSensor()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCapNearFullSensor());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * Currency lists and codes are strings passed through traceReturnValue unchanged.
         */
        @Override
        public String getCurrencyCashList() throws JposException {
            final String me = "getCurrencyCashList()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCurrencyCashList());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getCurrencyCode() throws JposException {
            final String me = "getCurrencyCode()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCurrencyCode());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getCurrencyCodeList() throws JposException {
            final String me = "getCurrencyCodeList()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getCurrencyCodeList());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The current exit, like the deposit amount and device exits, is logged at debug level
         * through logger(), not at trace level.
         */
        @Override
        public int getCurrentExit() throws JposException {
            final String me = "getCurrentExit";
            logger().debugCall(me);
            try {
                return logger().debugReturnValue(me, device().getCurrentExit());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The number of exits is returned through debugReturnValue, so the logged value and the
         * returned value are the same read.
         */
        @Override
        public int getDeviceExits() throws JposException {
            final String me = "getDeviceExits";
            logger().debugCall(me);
            try {
                return logger().debugReturnValue(me, device().getDeviceExits());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The device status is translated by JposConstString.CashChanger.deviceStatus for the
         * trace entry, and the raw int is returned.
         */
        @Override
        public int getDeviceStatus() throws JposException {
            final String me = "getDeviceStatus()";
            logger.traceCall(me);
            try {
                int ret = device().getDeviceStatus();
                logger.traceReturn(me + " returns " + JposConstString.CashChanger.deviceStatus(ret));
                return ret;
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        @Override
        public String getExitCashList() throws JposException {
            final String me = "getExitCashList()";
            logger.traceCall(me);
            try {
                return logger.traceReturnValue(me, device().getExitCashList());
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The result is the same as the other translated getters; only the log text is built with
         * a StringBuilder, with the name produced by fullStatus.
         */
        @Override
        public int getFullStatus() throws JposException {
            final String me = "getFullStatus()";
            logger.traceCall(me);
            try {
                int ret = device().getFullStatus();
                logger.traceReturn(new StringBuilder(me).append(" returns ").append(JposConstString.CashChanger.fullStatus(ret)).toString());
                return ret;
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * Both arrays are output parameters that the device fills, so the call description records
         * only whether each is null and its length, never its contents. The result is read back
         * from element 0 of each array after the call.
         */
        @Override
        public void readCashCounts(String[] cashCounts, boolean[] discrepancy) throws JposException {
            final StringBuilder meIn = new StringBuilder("readCashCounts(cashCounts=");
            // A null array is described as null rather than dereferenced, so the call description
            // can always be built.
            if (cashCounts == null) {
                meIn.append("null, discrepancy=");
            } else {
                meIn.append("String[").append(cashCounts.length).append("], discrepancy=");
            }
            if (discrepancy == null) {
                meIn.append("null)");
            } else {
                meIn.append("boolean[").append(discrepancy.length).append(")");
            }
            // The call is logged at trace level, but the return below is logged at debug level
            // through logger().
            logger.traceCall(meIn);
            try {
                // The device call runs before anything reads the arrays. If either array is null
                // or has no elements, indexing element 0 on the next line throws after the device
                // call has already completed, and that throwable goes through the Throwable
                // branch.
                device().readCashCounts(cashCounts, discrepancy);
                // Only the first element of each array is logged. For example, a device that
                // stores a counts string and sets discrepancy[0] to false produces a return entry
                // ending with discrepancy=false.
                final StringBuilder out = new StringBuilder("readCashCounts() returns cashCounts=\"").append(cashCounts[0])
                    .append("\", discrepancy=").append(discrepancy[0]);
                logger().debugReturn(out);
            } catch (JposException je) {
                // The builder is converted to a String because handleException is called with the
                // String description, as in the other methods.
                throw handleException(meIn.toString(), je);
            } catch (Throwable t) {
                throw handleException(meIn.toString(), t);
            }
        }

        /**
         * Async mode is changed through logger()-based debug logging, and the new value is
         * recorded before the call.
         */
        @Override
        public void setAsyncMode(boolean asyncMode) throws JposException {
            final String me = "setAsyncMode(" + asyncMode + ")";
            logger().debugCall(me);
            try {
                device().setAsyncMode(asyncMode);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The currency code is embedded verbatim, so a null code appears as setCurrencyCode(null)
         * in the log.
         */
        @Override
        public void setCurrencyCode(String currencyCode) throws JposException {
            final String me = "setCurrencyCode(" + currencyCode + ")";
            logger().debugCall(me);
            try {
                device().setCurrencyCode(currencyCode);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

        /**
         * The requested exit index is logged before forwarding, so a rejected index still appears
         * in the call entry, followed by the handleException report.
         */
        @Override
        public void setCurrentExit(int currentExit) throws JposException {
            final String me = "setCurrentExit(" + currentExit + ")";
            logger().debugCall(me);
            try {
                device().setCurrentExit(currentExit);
                logger().debugReturn(me);
            } catch (JposException je) {
                throw handleException(me, je);
            } catch (Throwable t) {
                throw handleException(me, t);
            }
        }

    }

}
