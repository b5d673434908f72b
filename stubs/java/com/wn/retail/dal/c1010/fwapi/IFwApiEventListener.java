// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.fwapi): listener
// told by CcTalkDeviceProxy about power and port state changes.
package com.wn.retail.dal.c1010.fwapi;

import com.wn.retail.dal.c1010.data.PowerState;
import com.wn.retail.dal.c1010.fwapi.io.IIOAdapter;

public interface IFwApiEventListener {

    void onPowerStatusChanged(PowerState state);

    void onPortStateChanged(IIOAdapter.PortState state);
}
