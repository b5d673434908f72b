/*
 * Public fields for overall readiness and error details; isReady is a boxed Boolean, so it starts
 * as null and toString prints "null" until it is set.
 */
package com.wn.retail.jpos113.cashchanger.pvlitl.data;

public class SystemStatus {

	public Boolean isReady;
	public long errCode;
	public String errDescription;
	public String sysStatus;

	@Override
	public String toString() {
		return new StringBuilder().append("Ready: ").append(this.isReady).append(" | ").append("Code: ").append(this.errCode)
				.append(" | ").append("Description: ").append(this.errDescription).append(" | ").append("Status: ")
				.append(this.sysStatus).toString();
	}

}
