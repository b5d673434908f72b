package com.wn.retail.jpos113.dcal;

/**
 * Receives what an {@link IRetailDevice} reports: input bytes, errors and status changes. The
 * device calls these methods from its own thread.
 */
public interface DCALEventListener {

  /**
   * @param data the bytes received; only the first <code>len</code> are valid.
   * @param len the number of bytes received.
   */
  void inputAvailable(byte[] data, int len);

  /**
   * Like the other methods, this runs on the device's own thread, so state it shares with other
   * threads needs synchronizing.
   */
  void errorOccurred(int errorCode, int errorCodeExtended, String errorLocus);

  void statusUpdateOccurred(int status);

}
