package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/**
 * A device of the DeviceControlAbstractionLayer (DCAL): a byte channel to one piece of hardware.
 * It is claimed and enabled like a JavaPOS device, takes the bytes to send through
 * {@link #write(byte[], int, int, int)} and hands every byte it receives to the
 * {@link DCALEventListener}s added to it.
 */
public interface IRetailDevice {

  void claim() throws JposException;

  /**
   * JavaPOS claim with a limit of timeout milliseconds for gaining exclusive access.
   */
  void claim(int timeout) throws JposException;

  void release() throws JposException;

  boolean isClaimed();

  /**
   * As with a JavaPOS device, claim before enable and before write.
   */
  void enable() throws JposException;

  void disable() throws JposException;

  boolean isEnabled();

  void close() throws JposException;

  /**
   * Reports reach the listener on the device's own thread, not on the caller's.
   */
  void addEventListener(DCALEventListener listener) throws JposException;

  /**
   * Pass the same object that was added; TraceRetailDevice looks up its wrapper by identity.
   */
  void removeEventListener(DCALEventListener listener);

  /**
   * Sends <code>length</code> bytes of <code>data</code> starting at <code>offset</code>.
   *
   * @return true when the bytes were sent.
   */
  boolean write(byte[] data, int offset, int length, int timeout) throws JposException;

  /**
   * @param index 0 for a description of the device and the DCAL entry it was created for.
   */
  String getDescription(int index);

  /**
   * @return the configuration of the DCAL entry the device was created for.
   */
  OSServiceConfiguration getOSServiceConfiguration();

}
