package com.wn.retail.jpos113.cashchanger;

/**
 * Absolute piece counts for the full, near-full, near-empty and empty levels.
 */
public interface IThresholds
{
  /**
   * @return the absolute number applied for full indication
   */
  public int getAbsoluteFull();
  
  /**
   * @return the absolute number applied for near-full indication
   */
  public int getAbsoluteNearFull();
  
  /**
   * @return the absolute number applied for near-empty indication
   */
  public int getAbsoluteNearEmpty();
  
  /**
   * @return the absolute number applied for empty indication
   */
  public int getAbsoluteEmpty();
}
