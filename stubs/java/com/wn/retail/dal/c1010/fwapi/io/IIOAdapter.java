// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.fwapi.io): the
// byte channel CcTalkDeviceProxy talks through.
package com.wn.retail.dal.c1010.fwapi.io;

import com.wn.retail.dal.c1010.exception.DalException;

import java.util.Map;

public interface IIOAdapter {

    enum PortState {
        CLOSED,
        IDLE
    }

    void setConfiguration(Map<?, ?> configuration);

    PortState getState();

    void open() throws DalException;

    void close() throws DalException;

    void write(byte[] data, int timeout) throws DalException;

    /**
     * @return the number of bytes read into buffer, 0 if none arrived within timeout milliseconds
     */
    int read(byte[] buffer, int timeout) throws DalException;
}
