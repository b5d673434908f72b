/*
 * Creates a DCAL device by reflection from its configured class and wraps it so that every call
 * made on it, and every report it delivers, is written to one logger. Each delegating method
 * builds a call text, traces the call, passes it to the wrapped device and then traces either the
 * return or the failure. On failure it rethrows the same JposException. Listeners are not added to
 * the device directly: each one is wrapped in a TracedListener, and the map from listener to
 * wrapper lets removeEventListener find the wrapper the device actually holds.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;

/**
 * Creates DCAL devices from their JposEntry and traces every call made on them, and every report
 * they deliver to a listener, through a WNLogger.
 */
public final class TraceRetailDevice implements IRetailDevice {

  /** Property of the DCAL JposEntry naming the {@link IRetailDevice} class to create. */
  public static final String DEVICE_CLASS_PROPERTY = "serviceClass";

  private final IRetailDevice device;
  private final WNLogger logger;
  /**
   * Keyed by reference, so two listeners that are equal() still each get their own wrapper. Every
   * access holds the map's own lock, because an IdentityHashMap is not synchronized.
   */
  private final Map<DCALEventListener, DCALEventListener> tracedListeners = new IdentityHashMap<DCALEventListener, DCALEventListener>();


  private TraceRetailDevice(final IRetailDevice device, final WNLogger logger) {
    this.device = device;
    this.logger = logger;
  }


  /**
   * Looks up the JposEntry named <code>dcalName</code>, creates the class named by its property
   * {@value #DEVICE_CLASS_PROPERTY} through its public constructor taking the entry's
   * {@link OSServiceConfiguration}, and returns the device wrapped so that each call is traced
   * under <code>traceModule</code>.
   *
   * @throws JposException JPOS_E_NOEXIST if there is no such entry, JPOS_E_NOSERVICE if the entry
   * names no class or the class cannot be created; an exception of the constructor itself is
   * passed on.
   */
  public static IRetailDevice instanciateRetailDevice(final String dcalName, final String traceModule) throws JposException {
    final WNLogger logger = WNLibLoggerFactory.getLogger(traceModule);
    logger.debug("creating DCAL device '%s'", dcalName);
    final OSServiceConfiguration configuration;
    // An IllegalArgumentException while reading the configuration means the entry does not exist,
    // so it is reported as JPOS_E_NOEXIST.
    try {
      configuration = new OSServiceConfiguration(dcalName);
    } catch (IllegalArgumentException e) {
      throw new JposException(JposConst.JPOS_E_NOEXIST, "no DCAL entry '" + dcalName + "' configured", e);
    }
    final String deviceClass = configuration.getValue(DEVICE_CLASS_PROPERTY);
    if (deviceClass == null) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "DCAL entry '" + dcalName + "' has no property " + DEVICE_CLASS_PROPERTY);
    }
    final IRetailDevice device;
    try {
      // The class must have a public constructor taking exactly an OSServiceConfiguration and must
      // implement IRetailDevice, or the cast fails.
      device = (IRetailDevice) Class.forName(deviceClass).getConstructor(OSServiceConfiguration.class).newInstance(configuration);
    } catch (InvocationTargetException e) {
      // A JposException thrown by the constructor is rethrown unchanged, so its error code reaches
      // the caller rather than being replaced by JPOS_E_NOSERVICE.
      if (e.getCause() instanceof JposException) {
        throw (JposException) e.getCause();
      }
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "creating " + deviceClass + " for DCAL entry '" + dcalName + "' failed: " + e.getCause(), e);
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create " + deviceClass + " for DCAL entry '" + dcalName + "': " + e, e);
    }
    // Called on the raw device, so this description is not traced as a call.
    logger.debug("DCAL device '%s' created: %s", dcalName, device.getDescription(0));
    return new TraceRetailDevice(device, logger);
  }


  @Override
  public void claim() throws JposException {
    // The call text is built once, so the call, return and failure lines for one call carry the
    // same text.
    final String me = "claim()";
    logger.traceCall(me);
    try {
      device.claim();
      logger.traceReturn(me);
    } catch (JposException e) {
      // failed() returns the very exception it was given, so the original error code and stack
      // trace are kept.
      throw failed(me, e);
    }
  }

  @Override
  public void claim(final int timeout) throws JposException {
    final String me = "claim(" + timeout + ")";
    logger.traceCall(me);
    try {
      device.claim(timeout);
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public void release() throws JposException {
    final String me = "release()";
    logger.traceCall(me);
    try {
      device.release();
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public boolean isClaimed() {
    final String me = "isClaimed()";
    logger.traceCall(me);
    // traceReturnValue hands back the value it logs, so tracing and returning happen in one
    // expression.
    return logger.traceReturnValue(me, device.isClaimed());
  }

  @Override
  public void enable() throws JposException {
    final String me = "enable()";
    logger.traceCall(me);
    try {
      device.enable();
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public void disable() throws JposException {
    final String me = "disable()";
    logger.traceCall(me);
    try {
      device.disable();
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public boolean isEnabled() {
    final String me = "isEnabled()";
    logger.traceCall(me);
    return logger.traceReturnValue(me, device.isEnabled());
  }

  @Override
  public void close() throws JposException {
    final String me = "close()";
    logger.traceCall(me);
    try {
      device.close();
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public void addEventListener(final DCALEventListener listener) throws JposException {
    final String me = "addEventListener(" + listener + ")";
    logger.traceCall(me);
    // The device only ever sees the wrapper, which traces each report before passing it on to the
    // caller's listener.
    final DCALEventListener traced = new TracedListener(listener);
    try {
      device.addEventListener(traced);
      // The entry is stored only after the device accepted the wrapper, so a failed add leaves
      // nothing in the map.
      synchronized (tracedListeners) {
        tracedListeners.put(listener, traced);
      }
      logger.traceReturn(me);
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public void removeEventListener(final DCALEventListener listener) {
    final String me = "removeEventListener(" + listener + ")";
    logger.traceCall(me);
    final DCALEventListener traced;
    synchronized (tracedListeners) {
      traced = tracedListeners.remove(listener);
    }
    // A listener that was never added finds no wrapper; nothing is removed from the device, but
    // the return is still traced.
    if (traced != null) {
      device.removeEventListener(traced);
    }
    logger.traceReturn(me);
  }

  @Override
  public boolean write(final byte[] data, final int offset, final int length, final int timeout) throws JposException {
    // The data is formatted before writing. For example, bytes 0x0A and 0xFF at offset 0 with
    // length 2 give "[0A FF]".
    final String me = "write(data=" + hex(data, offset, length) + ", timeout=" + timeout + ")";
    logger.traceCall(me);
    try {
      return logger.traceReturnValue(me, device.write(data, offset, length, timeout));
    } catch (JposException e) {
      throw failed(me, e);
    }
  }

  @Override
  public String getDescription(final int index) {
    final String me = "getDescription(" + index + ")";
    logger.traceCall(me);
    return logger.traceReturnValue(me, device.getDescription(index));
  }

  @Override
  public OSServiceConfiguration getOSServiceConfiguration() {
    final String me = "getOSServiceConfiguration()";
    logger.traceCall(me);
    final OSServiceConfiguration configuration = device.getOSServiceConfiguration();
    logger.traceReturn(me);
    return configuration;
  }


  /**
   * Only traces the failure; the caller decides to throw the returned exception.
   */
  private JposException failed(final String me, final JposException e) {
    logger.trace("%s failed: errorCode=%d, errorCodeExtended=%d: %s", me, e.getErrorCode(), e.getErrorCodeExtended(), e.getMessage());
    return e;
  }


  private static String hex(final byte[] data, final int offset, final int length) {
    final StringBuilder sb = new StringBuilder("[");
    // Only the bytes from offset to offset+length-1 are shown. A length of 0 yields "[]".
    for (int i = offset; i < offset + length; i++) {
      // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "FF" instead
      // of a sign-extended value.
      sb.append(i == offset ? "" : " ").append(String.format("%02X", data[i] & 0xFF));
    }
    return sb.append(']').toString();
  }


  /**
   * Traces each report of the device before handing it on to the listener it stands for.
   */
  private final class TracedListener implements DCALEventListener {

    private final DCALEventListener listener;

    private TracedListener(final DCALEventListener listener) {
      this.listener = listener;
    }

    @Override
    public void inputAvailable(final byte[] data, final int len) {
      // Only the first len bytes are valid according to the listener contract, so only they are
      // traced. Tracing comes before forwarding, so the log shows the report before any effect of
      // the listener.
      logger.trace("inputAvailable(data=%s)", hex(data, 0, len));
      listener.inputAvailable(data, len);
    }

    @Override
    public void errorOccurred(final int errorCode, final int errorCodeExtended, final String errorLocus) {
      logger.trace("errorOccurred(errorCode=%d, errorCodeExtended=%d, errorLocus=%s)", errorCode, errorCodeExtended, errorLocus);
      listener.errorOccurred(errorCode, errorCodeExtended, errorLocus);
    }

    @Override
    public void statusUpdateOccurred(final int status) {
      logger.trace("statusUpdateOccurred(status=%d)", status);
      listener.statusUpdateOccurred(status);
    }

  }

}
