package com.wn.retail.jpos113.javavend;

import java.util.Vector;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/**
 * The event thread of a javavend service. The service puts each event with its additional data
 * into {@link #eventEvents} and {@link #eventObjects} (same index) and wakes the thread. The
 * thread delivers the events in their order through the service's callbacks, with the event
 * source of the callbacks:
 * <ul>
 * <li>nothing is delivered while the service has frozen its events or is disabled,</li>
 * <li>a DataEvent, and an ErrorEvent of the input, waits until DataEventEnabled is true; the
 * other events do not wait for it. Delivering a DataEvent sets DataEventEnabled to false,</li>
 * <li>the service's DataCount is kept at the number of DataEvents in the queue,</li>
 * <li>before an event the pre hook of its type is called with the additional data, and the event
 * is dropped when the hook returns false; after the event the post hook is called.</li>
 * </ul>
 */
public class WNBaseServiceEventQueue extends Thread {

	/** default number of events the queue holds */
	public static final int DEFAULT_SIZE = 100;

	/** a list of at most maxSize elements */
	public static class Queue {
		private final Vector elements = new Vector();

		private final int maxSize;

		Queue(int maxSize) {
			this.maxSize = maxSize;
		}

		public int getSize() {
			return elements.size();
		}

		public Object peekElement(int i) {
			return elements.elementAt(i);
		}

		/** @return false if the queue is full and the element was not added */
		public boolean putElement(Object o) {
			// The two queues of a service have separate limits, so a caller adding to both must
			// handle one of them refusing.
			if (isFull()) {
				return false;
			}
			elements.addElement(o);
			return true;
		}

		public boolean removeElement(Object o) {
			return elements.removeElement(o);
		}

		public void removeElementAt(int i) {
			elements.removeElementAt(i);
		}

		public void removeAllElements() {
			elements.removeAllElements();
		}

		public boolean isFull() {
			// A maxSize of 0 or less makes the queue always full.
			return elements.size() >= maxSize;
		}
	}

	/** the additional data of each event; its lock guards both lists */
	public final Queue eventObjects;

	/** the events */
	public final Queue eventEvents;

	/** set to end the thread; it ends after the next wake up */
	public volatile boolean threadShouldFinish = false;

	private final AJavaVendBaseService service;

	public WNBaseServiceEventQueue(AJavaVendBaseService service) {
		this(service, DEFAULT_SIZE);
	}

	public WNBaseServiceEventQueue(AJavaVendBaseService service, int maxNum) {
		this.service = service;
		eventObjects = new Queue(maxNum);
		eventEvents = new Queue(maxNum);
		setDaemon(true);
	}

	public void run() {
		while (true) {
			JposEvent event = null;
			Object additionalData = null;
			synchronized (this) {
				// Woken by the service or at the latest after 200 ms; takeEvent runs again each
				// time.
				while (!threadShouldFinish && (event = takeEvent()) == null) {
					try {
						// the timeout keeps DataCount right after events were cleared without a
						// wake up
						wait(200);
					}
					catch (InterruptedException e) {
					}
				}
				// Once threadShouldFinish is set, events still queued are not delivered.
				if (threadShouldFinish) {
					break;
				}
				additionalData = lastAdditionalData;
			}
			// Delivered outside the lock on this thread, so the service can queue events and wake
			// the thread while a listener runs.
			deliver(event, additionalData);
		}
		if (AJavaVendBaseService.eventThreadFinalizationDelay > 0) {
			try {
				Thread.sleep(AJavaVendBaseService.eventThreadFinalizationDelay);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/** additional data of the event last taken by {@link #takeEvent()} */
	private Object lastAdditionalData;

	/**
	 * Removes the first event that may be delivered now from the queue and updates DataCount.
	 * 
	 * @return the event, or null if none may be delivered
	 */
	private JposEvent takeEvent() {
		// The lock of eventObjects guards both lists while they are scanned and shortened.
		synchronized (eventObjects) {
			JposEvent found = null;
			int dataCount = 0;
			// Nothing is taken while events are frozen, the service is disabled or there are no
			// callbacks, but DataCount is still recounted.
			boolean deliverable = !service.freezeEvents && service.deviceEnabled && service.callbacks != null;
			for (int i = 0; i < eventEvents.getSize(); i++) {
				JposEvent e = (JposEvent) eventEvents.peekElement(i);
				boolean isInput = isInputEvent(e);
				// Only the first deliverable event is taken; the scan goes on to count the
				// DataEvents left. Example: with [DataEvent, StatusUpdateEvent, DataEvent] and
				// DataEventEnabled false, the StatusUpdateEvent is taken and DataCount becomes 2.
				// With DataEventEnabled true, the first DataEvent is taken and DataCount becomes
				// 1.
				if (found == null && deliverable && (!isInput || service.dataEventEnabled)) {
					found = e;
					// eventObjects may be shorter than eventEvents; an event without data gets
					// null.
					lastAdditionalData = i < eventObjects.getSize() ? eventObjects.peekElement(i) : null;
					eventEvents.removeElementAt(i);
					if (i < eventObjects.getSize()) {
						eventObjects.removeElementAt(i);
					}
					// Steps back so the element that moved into index i is still looked at.
					i--;
					if (isInput) {
						// An input ErrorEvent clears DataEventEnabled just as a DataEvent does.
						service.dataEventEnabled = false;
					}
				}
				else if (e instanceof DataEvent) {
					dataCount++;
				}
			}
			service.dataCount = dataCount;
			return found;
		}
	}

	private static boolean isInputEvent(JposEvent e) {
		if (e instanceof DataEvent) {
			return true;
		}
		if (e instanceof ErrorEvent) {
			int locus = ((ErrorEvent) e).getErrorLocus();
			return locus == JposConst.JPOS_EL_INPUT || locus == JposConst.JPOS_EL_INPUT_DATA;
		}
		return false;
	}

	/**
	 * Fires the event through the callbacks with their event source, between the pre and post
	 * hooks of its type.
	 */
	private void deliver(JposEvent e, Object additionalData) {
		Object source = service.callbacks.getEventSource();
		try {
			if (e instanceof DataEvent) {
				// Each event is rebuilt with the callbacks' event source before it is fired.
				DataEvent de = new DataEvent(source, ((DataEvent) e).getStatus());
				if (service.preDataEvent(additionalData, de)) {
					service.callbacks.fireDataEvent(de);
					// The post hook runs only when the pre hook let the event through.
					service.postDataEvent(additionalData, de);
				}
			}
			else if (e instanceof StatusUpdateEvent) {
				StatusUpdateEvent se = new StatusUpdateEvent(source, ((StatusUpdateEvent) e).getStatus());
				if (service.preStatusUpdateEvent(additionalData, se)) {
					service.callbacks.fireStatusUpdateEvent(se);
					service.postStatusUpdateEvent(additionalData, se);
				}
			}
			else if (e instanceof ErrorEvent) {
				ErrorEvent ee = (ErrorEvent) e;
				ErrorEvent fe = new ErrorEvent(source, ee.getErrorCode(), ee.getErrorCodeExtended(), ee.getErrorLocus(),
						ee.getErrorResponse());
				if (service.preErrorEvent(additionalData, fe)) {
					service.callbacks.fireErrorEvent(fe);
					service.postErrorEvent(additionalData, fe);
				}
			}
			else if (e instanceof OutputCompleteEvent) {
				OutputCompleteEvent oe = new OutputCompleteEvent(source, ((OutputCompleteEvent) e).getOutputID());
				if (service.preOutputCompleteEvent(additionalData, oe)) {
					service.callbacks.fireOutputCompleteEvent(oe);
					service.postOutputCompleteEvent(additionalData, oe);
				}
			}
			else if (e instanceof DirectIOEvent) {
				// DirectIOEvents have no hooks; events of any other type are dropped.
				DirectIOEvent de = (DirectIOEvent) e;
				service.callbacks.fireDirectIOEvent(new DirectIOEvent(source, de.getEventNumber(), de.getData(), de
						.getObject()));
			}
		}
		catch (RuntimeException re) {
			// an exception of the application's listener must not end the event thread
			service.logger.error("exception while delivering " + e + ": " + re, re);
		}
	}
}
