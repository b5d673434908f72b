// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.data): power state
// of the device as seen by CcTalkDeviceProxy.
package com.wn.retail.dal.c1010.data;

public enum PowerState {
    PS_OFFLINE,
    PS_ONLINE
}
