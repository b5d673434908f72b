package com.wn.retail.jpos113;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

/**
 * Methods every JavaPOS 1.13 device service of this framework offers besides its device category
 * specific ones: the base service, power reporting (1.3), statistics (1.8) and firmware (1.9).
 */
public interface IBaseService extends BaseService, JposServiceInstance {

    /**
     * The 1.3 power reporting members are declared here so decorators can forward them through
     * IBaseService alone.
     */
    int getCapPowerReporting() throws JposException;

    int getPowerNotify() throws JposException;

    void setPowerNotify(int powerNotify) throws JposException;

    int getPowerState() throws JposException;

    /**
     * Statistics members of release 1.8.
     */
    boolean getCapStatisticsReporting() throws JposException;

    boolean getCapUpdateStatistics() throws JposException;

    void resetStatistics(String statisticsBuffer) throws JposException;

    void retrieveStatistics(String[] statisticsBuffer) throws JposException;

    void updateStatistics(String statisticsBuffer) throws JposException;

    /**
     * Firmware members of release 1.9.
     */
    boolean getCapCompareFirmwareVersion() throws JposException;

    boolean getCapUpdateFirmware() throws JposException;

    void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

    void updateFirmware(String firmwareFileName) throws JposException;
}
