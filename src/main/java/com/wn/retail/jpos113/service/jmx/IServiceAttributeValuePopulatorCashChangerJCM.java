package com.wn.retail.jpos113.service.jmx;

/**
 * Attribute values of a JCM note acceptor service.
 */
public interface IServiceAttributeValuePopulatorCashChangerJCM extends IServiceAttributeValuePopulator {

    /** acceptor status code and its data byte */
    void populateDeviceState(int status, int specification);

    /** denomination and currency code of the last accepted note */
    void populateDepositItem(int denomination, int currency);
}
