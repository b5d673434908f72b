package com.wn.retail.jpos113.service.jmx;

/**
 * A service whose management functionality (MBeans) can be switched on by a control.
 */
public interface IServiceClaimable {

    /** Switches the management functionality on; called by a control that supports it. */
    void enableServiceClaimingFunctionality();

    /** @return the handler of this service */
    IServiceClaimHandler serviceClaimHandler();

    /** @return the names of the methods that need no claim; empty if every method needs one */
    String[] methodListNotNeedingClaim();
}
