package com.wn.retail.jpos113.service.jmx;

/**
 * Creates the attribute value populators (MBean classes) of the services.
 */
public final class ServiceAttributeValuePopulatorFactory {

    /**
     * Created eagerly; getFactory always returns this one instance.
     */
    private static final ServiceAttributeValuePopulatorFactory factory = new ServiceAttributeValuePopulatorFactory();

    private ServiceAttributeValuePopulatorFactory() {
    }

    public static ServiceAttributeValuePopulatorFactory getFactory() {
        return factory;
    }

    /**
     * Creates an instance of the named class through its constructor (ServiceClaimAndOperationHandler, String deviceID,
     * String logicalName).
     *
     * @return the populator, or null if the class is missing, cannot be created or is no populator
     */
    public synchronized IServiceAttributeValuePopulator createServiceAttributeValuePopulator(String className,
            ServiceClaimAndOperationHandler handler, String deviceID, String logicalName) {
        try {
            // Needs a public constructor with exactly these parameter types. Any failure,
            // including a ClassCastException for a class that is no populator, gives null, so
            // callers must check for it.
            return (IServiceAttributeValuePopulator) Class.forName(className)
                    .getConstructor(ServiceClaimAndOperationHandler.class, String.class, String.class)
                    .newInstance(handler, deviceID, logicalName);
        } catch (Exception e) {
            return null;
        }
    }

    /** Nothing is kept, so there is nothing to forget. */
    public synchronized void disposeServiceAttributeValuePopulator(IServiceAttributeValuePopulator populator) {
    }
}
