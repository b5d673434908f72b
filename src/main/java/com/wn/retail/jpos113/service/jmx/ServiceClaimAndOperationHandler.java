package com.wn.retail.jpos113.service.jmx;

/**
 * Claim handler of one service, handed to the populator (MBean) of that service.
 */
public final class ServiceClaimAndOperationHandler implements IServiceClaimHandler {

    /**
     * The service is not kept; the handler holds no state.
     */
    private ServiceClaimAndOperationHandler(IServiceClaimable service) {
    }

    public static ServiceClaimAndOperationHandler createServiceClaimAndOperationHandler(IServiceClaimable service) {
        return new ServiceClaimAndOperationHandler(service);
    }
}
