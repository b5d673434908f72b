package com.wn.retail.jpos113.cashchanger;

import java.util.List;
import java.util.Map;

/**
 * {@link ICashBox} provides access to an cash box containing an collection-set of denominations
 * and the {@link IDispenseTarget}s available for it.
 */
public interface ICashBox
{
  /**
   * Returns the name of this ICashBox 
   * @return name of Cash-box
   */
  public String name();
  
  /**
   * @return a list of {@link IDispenseTarget}
   */
  public List<IDispenseTarget> getDispenseTargets();
  
  
  
  /**
   * a non sorted list of all currently acceptable {@link IDenomination} items
   * @return list of acceptable denominations
   */
  public List<IDenomination> getAcceptableDenominations();
  
  /**
   * A list of all currently dispensable {@link IDenomination} items.
   * @return a map of {@link IDenomination} -> {@link Integer}
   */
  public Map<IDenomination, Integer> getDispensableDenominationCounter();
  
  /**
   * The Integer values represent the physical number of denominations available in this cash box.
   * @return a map of {@link IDenomination} -> {@link Integer}
   */
  public Map<IDenomination, Integer> getTotalInventoryCounter();

  /**
   * The total value summation of this cash box for the given requested currency
   * @param currencyCode
   * @return total value
   */
  public int getTotalInventory(String currencyCode);

  /**
   * The thresholds of this cash box
   * @return thresholds
   */
  public String getThresholds();
}
