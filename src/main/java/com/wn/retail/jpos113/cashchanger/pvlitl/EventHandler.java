/*
 * Runs a background thread that queues JSON event objects and turns each one into calls on the
 * registered Listener callbacks. Producers call addEvent, which appends to event_list under its
 * lock and notifies. run waits up to WAIT_FOR_DATA_TIME while the queue is empty, then takes the
 * oldest event and hands it to processEvent, which switches on the "Event" string and extracts
 * that event's fields. Callers register listeners, start the thread, and end it with
 * stopProcessor, which raises the volatile finishThread flag, wakes the loop and joins it. Any
 * exception from decoding or from a listener is logged in run, and the loop continues.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.DeviceInventory;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.ECashboxState;
import com.wn.retail.jpos113.cashchanger.pvlitl.data.EDeviceState;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Handles the messages coming async from JSON.<br>
 * 
 */
public final class EventHandler extends Thread {

    /**
     * Upper bound on each idle wait. Even without a notify, the loop re-checks finishThread at
     * least this often, so 1000 ms is also the longest an idle thread takes to notice a stop
     * request.
     */
    private static final long WAIT_FOR_DATA_TIME = 1000;

    /**
     * Written by stopProcessor on the caller's thread and read by run on this thread; volatile
     * makes the write visible without holding the queue lock.
     */
    private volatile boolean finishThread = false;

    /**
     * FIFO queue of pending events: addEvent appends at the end and run removes index 0, so events
     * are dispatched in arrival order. The list object is also the monitor for wait and notify.
     */
    private final List<JSONObject> event_list = new ArrayList<JSONObject>();
    private final com.wn.log.WNLogger logger;

    /**
     * Listeners are notified in the order they were added; a listener added twice receives every
     * callback twice.
     */
    private final List<Listener> listenerList = new ArrayList<Listener>();

    /**
     * Constructor
     * 
     * @param threadName
     *            Thread name
     * @param logger
     *            Logger
     * @throws JposException
     *             Thrown if errors occur during initialization
     */
    public EventHandler(String threadName, WNLogger logger) throws JposException {
        this.logger = logger;

        // Only names the thread; the caller must still call start() before queued events are
        // processed, and until then addEvent just accumulates them.
        setName(threadName);

    }

    /**
     * Add a listener for result sets
     * 
     * @param listener
     */
    public void addListener(Listener listener) {
        // Callbacks for this listener run on the handler thread, not on the thread that registers
        // it.
        listenerList.add(listener);
    }

    /*
     * Queue incoming JSON event for processing
     */
    public void addEvent(JSONObject json_obj) {

        // A null event is dropped here, so the queue never holds null and processEvent never
        // receives it.
        if (json_obj != null) {
            synchronized (event_list) {
                event_list.add(json_obj);
                // Notify the thread waiting for incoming events (see
                // #run()).
                event_list.notify();
            }
        }
    }
    

    @Override
    public void run() {
        // Each iteration handles at most one event. Once finishThread is true the loop ends after
        // the current iteration, and any events still queued are left unprocessed.
        while (!finishThread) {
            try {
                // Wait until we have input data
                if (event_list.isEmpty()) {
                    // Wait WAIT_FOR_DATA_TIME millis until the
                    // next check for input data is done.
                    synchronized (event_list) {
                        // The second check under the lock matters because addEvent appends and
                        // notifies while holding the same lock. An event that arrived after the
                        // unlocked check is seen here instead of the thread waiting out the full
                        // timeout.
                        if (event_list.isEmpty()) {
                            try {
                                // wait releases the lock and returns on a notify from addEvent or
                                // stopProcessor, or after the timeout.
                                event_list.wait(WAIT_FOR_DATA_TIME);
                            } catch (final InterruptedException e) {
                                // go on (this thread should be interruptable)
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }

                if (event_list.isEmpty()) {
                    // Go back to the beginning to check if the
                    // finishThread variable changed.
                    continue;
                }
                JSONObject event;
                synchronized (event_list) {
                    // No other method removes entries, so after the non-empty check above the list
                    // still holds at least one element here.
                    event = event_list.remove(0);
                }
                // Dispatch runs outside the lock, so producers can keep calling addEvent while
                // listeners do their work.
                processEvent(event);

            } catch (final Throwable t) {
                // Catching Throwable keeps one bad event from ending the thread. Examples are a
                // missing field that causes a NullPointerException or ClassCastException while
                // decoding, or a listener that throws. That event is lost and the loop moves on.
                logger.error("Caught and ignored unexpected Error", t);
            }
        } // while (! finishThread)
        logger.debug("### EventHandler Thread background has finished ");
    }

    /**
     * Decodes one event by its "Event" name and forwards the extracted values to every listener.
     * json-simple parses whole numbers as Long, so numeric fields are cast to Long and narrowed
     * with intValue. A missing required field or a value of another type throws, and run catches
     * and logs it.
     */
    private void processEvent(JSONObject event) {
        logger.debug("processEvent " + event.toString());
        // If the "Event" key is absent, event_name is null and the first equals call throws a
        // NullPointerException, which run handles.
        String event_name = (String) event.get("Event");

        if (event_name.equals("SystemStatus")) {
            // Unboxing needs a Boolean, so a missing "Ready" key throws rather than defaulting to
            // false.
            boolean sysState = (Boolean) event.get("Ready");

            if (sysState == false) {
                logger.debug(" Maybe Devices disconneted");
            }
            else {
                logger.debug(" The Devices is ready");
            }
            for (Listener listener : listenerList) {
                listener.onSystemStatusChanged(sysState);
            }
        }
        else if (event_name.equals("DeviceStatus")) {
            long devid = ((Long) event.get("Device")).intValue();
            String status = (String) event.get("DeviceStatus");
            // forJSONName maps the status text to an EDeviceState. Text with no matching constant
            // yields null, which leads below to a warning and no callback.
            EDeviceState state = EDeviceState.forJSONName(status);

            if (state == null) {
                // event.forJSONName may return null if no enum constant matches given String,
                // so this must be handled here
                logger.warn(" UNKNOWN Event DeviceStatus received " + status);
            }
            else {
                for (Listener listener : listenerList) {
                    listener.onDeviceStatusChanged(devid, state);
                }
            }
        }
        else if (event_name.equals("Credit")) {
            String currency = (String) event.get("Currency");
            int value = ((Long) event.get("Value")).intValue();
            long devid = ((Long) event.get("Device")).intValue();

            for (Listener listener : listenerList) {
                listener.onCreditOccurred(devid, currency, value);
            }
        }
        else if (event_name.equals("ValueStored")) {
            int value = ((Long) event.get("Value")).intValue();
            long devid = ((Long) event.get("Device")).intValue();
            // Routing is passed to listeners as raw text; this handler does not interpret it.
            String routing = (String) event.get("Routing");
            String currency = (String) event.get("Currency");

            logger.debug(" Event ValueStored=" + value + " into " + routing);

            for (Listener listener : listenerList) {
                listener.onValueStoredOccurred(devid, currency, value, routing);
            }
        }
        else if (event_name.equals("CashboxStatus")) {
            long devid = ((Long) event.get("Device")).intValue();
            String status = (String) event.get("CashboxStatus");
            String containerID = (String) event.get("ContainerID");
            // Same null handling as DeviceStatus: an unknown cashbox status text is logged and not
            // forwarded. A missing ContainerID is forwarded as null.
            ECashboxState state = ECashboxState.forJSONName(status);

            if (state == null) {
                // event.forJSONName may return null if no enum constant matches given String,
                // so this must be handled here
                logger.warn(" UNKNOWN Event CashboxStatus received " + status);
            }
            else {
                for (Listener listener : listenerList) {
                    listener.onCashboxStatusChanged(devid, state, containerID);
                }
            }
        }
        else if (event_name.equals("PayoutStart")) {
            // Each requested entry is decoded and logged, but listeners receive only the
            // argument-free onPayoutStarts, so the requested amounts appear only in the debug log.
            JSONArray json_payouts = (JSONArray) event.get("RequestedPayout");
            List<Long> ids = new ArrayList<>();

            if (json_payouts != null) {
                for (Object json_payout_obj : json_payouts) {// go through all payouts
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    String po_currency = (String) json_payout.get("Currency");
                    int po_count = ((Long) json_payout.get("Count")).intValue();
                    int po_value = ((Long) json_payout.get("Value")).intValue();
                    long devid = ((Long) json_payout.get("Device")).intValue();
                    ids.add(devid);
                    logger.debug("PayOutStart() - device: " + devid + " count: " + Integer.toString(po_count) + ", value: " + Integer.toString(po_value) + " [" + po_currency + "]");
                }
            }

            for (Listener listener : listenerList) {
                listener.onPayoutStarts();
            }
        }
        else if (event_name.equals("PayoutEnd")) {
            // A missing "ActualPayout" array gives listeners an empty list rather than null.
            int devid = ((Long) event.get("Device")).intValue();
            JSONArray json_payouts = (JSONArray) event.get("ActualPayout");
            List<DeviceInventory> payoutResult = new ArrayList<DeviceInventory>();

            if (json_payouts != null) {
                for (Object json_payout_obj : json_payouts) {// go through all payouts
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    String po_currency = (String) json_payout.get("Currency");
                    int po_count = ((Long) json_payout.get("Count")).intValue();
                    int po_value = ((Long) json_payout.get("Value")).intValue();

                    logger.debug("PayOutEnd() - count: " + Integer.toString(po_count) + ", value: " + Integer.toString(po_value));
                    // Builds one DeviceInventory per reported entry, in array order. For example,
                    // entries {Count 2, Value 100} and {Count 1, Value 500} become two inventories
                    // with those counts and values.
                    payoutResult.add(new DeviceInventory(po_count, po_currency, po_value));
                }
            }

            for (Listener listener : listenerList) {
                listener.onPayoutEnd(devid, payoutResult);
            }
        }
        else if (event_name.equals("FloatEnd")) {
            long devid = ((Long) event.get("Device")).intValue();
            // Decoded exactly like PayoutEnd, but from the "ActualFloat" array and delivered
            // through onDeviceFloatEndOccurred.
            JSONArray json_payouts = (JSONArray) event.get("ActualFloat");
            List<DeviceInventory> payoutResult = new ArrayList<DeviceInventory>();

            if (json_payouts != null) {
                for (Object json_payout_obj : json_payouts) {// go through all payouts
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    String po_currency = (String) json_payout.get("Currency");
                    int po_count = ((Long) json_payout.get("Count")).intValue();
                    int po_value = ((Long) json_payout.get("Value")).intValue();

                    logger.debug("FloatEnd() - count: " + Integer.toString(po_count) + ", value: " + Integer.toString(po_value));
                    payoutResult.add(new DeviceInventory(po_count, po_currency, po_value));
                }
            }

            for (Listener listener : listenerList) {
                listener.onDeviceFloatEndOccurred(devid, payoutResult);
            }
        }
        else if (event_name.equals("CashTransferred")) {
            String from = (String) event.get("From");
            String to = (String) event.get("To");
            List<DeviceInventory> payoutResult = new ArrayList<DeviceInventory>();

            // Only a transfer from "payout" to "cashbox" reaches listeners; any other pair is
            // logged as a warning. A missing "From" leaves from null and throws here.
            if (from.equals("payout") && to.equals("cashbox")) {
                String currency = (String) event.get("Currency");
                long devid = ((Long) event.get("Device")).intValue();
                int value = ((Long) event.get("Value")).intValue();
                int count = ((Long) event.get("Count")).intValue();

                logger.debug("Event CashTransferred payout(" + from + ") to cashbox  (" + to + ")!");

                payoutResult.add(new DeviceInventory(count, currency, value));

                for (Listener listener : listenerList) {
                    listener.onCashTransferred(devid, currency, value, count);
                }
            }
            else {
                logger.warn("Event CashTransferred not payout(" + from + ") to cashbox  (" + to + ") wrong!");
            }
        }
        else if (event_name.equals("PayoutRoutingError")) {
            String routing = (String) event.get("ActualRouting");
            long devid = ((Long) event.get("Device")).intValue();
            String currency = (String) event.get("Currency");
            int value = ((Long) event.get("Value")).intValue();
            int count = ((Long) event.get("Count")).intValue();

            logger.debug("Event PayoutRoutingError value=" + value + "count="
                    + count);

            for (Listener listener : listenerList) {
                listener.onPayoutRoutingError(devid, currency, value, count);
            }
        }
        else if (event_name.equals("PayoutStatus")) {
            long devid = ((Long) event.get("Device")).intValue();
            // Limit and status are forwarded as raw strings, and their format is left to the
            // listener.
            String payoutLimits = (String) event.get("PayoutLimit");
            String payoutStatus = (String) event.get("PayoutStatus");

            for (Listener listener : listenerList) {
                listener.onPayoutStatusOccurred(devid, payoutLimits, payoutStatus);
            }
        }
        else if (event_name.equals("PayoutBlocked")) {
            long devid = ((Long) event.get("Device")).intValue();
            // The flag is read from the key "PayoutBlocked", which is the same name as the event.
            boolean blocking = (Boolean) event.get("PayoutBlocked");

            for (Listener listener : listenerList) {
                listener.onPayoutBlocked(devid, blocking);
            }
        }
        else if (event_name.equals("PayoutPause")) {
            long devid = ((Long) event.get("Device")).intValue();
            boolean blocking = (Boolean) event.get("Paused");

            for (Listener listener : listenerList) {
                listener.onPayoutPauseOccured(devid, blocking);
            }
        }
        else if (event_name.equals("DoorStatus")) {
            long devid = ((Long) event.get("Device")).intValue();
            String doorState = (String) event.get("Door");
            // The comparison is case-insensitive and tolerates null because the constant is the
            // receiver. "Open" or "OPEN" give true; anything else, including a missing key, gives
            // false.
            boolean door = "open".equalsIgnoreCase(doorState);

            for (Listener listener : listenerList) {
                listener.onDoorStateChanged(devid, door);
            }
        }
        else if (event_name.equals("PayinPayoutCredit")) {
            // Each entry in CreditAmount triggers its own onPayInOutCredit on every listener, so
            // two entries and two listeners mean four callbacks. A missing array sends nothing.
            JSONArray json_payouts = (JSONArray) event.get("CreditAmount");

            if (json_payouts != null) {
                for (Object json_payout_obj : json_payouts) {// go through all payouts
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    int pi_amount = ((Long) json_payout.get("Value")).intValue();
                    String pi_currency = (String) json_payout.get("Currency");

                    logger.debug("PayinPayoutCredit Payout value: " + Integer.toString(pi_amount));
                    for (Listener listener : listenerList) {
                        listener.onPayInOutCredit(pi_currency, pi_amount);
                    }
                }
            }
        }
        else if (event_name.equals("PayinPayoutStart")) {
            // Starts at 0, so an absent or empty RequestedPayin still reports 0 to listeners.
            int ri_value = 0;
            JSONArray json_payouts = (JSONArray) event.get("RequestedPayin");

            if (json_payouts != null) {
                for (Object json_payout_obj : json_payouts) {// go through all payouts
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    String po_currency = (String) json_payout.get("Currency");
                    // Overwritten for each entry, so only the last entry's value reaches
                    // listeners: entries of 500 then 200 report 200.
                    ri_value = ((Long) json_payout.get("Value")).intValue();

                    logger.debug("Event PayinPayoutStart() - value: " + Integer.toString(ri_value) + " [" + po_currency + "]");
                }
            }

            for (Listener listener : listenerList) {
                listener.onPayinPayoutStart(ri_value);
            }
        }
        else if (event_name.equals("PayinPayoutChange")) {
            JSONArray json_payouts = (JSONArray) event.get("ChangeAmount");

            if (json_payouts != null) {
                // An empty array is still reported, as change "EUR" 0, while a missing array sends
                // no callback at all.
                if (json_payouts.size() != 0) {
                    for (Object json_payout_obj : json_payouts) {// go through all payouts
                        JSONObject json_payout = (JSONObject) json_payout_obj;
                        int po_amount = ((Long) json_payout.get("Value")).intValue();
                        String pi_currency = (String) json_payout.get("Currency");

                        logger.debug("Event PayinPayoutChange Payout value: " + Integer.toString(po_amount));
                        for (Listener listener : listenerList) {
                            listener.onPayInOutChange(pi_currency, po_amount);
                        }
                    }
                }
                else {
                    for (Listener listener : listenerList) {
                        listener.onPayInOutChange("EUR", 0);
                    }
                }
            }
        }
        else if (event_name.equals("Reject")) {
            long devid = ((Long) event.get("Device")).intValue();
            int code = ((Long) event.get("RejectCode")).intValue();

            logger.debug("Event RejectCode=" + code);

            for (Listener listener : listenerList) {
                listener.onRejectDenomination(devid, code);
            }
        }
        else if (event_name.equals("PayinPayoutEnd")) {
            // Both amounts default to 0 and the currency to the empty string, which is what
            // listeners receive when both arrays are missing or empty.
            int pi_value = 0, ri_value = 0;
            String pi_currency = "";
            JSONArray json_payins = (JSONArray) event.get("ActualPayin");

            if (json_payins != null) {
                for (Object json_payout_obj : json_payins) {// go through all payins
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    pi_currency = (String) json_payout.get("Currency");
                    // As with PayinPayoutStart, each entry overwrites the previous one, so only
                    // the last actual payin is kept.
                    pi_value = ((Long) json_payout.get("Value")).intValue();

                    logger.debug("Event  PayinPayoutEnd Actual amount: " + Integer.toString(pi_value));
                }
            }

            JSONArray json_reqins = (JSONArray) event.get("RequestedPayin");

            if (json_reqins != null) {
                for (Object json_payout_obj : json_reqins) {// go through all payins
                    JSONObject json_payout = (JSONObject) json_payout_obj;
                    // The currency from RequestedPayin overwrites the one taken from ActualPayin.
                    // When both arrays have entries, say actual USD and requested EUR, listeners
                    // see EUR.
                    pi_currency = (String) json_payout.get("Currency");
                    ri_value = ((Long) json_payout.get("Value")).intValue();

                    logger.debug("Event Requested amount: " + Integer.toString(ri_value));
                }
            }

            logger.debug("Event PayinPayoutEnd finished");

            // Arguments go in by position as currency, actual value, requested value, so the
            // requested value fills the parameter named remain.
            for (Listener listener : listenerList) {
                listener.onPayInOutEnd(pi_currency, pi_value, ri_value);
            }
        }
        else if (event_name.equals("PayinPayoutAbort")) {
            logger.debug("Event PayinPayoutAbort");

            for (Listener listener : listenerList) {
                listener.onPayInOutAbort();
            }
        }
        else if (event_name.equals("DeviceFirmwareUpdateProgress")) {
            long devid = ((Long) event.get("Device")).intValue();
            String size = (String) event.get("Size");
            // done is true only for the exact text "Done"; any other Size text, or none, reports
            // the update as not finished.
            boolean done = "Done".equals(size);
            for (Listener listener : listenerList) {
                listener.onFWUpdateProgress(devid, done);
            }
        }
        else if (event_name.equals("CashboxClear")) {
            long devid = ((Long) event.get("Device")).intValue();

            for (Listener listener : listenerList) {
                listener.onCashBoxClear(devid);
            }
        }
        else if (event_name.equals("DeviceError")) {
            long devid = ((Long) event.get("Device")).intValue();
            int command = ((Long) event.get("ErrorCommand")).intValue();
            // Command and response codes are forwarded as plain numbers with no lookup.
            int response = ((Long) event.get("ErrorResponse")).intValue();

            for (Listener listener : listenerList) {
                listener.onDeviceError(devid, command, response);
            }
        }
        else if (event_name.equals("DeviceReset")) {
            long devid = ((Long) event.get("Device")).intValue();

            for (Listener listener : listenerList) {
                listener.onDeviceReset(devid);
            }
        }
        else {
            // Unrecognised names are only logged and no listener is called, so supporting a new
            // event type needs a new branch here and usually a new Listener method.
            logger.warn("Unknown event received:" + event_name);
        }

        logger.debug("processEvent leave...");
    }

    /**
     * Stops the event processing thread and waits for it to finish.
     */
    public void stopProcessor() {
        // The flag is set before the notify so that the woken loop sees it when it returns to the
        // while condition.
        finishThread = true;
        synchronized (event_list) {
            event_list.notify();// Wake up the thread if it is waiting for events
        }

        try {
            // join blocks until run returns, which can take as long as the event currently being
            // dispatched.
            join();
        } catch (final InterruptedException ie) {
            // Restoring the interrupt status lets the caller see the interruption; the handler
            // thread may still be running at this point.
            Thread.currentThread().interrupt();
            logger.warn("EventHandler.stopProcessor() has been interrupted!");
        }
    }

    /**
     * Callback contract for decoded events. processEvent calls these on the handler thread, one
     * event at a time, in listener registration order.
     */
    public interface Listener {
        /**
         *  system state
         * @param ready true or false
         */
        public void onSystemStatusChanged(boolean ready);

        /**
         *  in CASHIN state =>Credit Value
         * @param devid device id
         * @param currency currency
         * @param value value
         */
        public void onCreditOccurred(long devid, String currency, int value);

        /**
         *  real storage after credit
         * @param devid device id
         * @param currency currency
         * @param value value
         * @param routing value
         */
        public void onValueStoredOccurred(long devid, String currency, int value,
                String routing);

        /**
         * 
         * @param devid device id
         * @param state state
         * @param containerID containerID
         */
        public void onCashboxStatusChanged(long devid, ECashboxState state, String containerID);
        
        /**
         * Called once per PayoutStart event, with no details.
         */
        public void onPayoutStarts();
        /**
         * 
         * @param devid device id
         * @param state state
         */
        public void onDeviceStatusChanged(long devid, EDeviceState state);
        /**
         * 
         * @param devid devid
         * @param payoutLimits limits
         * @param payoutStatus status
         */
        public void onPayoutStatusOccurred(long devid, String payoutLimits,
                String payoutStatus);
        /**
         * 
         * @param devid devid
         * @param payoutResult result
         */
        public void onPayoutEnd(long devid, List<DeviceInventory> payoutResult);

        /**
         * 
         * @param devid devid
         * @param payoutResult result
         */
        public void onDeviceFloatEndOccurred(long devid, List<DeviceInventory> payoutResult);

        /**
         * 
         * @param devid devid
         * @param paused paused
         */
        public void onPayoutPauseOccured(long devid, boolean paused);

        /**
         * 
         * @param devid devid
         * @param open true or false
         */
        public void onDoorStateChanged(long devid, boolean open);
        /**
         * 
         * @param devid devid
         * @param blocked true or false
         */
        public void onPayoutBlocked(long devid, boolean blocked);

        /**
         * 
         * @param currency currency
         * @param amount amount
         */
        public void onPayInOutCredit(String currency, int amount);

        /**
         * 
         * @param currency currency
         * @param amount amount
         */
        public void onPayInOutChange(String currency, int amount);
        
        /**
         * 
         * @param currency currency
         * @param amount amount
         * @param remain remain
         */
        public void onPayInOutEnd(String currency, int amount, int remain);

        /**
         * Called for PayinPayoutAbort events, for which this handler reads no fields.
         */
        public void onPayInOutAbort();

        /**
         *  
         * @param devid devid
         * @param currency currency
         * @param value value
         * @param count count
         */
        public void onCashTransferred(long devid, String currency, int value,
                int count);

        /**
         * 
         * @param amount  amount
         */
        public void onPayinPayoutStart(int amount);
        
        /**
         * 
         * @param devid device id
         * @param done Is done
         */
        public void onFWUpdateProgress(long devid, boolean done);
        
        /**
         * 
         * @param devid device id
         */
        public void onCashBoxClear(long devid);
        
        /**
         * 
         * @param devid device id
         * @param value Value
         * @param count Count
         * @param currency Currency
         */
        public void onPayoutRoutingError(long devid, String currency, int value, int count);
        
        /**
         * 
         * @param devid device id
         * @param code RejectCode
         */
        public void onRejectDenomination(long devid, int code);
        
        /**
         * 
         * @param devid device id
         * @param command command
         * @param response response
         */
        public void onDeviceError(long devid, int command,int response);
        
        /**
         * 
         * @param devid device id
         */
        public void onDeviceReset(long devid);
        
        }


}
