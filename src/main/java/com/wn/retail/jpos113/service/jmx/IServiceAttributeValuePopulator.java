package com.wn.retail.jpos113.service.jmx;

/**
 * Receives the JavaPOS attribute values a service publishes to its MBean.
 */
public interface IServiceAttributeValuePopulator {

    /**
     * One method per published attribute, each called with its new value.
     */
    void populateJavaPosState(int newValue);

    void populateJavaPosPowerState(int newValue);

    void populateJavaPosDeviceServiceVersion(int newValue);
}
