package com.wn.retail.jpos113.cashchanger;

/**
 * Every name refers to any physical place where CashChanger can either take
 * or deposit.
 * 
 */
public interface IDispenseTarget
{
  /**
   * the name of this target place
   * @return name of the target place
   */
  public String name();
  
  /**
   * Indicates the driver if it needs to place the dispensed notes/coins on the 
   * external dispense tray
   * @return false for an internal dispense target; true for an external dispense target
   */
  public boolean isExternal();
}
