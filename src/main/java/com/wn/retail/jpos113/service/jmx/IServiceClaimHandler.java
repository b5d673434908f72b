package com.wn.retail.jpos113.service.jmx;

/**
 * Handler through which management operations reach a service.
 */
public interface IServiceClaimHandler {
}
