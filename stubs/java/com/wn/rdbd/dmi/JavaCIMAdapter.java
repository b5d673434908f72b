// Stand-in for the adapter of the outside Cash Information Management (CIM) library: logs the
// inventory entries and monitoring entries a device service gives it through java.util.logging.
package com.wn.rdbd.dmi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class JavaCIMAdapter {

    private static final Logger LOG = Logger.getLogger(JavaCIMAdapter.class.getName());

    private final String groupName;
    private final String instanceName;

    /** entries set but not yet written by updateInventoryEntries */
    private final Map<String, String> pendingInventory = new LinkedHashMap<String, String>();

    public JavaCIMAdapter(final String groupName, final String instanceName) {
        this.groupName = groupName;
        this.instanceName = instanceName;
        LOG.fine("CIM adapter opened for " + groupName + "/" + instanceName);
    }

    public boolean getEnabled() {
        return true;
    }

    /** @return the name of the inventory data scheme: the group name */
    public String getInventoryDataScheme() {
        return groupName;
    }

    public synchronized void setInventoryEntry(final String ident, final String value) {
        pendingInventory.put(ident, value);
    }

    public synchronized void updateInventoryEntries() {
        for (Map.Entry<String, String> e : pendingInventory.entrySet()) {
            LOG.fine("CIM inventory " + instanceName + ": " + e.getKey() + "=" + e.getValue());
        }
        pendingInventory.clear();
    }

    public synchronized void addMonitoringEntry(final int severity, final int errorCode, final int errorCodeExtended,
            final String errorText, final String detail) {
        final String entry = "severity=" + severity + " code=" + errorCode + "/" + errorCodeExtended + " " + errorText
                + (detail == null || detail.length() == 0 ? "" : " (" + detail + ")");
        LOG.fine("CIM monitoring " + instanceName + ": " + entry);
    }

    public synchronized void dispose() {
        LOG.fine("CIM adapter closed for " + groupName + "/" + instanceName);
    }
}
