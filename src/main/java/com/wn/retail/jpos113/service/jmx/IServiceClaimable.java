package com.wn.retail.jpos113.service.jmx;

/**
 * A service whose management functionality (MBeans) can be switched on by a control.
 */
public interface IServiceClaimable {
}
