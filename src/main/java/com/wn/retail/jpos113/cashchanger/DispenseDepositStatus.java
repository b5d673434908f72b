/*
 * Tracks the cash changer's deposit, dispense and pay-in / pay-out states under one lock so that
 * only one of these operations runs at a time. Callers invoke an on...Called check before starting
 * an operation, which throws JposException on a conflict, and an on...Returned / on...Returns /
 * on...Done call afterwards to commit or roll back the state. A deposit moves from END through
 * START_PRE to START, optionally through PAUSE_PRE to PAUSE and back, then to COUNTING via
 * fixDeposit and back to END after a successful endDeposit. onDeviceEnabled resets everything.
 */
package com.wn.retail.jpos113.cashchanger;

import jpos.JposConst;
import jpos.JposException;

/**
 * DispenseDepositStatus manages/handles the following aspects of a cash changer
 * <ul>
 * <li>the dispense-state-machine</li>
 * <li>the deposit-state-machine</li>
 * <li>the pay-in / pay-out operation (concurrent pay-in / pay-out not supported)</li>
 * </ul>
 *
 */
public final class DispenseDepositStatus
{
  /**
   * Several internal states share one JavaPOS code. START_PRE, which exists while beginDeposit has
   * not yet returned, still reports 2 (end). PAUSE_PRE and PAUSE report 1, like START.
   */
  private enum DepositStatus
  {
    // values are the JavaPOS deposit status codes (1 = start, 2 = end, 4 = counting)
    DEPOSIT_END(2),
    DEPOSIT_START_PRE(2),
    DEPOSIT_START(1),
    DEPOSIT_PAUSE(1),
    DEPOSIT_PAUSE_PRE(1),
    DEPOSIT_PAUSE_POST(1),
    DEPOSIT_COUNTING(4);
    
    private final int jposCode;
    private DepositStatus(int jposCode) {
      this.jposCode = jposCode;
    }
  }

  /**
   * Every state transition and every read of depositStatus happens under this lock. The three
   * flags are volatile as well, so their getters can read them without locking.
   */
  private final Object syncStateTransition = new Object();
  private DepositStatus depositStatus = DepositStatus.DEPOSIT_END;
  /**
   * Set for every dispense, synchronous or not. isAsyncDispenseInProgress is set only in addition
   * to it, for asynchronous dispenses.
   */
  private volatile boolean isDispenseInProgress = false;
  private volatile boolean isAsyncDispenseInProgress = false;
  private volatile boolean isAsyncPayInPayOutInProgress = false;

  public DispenseDepositStatus()
  {
  }

  /**
   * Resets all deposit, dispense and pay-in / pay-out states.
   */
  public void onDeviceEnabled() {
    synchronized (syncStateTransition)
    {
      depositStatus = DepositStatus.DEPOSIT_END;
      isDispenseInProgress = false;
      isAsyncDispenseInProgress = false;
      isAsyncPayInPayOutInProgress = false;
    }
  }

  //
  // Adjustment
  //
  /**
   * Check if adjustCashCounts can run.
   * @throws JposException
   */
  public void onAdjustCashCountsCalled() throws JposException 
  {
    synchronized (syncStateTransition)
    {
      // The order of the checks decides which message is reported when several operations
      // conflict.
      if (depositStatus != DepositStatus.DEPOSIT_END)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while deposit is in progress");
      if (isDispenseInProgress || isAsyncDispenseInProgress)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while dispense in progress");
      if(isAsyncPayInPayOutInProgress)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while pay-in / pay-out in progress");
    }
  }

  
  //
  // Pay-in / Pay-out
  //
  /**
   * Check if an asynchronous pay-in / pay-out can be started and mark it as in progress.
   * @throws JposException
   */
  public void onPayInPayOutCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      if (isDispenseInProgress || isAsyncDispenseInProgress) 
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while dispense in progress"); 
      if (depositStatus != DepositStatus.DEPOSIT_END) 
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while deposit is in progress");
      if(isAsyncPayInPayOutInProgress)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while pay-in / pay-out in progress");
      // The check and the set happen under the same lock, so two concurrent callers cannot both
      // start a pay-in / pay-out. onPayInPayOutReturns must clear the flag; until then every later
      // deposit, dispense and adjustment call is rejected.
      isAsyncPayInPayOutInProgress = true;
    }
  }
  
  /**
   * 
   * @return true if asynchronous pay-in / pay-put operation is currently in progress
   */
  public boolean isPayInPayOutInProgress() {
    return isAsyncPayInPayOutInProgress;
  }
  
  /**
   * Must be called at the end of the pay-in / pay-out operation.
   */
  public void onPayInPayOutReturns()
  {
    synchronized (syncStateTransition)
    {
      isAsyncPayInPayOutInProgress = false;
    }
  }
  

  //
  // deposit operation
  //

  public void onBeginDepositCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      if (isDispenseInProgress || isAsyncDispenseInProgress)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while dispense in progress");
      // Calls the volatile getter while already holding the lock; it does not lock itself, so
      // there is no nesting.
      if(isPayInPayOutInProgress())
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while pay-in / pay-out in progress");

      if (depositStatus != DepositStatus.DEPOSIT_END)
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed while deposit is in progress");
      // The transient state blocks a second beginDeposit, dispenses and pay-in / pay-out until
      // onBeginDepositReturned settles it.
      depositStatus = DepositStatus.DEPOSIT_START_PRE;
    }
  }

  public void onBeginDepositReturned(boolean success)
  {
    synchronized (syncStateTransition)
    {
      // On failure the state goes back to END, so beginDeposit can be called again.
      if (success)
        depositStatus = DepositStatus.DEPOSIT_START;
      else
        depositStatus = DepositStatus.DEPOSIT_END;
    }
  }

  public void onFixDepositCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      // fixDeposit is accepted only from START or PAUSE. START_PRE, PAUSE_PRE, PAUSE_POST and
      // COUNTING fall to the default branch.
      switch (depositStatus)
      {
        case DEPOSIT_PAUSE :
          // allow fixDeposit() to be called while deposit is paused
          depositStatus = DepositStatus.DEPOSIT_COUNTING;
          break;
        case DEPOSIT_START :
          depositStatus = DepositStatus.DEPOSIT_COUNTING;
          break;
        case DEPOSIT_END :
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
              "illegal call sequence (beginDeposit() must be called first)");
        default :
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "not allowed in state=" + depositStatus);
      }
    }
  }

  public void onEndDepositCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      // Only checks the state; it stays COUNTING until onEndDepositCalled(boolean) reports the
      // outcome.
      if (depositStatus != DepositStatus.DEPOSIT_COUNTING)
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "illegal call sequence (fixDeposit() must to be called first)");
    }
  }

  /**
   * Ends the deposit if it has been finished successfully.
   */
  public void onEndDepositCalled(boolean success)
  {
    synchronized (syncStateTransition)
    {
      // On failure the state stays COUNTING, so endDeposit may be called again.
      if(success) {
        depositStatus = DepositStatus.DEPOSIT_END;
      }
    }
  }

  
  public int getJposDepositStatus()
  {
    int i;
    synchronized (syncStateTransition)
    {
      // The enum is read under the lock because depositStatus is not volatile.
      i = depositStatus.jposCode;
    }
    return i;
  }


  public void onDepositPauseCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      // PAUSE, PAUSE_PRE and PAUSE_POST each report "already paused". Every other state except
      // START, e.g. COUNTING, gets "illegal calling sequence".
      switch (depositStatus)
      {
        case DEPOSIT_PAUSE : 
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
              "deposit is already paused");
        case DEPOSIT_PAUSE_PRE :
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
              "deposit is already paused");
        case DEPOSIT_PAUSE_POST :
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
              "deposit is already paused");
        default :
          if(depositStatus != DepositStatus.DEPOSIT_START)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal calling sequence");
          
          depositStatus = DepositStatus.DEPOSIT_PAUSE_PRE;
          break;
      }
    }
  }
  public void onDepositPauseReturns(boolean success)
  {
    synchronized (syncStateTransition)
    {
      // A failed pause returns to START, so the deposit continues as if no pause had been
      // requested.
      if (success)
        depositStatus = DepositStatus.DEPOSIT_PAUSE;
      else
        depositStatus = DepositStatus.DEPOSIT_START;
    }
  }
  
  public void onDepositResumeCalled() throws JposException
  {
    synchronized (syncStateTransition)
    {
      // Only PAUSE passes; the state is left unchanged until onDepositResumeReturned reports the
      // outcome.
      switch (depositStatus)
      {
        case DEPOSIT_PAUSE_PRE :
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "deposit is not paused");
        case DEPOSIT_PAUSE_POST :
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "deposit is not paused");
        default :
          if(depositStatus != DepositStatus.DEPOSIT_PAUSE)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal calling sequence");
          break;
      }
    }
  }
  public void onDepositResumeReturned(boolean success)
  {
    synchronized (syncStateTransition)
    {
      // A failed resume leaves the deposit paused.
      if (success)
        depositStatus = DepositStatus.DEPOSIT_START;
      else
        depositStatus = DepositStatus.DEPOSIT_PAUSE;
    }
  }

  
  public boolean isDepositInProgress()
  {
    boolean b;
    synchronized (syncStateTransition)
    {
      // Any state other than END counts as in progress, including START_PRE, even though START_PRE
      // reports JavaPOS code 2.
      b = depositStatus != DepositStatus.DEPOSIT_END;
    }
    return b;
  }

  //
  // dispense operation
  //

  /**
   * Must be called at the beginning of a dispense operation.
   * 
   * @param isAsynchronous true if the dispense is executed asynchronously
   *         
   * @throws JposException if another dispense, a deposit or a pay-in / pay-out is currently in progress.
   */
  public void onStartDispenseRequested(boolean isAsynchronous) throws JposException
  {
    synchronized (syncStateTransition)
    {
      // A second dispense yields JPOS_E_BUSY, while a conflict with a deposit or a pay-in /
      // pay-out yields JPOS_E_ILLEGAL.
      if(isDispenseInProgress)
        throw new JposException(JposConst.JPOS_E_BUSY, 
            "dispense must not be called while another dispense is in progress");
      if(isAsyncPayInPayOutInProgress)
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "dispense must not be called while a pay-in / pay-out is in progress");
      if(depositStatus != DepositStatus.DEPOSIT_END)
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "dispense must not be called while a deposit is in progress");
      isDispenseInProgress = true;
      // A synchronous dispense sets only isDispenseInProgress; isAsyncOperationInProgress then
      // stays false.
      isAsyncDispenseInProgress = isAsynchronous;
    }
  }
  

  /**
   * Must be called when the dispense operation has finished.
   */
  public void onDispenseDone()
  {
    synchronized (syncStateTransition)
    {
      // Both flags are cleared whether the dispense was synchronous or asynchronous.
      isDispenseInProgress = false;
      isAsyncDispenseInProgress = false;
    }
  }

  
  
  /**
   * 
   * @return true if {@link #isAsyncDispenseInProgress} or {@link #isAsyncPayInPayOutInProgress}
   */
  public boolean isAsyncOperationInProgress() {
    // Reads both volatile flags without taking the lock.
    return isAsyncDispenseInProgress || isAsyncPayInPayOutInProgress;
  }

  /**
   * 
   * @return true if a dispense operation is in progress
   */
  public boolean isDispenseInProgress()
  {
    return isDispenseInProgress;
  }
}
