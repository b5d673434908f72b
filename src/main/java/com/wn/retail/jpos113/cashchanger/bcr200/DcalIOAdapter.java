package com.wn.retail.jpos113.cashchanger.bcr200;

import com.wn.retail.dal.c1010.exception.DalException;
import com.wn.retail.dal.c1010.fwapi.io.IIOAdapter;
import com.wn.retail.jpos.ByteBuffer;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import java.util.Map;

import jpos.JposException;

/**
 * IIOAdapter implementation for {@link Bcr200FwApi} to access the BCR-200
 * CoinRecycler via WN DeviceControlAbstractionLayer.
 */
public final class DcalIOAdapter implements IIOAdapter {

  private IRetailDevice dcal = null;
  private final DCALEventListener dcalEventListener = new DcalListener();

  private volatile PortState state = PortState.CLOSED;
  private final Object syncState = new Object();

  private String jposDeviceConfigName = null;
  private static final String dsTtraceModuleName = "DS-WNCashChanger";
  private static final int claimInterfaceTimeout = 5000; // milliseconds

  private final Object syncBuffer = new Object();
  private final ByteBuffer byteBuffer = new ByteBuffer();
  private volatile boolean isCloseRequired = false;
  private volatile JposException errorOccurredException = null;


  @Override
  public void setConfiguration(final Map<?, ?> configuration) {
    // For example, dcalIOAdapterOpenName=COM1 gives the DCAL name "CashChanger.COM1"; a missing
    // entry gives "CashChanger.null".
    jposDeviceConfigName = "CashChanger." + configuration.get("dcalIOAdapterOpenName");
  }


  @Override
  public PortState getState() {
    return state;
  }


  @Override
  public void open() throws DalException {
    synchronized (syncState) {
      // Opening an already open adapter does nothing; the state only becomes IDLE once every step
      // below has succeeded.
      if (state==PortState.CLOSED && dcal==null) {
        // opening DCAL device
        try {
          dcal = TraceRetailDevice.instanciateRetailDevice(jposDeviceConfigName, dsTtraceModuleName);
        } catch (JposException e) {
          dcal = null;
          throw newDalException(e);
        }

        // add DCAL listener
        try {
          dcal.addEventListener(dcalEventListener);
        } catch (JposException e) {
          try { dcal.close(); } catch (JposException e2) { /* yes, ignored */ }
          dcal = null;
          throw newDalException(e);
        }

        // claim interface
        try {
          dcal.claim(claimInterfaceTimeout);
        } catch (JposException e) {
          // Each failure path undoes only the steps that already succeeded, in reverse order, so a
          // failed open leaves dcal null and the state CLOSED.
          try { dcal.removeEventListener(dcalEventListener); } catch (Exception e2) { /* yes, ignored */ }
          try { dcal.close(); } catch (JposException e2) { /* yes, ignored */ }
          dcal = null;
          throw newDalException(e);
        }

        // enable DCAL interface
        try {
          dcal.enable();
        } catch (JposException e) {
          try { dcal.release(); } catch (JposException e2) { /* yes, ignored */ }
          try { dcal.removeEventListener(dcalEventListener); } catch (Exception e2) { /* yes, ignored */ }
          try { dcal.close(); } catch (JposException e2) { /* yes, ignored */ }
          dcal = null;
          throw newDalException(e);
        }

        state = PortState.IDLE;
      }
    }

  }

  @Override
  public void close() throws DalException {
    synchronized (syncState) {
      if (state != PortState.CLOSED) {
        try { dcal.disable(); } catch (JposException e2) { /* yes, ignored */ }
        try { dcal.release(); } catch (JposException e2) { /* yes, ignored */ }
        try { dcal.removeEventListener(dcalEventListener); } catch (Exception e2) { /* yes, ignored */ }
        try { dcal.close(); } catch (JposException e2) { /* yes, ignored */ }
        dcal = null;

        state = PortState.CLOSED;
        // Drops unread input so that bytes received before close cannot be returned by a read
        // after the next open.
        synchronized (syncBuffer) {
          byteBuffer.clear();
        }
      }
    }
  }


  @Override
  public void write(final byte[] data, final int timeout) throws DalException {
    try {
      // A false result without an exception still counts as a failed send and is reported as error
      // 105.
      if (!dcal.write(data, 0, data.length, timeout)) {
        throw new DalException(105, "send command failed for unknwon reason");
      }
    } catch (JposException e) {
      throw newDalException(e);
    }
  }


  @Override
  public int read(final byte[] buffer, final int timeout) throws DalException {
    // A device error reported by the listener is raised once on the next read and then cleared, so
    // later reads go on reading buffered data.
    if (isCloseRequired) {
      isCloseRequired = false;
      final JposException eoe = errorOccurredException;
      throw new DalException(101, "DCAL error occurred: errorCode=" + eoe.getErrorCode() + ", errorCodeExtended=" + eoe.getErrorCodeExtended() + " : " + eoe.getMessage());
    }
    synchronized (syncBuffer) {
      if (byteBuffer.length()==0) {
        try {
          // The extra millisecond keeps a zero timeout from becoming wait(0), which would block
          // until notified instead of returning at once.
          syncBuffer.wait(timeout + 1);
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the caller can see it; the read then returns whatever
          // is buffered, possibly 0 bytes.
          Thread.currentThread().interrupt();
        }
      }

      // Copies at most buffer.length bytes; anything left stays queued for the next read. An empty
      // buffer after the wait returns 0, which signals a timeout.
      final byte[] head = byteBuffer.head(buffer.length>=byteBuffer.length() ? byteBuffer.length() : buffer.length);
      byteBuffer.clearHead(head.length);
      System.arraycopy(head, 0, buffer, 0, head.length);
      return head.length;
    }
  }


  /**
   * Maps JposException (DCAL) onto DalException. Does that by instantiating
   * and returning an exception with a matching errorCode.
   *
   * @param ex The JposException thrown e.g. by DCAL.
   * @return The DalException to be thrown on external interfaces.
   */
  private static DalException newDalException(final JposException ex) {
    // Maps DCAL error codes to DAL codes: 101 becomes 103, 108 becomes 101, and every other code
    // becomes 105.
    switch (ex.getErrorCode()) {
    case 101:
      return new DalException(103, ex.getMessage(), ex);

    case 108:
      return new DalException(101, ex.getMessage(), ex);

    default:
      return new DalException(105, ex.getMessage(), ex);
    }
  }


  /**
   * A listener class receiving input data and error notifications from DCAL.
   */
  private class DcalListener implements DCALEventListener {

    @Override
    public void inputAvailable(final byte[] data, final int len) {
      synchronized (syncBuffer) {
        // When len equals the array length the whole array is appended at once; otherwise only the
        // first len bytes are valid.
        if (data.length==len) {
          byteBuffer.append(data);
        } else {
          for (int i=0; i<len; i++) {
            byteBuffer.append(data[i]);
          }
        }
        // Wakes the read that waits on syncBuffer while the buffer is empty.
        syncBuffer.notify();
      }
    }


    @Override
    public void errorOccurred(final int errorCode, final int errorCodeExtended, final String errorLocus) {
      // Only sets flags; the error is turned into an exception on the caller's thread by the next
      // read. The exception is stored before the flag is set, so a read seeing the flag finds it.
      errorOccurredException = new JposException(errorCode, errorCodeExtended, errorLocus);
      isCloseRequired = true;
    }


    @Override
    public void statusUpdateOccurred(final int status) {
      // no event implementation needed
    }

  }

}
