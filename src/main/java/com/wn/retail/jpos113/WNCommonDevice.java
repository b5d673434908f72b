/*
 * Implements the JavaPOS base service state machine shared by the device services. It tracks open,
 * claimed and enabled, checks them in that order before each call, and forwards the device work to
 * the adapters returned by getCommon, getInputDevice, getOutputDevice, getFirmware and
 * getStatistics. Subclass code reports device activity through the add...ToQueue methods, which
 * put events on a queue under eventLock. A daemon thread started by open takes them off and fires
 * them through the EventCallbacks, honouring FreezeEvents, DataEventEnabled and the status update
 * groups. close stops that thread by clearing eventThread and waking it.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Base of the device services: keeps the JavaPOS state (open, claimed, enabled), routes the base
 * service methods to the abstractions of the concrete service ({@link ICommon}, {@link IInputDevice},
 * {@link IOutputDevice}, {@link IFirmware}, {@link IStatistics}) and delivers the queued events
 * from its own event thread.
 */
public abstract class WNCommonDevice implements IBaseService {

    /** directIO command that answers the list of supported directIO commands */
    public static final int DIO_QUERY_SUPPORTED_COMMANDS = 999;

    /**
     * Logs dropped events, failed deliveries and an unparsable Implementation-Version; subclasses
     * reach it through getLogger.
     */
    private final WNLogger logger;

    /**
     * status update event groups: a queued status of a group is replaced by a newer one of the same
     * group, and a status equal to the last one delivered of its group since enabling is not delivered
     */
    private final List<List<Integer>> sueGroups;

    /** per SUE group the last delivered status, null if none since enabling; guarded by eventLock */
    private final Integer[] lastDeliveredGroupStatus;

    /**
     * Set in open under eventLock and read under it when events are created and delivered;
     * supplies their event source.
     */
    private EventCallbacks callbacks = null;
    /**
     * Volatile because the add...ToQueue methods and getState read these flags without holding a
     * lock; they are written only in open, close, claim, release and setDeviceEnabled.
     */
    private volatile boolean isOpen = false;
    private volatile boolean isClaimed = false;
    private volatile boolean isEnabled = false;
    /**
     * Empty until a checkHealth call succeeds; open resets it, and a failed or invalid checkHealth
     * leaves the previous text.
     */
    private String checkHealthText = "";
    /**
     * Changed only through setPowerNotify while disabled; decides whether power status updates are
     * queued and what setDeviceEnabledTrue is told.
     */
    private int powerNotify = JposConst.JPOS_PN_DISABLED;
    /**
     * Updated when a power status is queued, not when it is delivered, and reset to unknown by
     * open and by disabling.
     */
    private int powerState = JposConst.JPOS_PS_UNKNOWN;

    /* event queue, guarded by eventLock */
    private final Object eventLock = new Object();
    /**
     * Events in arrival order; DataEvents may stay here while later events are delivered past
     * them.
     */
    private final LinkedList<QueuedEvent> eventQueue = new LinkedList<>();
    private boolean freezeEvents = false;
    private boolean dataEventEnabled = false;
    /**
     * Count of DataEvents still queued. addDataEventToQueue raises it, the event thread lowers it
     * when it takes one for delivery, and open, close and clearInput set it to zero.
     */
    private int dataCount = 0;
    /**
     * Identity of the running delivery thread; the thread keeps working only while this still
     * refers to it, so clearing or replacing it ends the old thread.
     */
    private Thread eventThread = null;


    protected WNCommonDevice(final List<List<Integer>> sueGroups, final WNLogger logger) {
        // A null group list becomes empty, so no status is coalesced or suppressed; the array has
        // one slot per group, indexed like the list.
        this.sueGroups = sueGroups == null ? new ArrayList<List<Integer>>() : sueGroups;
        this.lastDeliveredGroupStatus = new Integer[this.sueGroups.size()];
        this.logger = logger;
    }


    /**
     * The adapter getters are called on every use, not cached here, and their results are
     * dereferenced directly, so a subclass must return a non-null adapter whenever a method using
     * it can be reached.
     */
    protected abstract ICommon getCommon();

    protected abstract IOutputDevice getOutputDevice();

    protected abstract IInputDevice getInputDevice();

    protected abstract IFirmware getFirmware();

    protected abstract IStatistics getStatistics();

    /** the class whose package version is reported as DeviceServiceVersion */
    protected abstract Class<?> getClassForDeviceServiceVersionDetermination();


    protected final WNLogger getLogger() {
        return logger;
    }


    /**
     * Callers run checkIsOpen, checkIsClaimed and checkIsEnabled in this order, so a closed device
     * reports JPOS_E_CLOSED even if it is also unclaimed.
     */
    protected final void checkIsOpen() throws JposException {
        if (!isOpen) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "device is not opened");
        }
    }


    protected final void checkIsClaimed() throws JposException {
        if (!isClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device is not claimed");
        }
    }


    protected final void checkIsEnabled() throws JposException {
        if (!isEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "device is not enabled");
        }
    }


    /*
     * BaseService
     */

    @Override
    public void open(final String logicalName, final EventCallbacks callbacks) throws JposException {
        // The configuration is looked up before anything changes; a missing JposEntry becomes
        // JPOS_E_NOSERVICE.
        final OSServiceConfiguration configuration;
        try {
            configuration = new OSServiceConfiguration(logicalName);
        } catch (IllegalArgumentException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, e.getMessage(), e);
        }
        // The adapter opens first; if it throws, isOpen stays false and no event thread is
        // started.
        getCommon().open(logicalName, configuration);

        // The event state is reset under eventLock, so any code holding the lock sees either the
        // old state or the fully reset one.
        synchronized (eventLock) {
            this.callbacks = callbacks;
            eventQueue.clear();
            freezeEvents = false;
            dataEventEnabled = false;
            dataCount = 0;
        }
        checkHealthText = "";
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        // Set before the thread starts, so events queued from now on are accepted instead of
        // dropped.
        isOpen = true;

        eventThread = new Thread(new EventDelivery(), "EventThread-" + logicalName);
        // Daemon, so a service left open does not keep the JVM alive.
        eventThread.setDaemon(true);
        eventThread.start();
    }


    @Override
    public void close() throws JposException {
        // Disabling and releasing go through the public methods, so the adapter sees
        // setDeviceEnabledFalse and release before close.
        checkIsOpen();
        if (isEnabled) {
            setDeviceEnabled(false);
        }
        if (isClaimed) {
            release();
        }
        getCommon().close();
        // Cleared before the queue is emptied, so events added concurrently from here on are
        // dropped by the isOpen checks instead of refilling the queue.
        isOpen = false;

        // Clearing eventThread is what stops the loop; the synchronized block below publishes the
        // write, and its notifyAll wakes the thread if it is waiting.
        final Thread t = eventThread;
        eventThread = null;
        synchronized (eventLock) {
            eventQueue.clear();
            dataCount = 0;
            eventLock.notifyAll();
        }
        // Skipped when close runs on the event thread itself, for instance from a listener,
        // because joining itself would only wait out the timeout; otherwise it waits at most one
        // second for a delivery in progress.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }


    @Override
    public void claim(final int timeout) throws JposException {
        checkIsOpen();
        // A repeated claim succeeds without calling the adapter again.
        if (isClaimed) {
            return;
        }
        getCommon().claim(timeout);
        isClaimed = true;
    }


    @Override
    public void release() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // Releasing an enabled device disables it first, so the adapter always sees disable before
        // release.
        if (isEnabled) {
            setDeviceEnabled(false);
        }
        getCommon().release();
        isClaimed = false;
    }


    @Override
    public boolean getDeviceEnabled() throws JposException {
        checkIsOpen();
        return isEnabled;
    }


    @Override
    public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // Setting the current value again returns without calling the adapter.
        if (deviceEnabled == isEnabled) {
            return;
        }
        if (deviceEnabled) {
            // every enable delivers the current status of each group again
            synchronized (eventLock) {
                // Forgetting the last delivered status of each group means the first status of
                // each group after enabling is delivered even if it equals one from before.
                Arrays.fill(lastDeliveredGroupStatus, null);
            }
            // Marked enabled before the adapter call; a JposException from the adapter restores
            // false and is rethrown.
            isEnabled = true;
            try {
                getCommon().setDeviceEnabledTrue(powerNotify == JposConst.JPOS_PN_ENABLED);
            } catch (JposException je) {
                isEnabled = false;
                throw je;
            }
        } else {
            isEnabled = false;
            // PowerState stays unknown while disabled until a power status update is queued.
            powerState = JposConst.JPOS_PS_UNKNOWN;
            getCommon().setDeviceEnabledFalse();
        }
    }


    @Override
    public boolean getClaimed() throws JposException {
        checkIsOpen();
        return isClaimed;
    }


    @Override
    public int getState() throws JposException {
        // A closed device reports JPOS_S_CLOSED instead of throwing.
        if (!isOpen) {
            return JposConst.JPOS_S_CLOSED;
        }
        // Busy if either the input or the output adapter reports an operation in progress;
        // NonFunctionalOutputDevice is never busy, so with it only the input side counts.
        if (getInputDevice().isBusy() || getOutputDevice().isBusy()) {
            return JposConst.JPOS_S_BUSY;
        }
        return JposConst.JPOS_S_IDLE;
    }


    @Override
    public String getCheckHealthText() throws JposException {
        checkIsOpen();
        return checkHealthText;
    }


    @Override
    public void checkHealth(final int level) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        // The text is replaced only when the adapter returns normally; an adapter exception or an
        // unknown level keeps the previous text.
        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
                checkHealthText = getCommon().checkHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                checkHealthText = getCommon().checkHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                checkHealthText = getCommon().checkHealthInteractive();
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid checkHealth level " + level);
        }
    }


    /**
     * Command 999 answers the supported commands as List of {@link DirectIOCommandDescriptor} in
     * element 0 of the Object[] argument; every other command goes to the service.
     */
    @Override
    public void directIO(final int command, final int[] data, final Object object) throws JposException {
        checkIsOpen();
        // Command 999 is answered here; data is ignored and the adapter's directIO is not called.
        if (command == DIO_QUERY_SUPPORTED_COMMANDS) {
            final List<DirectIOCommandDescriptor> list = getCommon().directIO999();
            // object must be an Object[] with at least one element. A null, another type or an
            // empty array fails with JPOS_E_FAILURE, after directIO999 has already been called.
            try {
                ((Object[]) object)[0] = list;
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "return directIO result failed due to invalid Object parameter (requiring Object[1])");
            }
            return;
        }
        getCommon().directIO(command, data, object);
    }


    @Override
    public String getDeviceServiceDescription() throws JposException {
        checkIsOpen();
        // Built from the runtime class name and the version: a subclass Foo reporting 1013000
        // gives Foo JavaPOS 1.13.0 device service.
        return getClass().getSimpleName() + " JavaPOS " + versionString(getDeviceServiceVersion()) + " device service";
    }


    /**
     * The Implementation-Version "major.minor.build" of the package of
     * {@link #getClassForDeviceServiceVersionDetermination()} as major*1000000+minor*1000+build;
     * 1013000 (version 1.13.0) if there is none.
     */
    @Override
    public int getDeviceServiceVersion() throws JposException {
        checkIsOpen();
        final Package p = getClassForDeviceServiceVersionDetermination().getPackage();
        final String version = p == null ? null : p.getImplementationVersion();
        if (version != null) {
            // Each of the first three dot-separated parts loses everything from its first
            // non-digit and fills three decimal digits; missing parts count as 0 and further parts
            // are ignored. For 1.14.2 the loop gives 1, 1014, then 1014002. For 2.1 it gives 2,
            // 2001, 2001000. For 1.13.0-SNAPSHOT the third part reduces to 0, giving 1013000.
            final String[] parts = version.split("[.]");
            try {
                int v = 0;
                for (int i = 0; i < 3; i++) {
                    v = v * 1000 + (i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0);
                }
                return v;
            } catch (NumberFormatException e) {
                logger.warn("invalid Implementation-Version '" + version + "', reporting 1.13.0");
            }
        }
        return 1013000;
    }


    private static String versionString(final int version) {
        // Reverses the encoding: 1014002 gives 1.14.2.
        return (version / 1000000) + "." + (version / 1000 % 1000) + "." + (version % 1000);
    }


    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceDescription();
    }


    @Override
    public String getPhysicalDeviceName() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceName();
    }


    /*
     * power reporting
     */

    @Override
    public int getCapPowerReporting() throws JposException {
        checkIsOpen();
        return getCommon().getCapPowerReporting();
    }


    @Override
    public int getPowerNotify() throws JposException {
        checkIsOpen();
        return powerNotify;
    }


    @Override
    public void setPowerNotify(final int powerNotify) throws JposException {
        checkIsOpen();
        // PowerNotify can change only while the device is disabled; claiming is not required.
        if (isEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify cannot be changed while the device is enabled");
        }
        if (powerNotify != JposConst.JPOS_PN_DISABLED && powerNotify != JposConst.JPOS_PN_ENABLED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid PowerNotify value " + powerNotify);
        }
        // Asks the adapter directly; enabling power notification needs a capability other than
        // JPOS_PR_NONE.
        if (powerNotify == JposConst.JPOS_PN_ENABLED && getCommon().getCapPowerReporting() == JposConst.JPOS_PR_NONE) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "power reporting is not supported (CapPowerReporting==PR_NONE)");
        }
        this.powerNotify = powerNotify;
    }


    @Override
    public int getPowerState() throws JposException {
        checkIsOpen();
        return powerState;
    }


    /*
     * statistics
     */

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        checkIsOpen();
        return getStatistics().getCapStatisticsReporting();
    }


    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        checkIsOpen();
        return getStatistics().getCapUpdateStatistics();
    }


    @Override
    public void resetStatistics(final String statisticsBuffer) throws JposException {
        // The statistics and firmware methods need the device open, claimed and enabled; their
        // capability getters need it only open.
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        getStatistics().resetStatistics(statisticsBuffer);
    }


    @Override
    public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        getStatistics().retrieveStatistics(statisticsBuffer);
    }


    @Override
    public void updateStatistics(final String statisticsBuffer) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        getStatistics().updateStatistics(statisticsBuffer);
    }


    /*
     * firmware
     */

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIsOpen();
        return getFirmware().getCapCompareFirmwareVersion();
    }


    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        checkIsOpen();
        return getFirmware().getCapUpdateFirmware();
    }


    @Override
    public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        getFirmware().compareFirmwareVersion(firmwareFileName, result);
    }


    @Override
    public void updateFirmware(final String firmwareFileName) throws JposException {
        checkIsOpen();
        checkIsClaimed();
        checkIsEnabled();
        getFirmware().updateFirmware(firmwareFileName);
    }


    /*
     * events and input
     */

    @Override
    public boolean getFreezeEvents() throws JposException {
        checkIsOpen();
        synchronized (eventLock) {
            return freezeEvents;
        }
    }


    @Override
    public void setFreezeEvents(final boolean freezeEvents) throws JposException {
        checkIsOpen();
        synchronized (eventLock) {
            this.freezeEvents = freezeEvents;
            // Wakes the event thread so events held while frozen are delivered once freezing ends.
            eventLock.notifyAll();
        }
    }


    public boolean getDataEventEnabled() throws JposException {
        checkIsOpen();
        synchronized (eventLock) {
            return dataEventEnabled;
        }
    }


    public void setDataEventEnabled(final boolean dataEventEnabled) throws JposException {
        checkIsOpen();
        // The adapter is told first; if it throws, the flag stays unchanged and no held DataEvent
        // is released.
        getInputDevice().setDataEventEnabled(dataEventEnabled);
        synchronized (eventLock) {
            this.dataEventEnabled = dataEventEnabled;
            // Wakes the event thread so the first held DataEvent can be delivered.
            eventLock.notifyAll();
        }
    }


    /** number of queued DataEvents */
    public int getDataCount() throws JposException {
        checkIsOpen();
        synchronized (eventLock) {
            return dataCount;
        }
    }


    /** drops all queued DataEvents */
    public void clearInput() throws JposException {
        checkIsOpen();
        checkIsClaimed();
        // The adapter clears its input before the queued DataEvents are dropped and clears its
        // input properties only afterwards; other queued events stay in place.
        getInputDevice().clearInput();
        synchronized (eventLock) {
            for (final Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
                if (it.next().event instanceof DataEvent) {
                    it.remove();
                }
            }
            dataCount = 0;
        }
        getInputDevice().clearInputProperties();
    }


    protected final void addStatusUpdateEventToQueue(final int status) {
        addStatusUpdateEventToQueue(status, null);
    }


    /**
     * Queues a StatusUpdateEvent. A status of one of the SUE groups replaces any queued status of
     * the same group. Power states are only queued (and become PowerState) while PowerNotify is
     * enabled.
     */
    protected final void addStatusUpdateEventToQueue(final int status, final Object additionalData) {
        synchronized (eventLock) {
            if (!isOpen) {
                logger.debug("StatusUpdateEvent " + status + " dropped since device is not opened");
                return;
            }
            // Statuses in the range from JPOS_SUE_POWER_ONLINE to JPOS_SUE_POWER_OFF_OFFLINE are
            // power statuses; they set PowerState here at queue time, before delivery.
            if (status >= JposConst.JPOS_SUE_POWER_ONLINE && status <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE) {
                if (powerNotify != JposConst.JPOS_PN_ENABLED) {
                    logger.debug("power StatusUpdateEvent " + status + " dropped since PowerNotify is disabled");
                    return;
                }
                // Maps each power status to the matching PowerState; any other status in the range
                // becomes JPOS_PS_OFF_OFFLINE.
                powerState = status == JposConst.JPOS_SUE_POWER_ONLINE ? JposConst.JPOS_PS_ONLINE
                        : status == JposConst.JPOS_SUE_POWER_OFF ? JposConst.JPOS_PS_OFF
                        : status == JposConst.JPOS_SUE_POWER_OFFLINE ? JposConst.JPOS_PS_OFFLINE : JposConst.JPOS_PS_OFF_OFFLINE;
            }
            // For each group containing the new status, every queued status update of that group
            // is removed, so only the newest per group waits. With a group holding A and B and A
            // queued, adding B removes A and queues B. A status in no group is simply appended.
            for (final List<Integer> group : sueGroups) {
                if (group.contains(status)) {
                    for (final Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
                        final JposEvent queued = it.next().event;
                        if (queued instanceof StatusUpdateEvent && group.contains(((StatusUpdateEvent) queued).getStatus())) {
                            it.remove();
                        }
                    }
                }
            }
            // The event carries the callbacks' event source, taken at queue time.
            enqueue(new StatusUpdateEvent(callbacks.getEventSource(), status), additionalData);
        }
    }


    protected final void addDataEventToQueue(final int status, final Object additionalData) {
        synchronized (eventLock) {
            if (!isOpen) {
                logger.debug("DataEvent dropped since device is not opened");
                return;
            }
            // Counted as soon as queued, so DataCount includes events held back by
            // DataEventEnabled or FreezeEvents.
            dataCount++;
            enqueue(new DataEvent(callbacks.getEventSource(), status), additionalData);
        }
    }


    protected final void addDirectIOEventToQueue(final int eventNumber, final int data, final Object object) {
        synchronized (eventLock) {
            if (!isOpen) {
                logger.debug("DirectIOEvent " + eventNumber + " dropped since device is not opened");
                return;
            }
            enqueue(new DirectIOEvent(callbacks.getEventSource(), eventNumber, data, object), null);
        }
    }


    /**
     * Must be called with eventLock held, because notifyAll on a monitor not held throws
     * IllegalMonitorStateException.
     */
    private void enqueue(final JposEvent event, final Object additionalData) {
        eventQueue.add(new QueuedEvent(event, additionalData));
        eventLock.notifyAll();
    }


    /**
     * Pairs an event with the caller's extra data, which reaches only the pre and post delivery
     * hooks, not the listeners.
     */
    private static final class QueuedEvent {
        private final JposEvent event;
        private final Object additionalData;

        private QueuedEvent(final JposEvent event, final Object additionalData) {
            this.event = event;
            this.additionalData = additionalData;
        }
    }


    /**
     * Delivers queued events in order: nothing while FreezeEvents is true; DataEvents only while
     * DataEventEnabled is true (then it turns false), other events pass queued DataEvents; a group
     * status equal to the last one delivered of its group is dropped.
     */
    private final class EventDelivery implements Runnable {

        @Override
        public void run() {
            // The thread compares itself with eventThread each round, so after close or a reopen
            // it returns at its next check.
            final Thread me = Thread.currentThread();
            while (true) {
                final QueuedEvent next;
                final EventCallbacks cb;
                synchronized (eventLock) {
                    if (eventThread != me) {
                        return;
                    }
                    // Runs under eventLock, so the queue, flags and group memory it reads and
                    // changes are consistent.
                    next = nextDeliverable();
                    if (next == null) {
                        try {
                            // Waits without timeout; enqueue, a FreezeEvents or DataEventEnabled
                            // change, and close all notify.
                            eventLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread; events still queued then stay
                            // undelivered.
                            return;
                        }
                        continue;
                    }
                    if (next.event instanceof DataEvent) {
                        // Taking a DataEvent turns DataEventEnabled off and lowers DataCount
                        // before the listener runs, so the listener sees the updated values and
                        // must enable again to receive the next one.
                        dataEventEnabled = false;
                        dataCount--;
                    }
                    // Callbacks are read under the lock and events are fired outside it, so
                    // listeners can call methods that take eventLock without blocking on this
                    // thread.
                    cb = callbacks;
                }
                try {
                    deliver(cb, next);
                } catch (Throwable t) {
                    logger.warn("event delivery failed: " + t.getMessage(), t);
                }
            }
        }


        /** removes and returns the next deliverable event, null if there is none */
        private QueuedEvent nextDeliverable() {
            // While frozen, nothing is delivered, whatever is queued.
            if (freezeEvents) {
                return null;
            }
            for (final Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
                final QueuedEvent e = it.next();
                // The first event that is not a DataEvent is taken, or the first event of any kind
                // while DataEventEnabled is true; DataEvents ahead of it stay queued in order.
                if (!(e.event instanceof DataEvent) || dataEventEnabled) {
                    it.remove();
                    // A status update equal to its group's last delivered status is removed
                    // without delivery, and the scan continues after it.
                    if (e.event instanceof StatusUpdateEvent && isUnchangedGroupStatus(((StatusUpdateEvent) e.event).getStatus())) {
                        continue;
                    }
                    return e;
                }
            }
            return null;
        }


        /** true if status is the last delivered status of its group; else it becomes that */
        private boolean isUnchangedGroupStatus(final int status) {
            // Records the status as last delivered for every group containing it, but returns on
            // the first group where it already is the last one, leaving later groups unchanged. If
            // group 0 holds A and B and A was last delivered, A again gives true and is dropped,
            // while B gives false and becomes the last. A status in no group always gives false.
            for (int i = 0; i < sueGroups.size(); i++) {
                if (sueGroups.get(i).contains(status)) {
                    if (Integer.valueOf(status).equals(lastDeliveredGroupStatus[i])) {
                        return true;
                    }
                    lastDeliveredGroupStatus[i] = status;
                }
            }
            return false;
        }


        private void deliver(final EventCallbacks cb, final QueuedEvent qe) {
            final Object data = qe.additionalData;
            if (qe.event instanceof StatusUpdateEvent) {
                final StatusUpdateEvent e = (StatusUpdateEvent) qe.event;
                // Status and DirectIO events use the ICommon hooks and DataEvents use the
                // IInputDevice hooks; each pair runs directly around the listener call on the
                // event thread. Other event types are skipped without firing.
                getCommon().preEventDelivery(e, data);
                cb.fireStatusUpdateEvent(e);
                getCommon().postEventDelivery(e, data);
            } else if (qe.event instanceof DataEvent) {
                final DataEvent e = (DataEvent) qe.event;
                getInputDevice().preEventDelivery(e, data);
                cb.fireDataEvent(e);
                getInputDevice().postEventDelivery(e, data);
            } else if (qe.event instanceof DirectIOEvent) {
                final DirectIOEvent e = (DirectIOEvent) qe.event;
                getCommon().preEventDelivery(e, data);
                cb.fireDirectIOEvent(e);
                getCommon().postEventDelivery(e, data);
            }
        }
    }


    /**
     * Device functions every service has.
     */
    public interface ICommon {

        int getCapPowerReporting();

        String getPhysicalDeviceDescription();

        String getPhysicalDeviceName();

        /**
         * Called by open before the event state is reset; the configuration has already been found
         * for the logical name.
         */
        void open(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException;

        void close() throws JposException;

        void claim(int timeout) throws JposException;

        void release() throws JposException;

        /**
         * Told whether PowerNotify is enabled at the moment of enabling.
         */
        void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException;

        void setDeviceEnabledFalse() throws JposException;

        String checkHealthInternal() throws JposException;

        String checkHealthExternal() throws JposException;

        String checkHealthInteractive() throws JposException;

        /**
         * The returned list is stored in element 0 of the Object[] passed to directIO with command
         * 999.
         */
        List<DirectIOCommandDescriptor> directIO999();

        void directIO(int command, int[] data, Object object) throws JposException;

        /**
         * The pre and post hooks run on the event thread around the listener call and receive the
         * additionalData given when the event was queued.
         */
        void preEventDelivery(StatusUpdateEvent e, Object additionalData);

        void postEventDelivery(StatusUpdateEvent e, Object additionalData);

        void preEventDelivery(DirectIOEvent e, Object additionalData);

        void postEventDelivery(DirectIOEvent e, Object additionalData);

        void preEventDelivery(ErrorEvent e, Object additionalData);

        void postEventDelivery(ErrorEvent e, Object additionalData);
    }


    /**
     * Functions of a device that delivers input by DataEvents.
     */
    public interface IInputDevice {

        void setDataEventEnabled(boolean dataEventEnabled) throws JposException;

        /**
         * clearInput runs before the queued DataEvents are dropped and clearInputProperties after.
         */
        void clearInput() throws JposException;

        void clearInputProperties() throws JposException;

        /** true while an input operation is in progress (State BUSY) */
        boolean isBusy();

        void preEventDelivery(DataEvent e, Object additionalData);

        void postEventDelivery(DataEvent e, Object additionalData);
    }


    /**
     * Functions of a device with asynchronous output.
     */
    public interface IOutputDevice {

        /** true while an output operation is in progress (State BUSY) */
        boolean isBusy();
    }


    /**
     * Firmware functions (JavaPOS 1.9).
     */
    public interface IFirmware {

        boolean getCapCompareFirmwareVersion();

        boolean getCapUpdateFirmware();

        void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

        void updateFirmware(String firmwareFileName) throws JposException;
    }


    /**
     * Statistics functions (JavaPOS 1.8).
     */
    public interface IStatistics {

        boolean getCapStatisticsReporting();

        boolean getCapUpdateStatistics();

        void resetStatistics(String statisticsBuffer) throws JposException;

        void retrieveStatistics(String[] statisticsBuffer) throws JposException;

        void updateStatistics(String statisticsBuffer) throws JposException;
    }


    /** a device without output */
    public static class NonFunctionalOutputDevice implements IOutputDevice {

        @Override
        public boolean isBusy() {
            // Never busy, so getState depends only on the input side.
            return false;
        }
    }


    /** a device without firmware functions: capabilities false, methods fail with JPOS_E_ILLEGAL */
    public static class NonFunctionalFirmwareDevice implements IFirmware {

        @Override
        public boolean getCapCompareFirmwareVersion() {
            return false;
        }

        @Override
        public boolean getCapUpdateFirmware() {
            return false;
        }

        @Override
        public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion is not supported");
        }

        @Override
        public void updateFirmware(final String firmwareFileName) throws JposException {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateFirmware is not supported");
        }
    }


    /** a device without statistics: capabilities false, methods fail with JPOS_E_ILLEGAL */
    public static class NonFunctionalStatisticsDevice implements IStatistics {

        @Override
        public boolean getCapStatisticsReporting() {
            return false;
        }

        @Override
        public boolean getCapUpdateStatistics() {
            return false;
        }

        @Override
        public void resetStatistics(final String statisticsBuffer) throws JposException {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "resetStatistics is not supported");
        }

        @Override
        public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "retrieveStatistics is not supported");
        }

        @Override
        public void updateStatistics(final String statisticsBuffer) throws JposException {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "updateStatistics is not supported");
        }
    }


    /**
     * Holds only static helpers; the private constructor prevents instances.
     */
    public static final class Util {

        /** JposEntry property naming the device adapter class */
        public static final String DEVICE_ADAPTER_CLASS_PROPERTY = "deviceAdapterClass";

        private Util() {
        }

        /**
         * Creates the device adapter named by the entry's property <code>deviceAdapterClass</code>
         * through its public constructor taking <code>args</code>.
         */
        public static Object instantiateDeviceAdapter(final Class<?> adapterInterface, final JposEntry entry, final Object[] args)
                throws Exception {
            // The class name comes from the entry property and is trimmed before lookup; without
            // the property, JPOS_E_NOSERVICE is thrown.
            final Object className = entry.getPropertyValue(DEVICE_ADAPTER_CLASS_PROPERTY);
            if (className == null) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "property '" + DEVICE_ADAPTER_CLASS_PROPERTY + "' missing in JposEntry");
            }
            // The parameter types are the runtime classes of args, so getConstructor finds only a
            // constructor declared with exactly those classes. One taking an interface, a
            // superclass or a primitive such as int does not match, and a null argument fails with
            // NullPointerException.
            final Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i].getClass();
            }
            // cast fails with ClassCastException if the created object does not implement
            // adapterInterface; reflection failures propagate through the declared Exception.
            return adapterInterface.cast(Class.forName(className.toString().trim()).getConstructor(types).newInstance(args));
        }
    }
}
