package com.wn.retail.jpos113.service.jmx;

import java.util.Vector;

/**
 * Creates the attribute value populators (MBean classes) of the services and keeps them until they are disposed.
 */
public final class ServiceAttributeValuePopulatorFactory {

    private static final ServiceAttributeValuePopulatorFactory factory = new ServiceAttributeValuePopulatorFactory();

    private final Vector populators = new Vector();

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
            Object o = Class.forName(className)
                    .getConstructor(ServiceClaimAndOperationHandler.class, String.class, String.class)
                    .newInstance(handler, deviceID, logicalName);
            if (!(o instanceof IServiceAttributeValuePopulator))
                return null;
            populators.addElement(o);
            return (IServiceAttributeValuePopulator) o;
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /** Forgets a populator created by this factory. */
    public synchronized void disposeServiceAttributeValuePopulator(IServiceAttributeValuePopulator populator) {
        populators.removeElement(populator);
    }
}
