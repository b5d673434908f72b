package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * Configuration of one device service: the properties of the JposEntry of a logical name.
 */
public final class OSServiceConfiguration {

    /** registry the entries are looked up in; the active service manager's registry if not set */
    private static volatile JposEntryRegistry entryRegistry = null;

    private final JposEntry jposEntry;

    public static void setEntryRegistry(final JposEntryRegistry registry) {
        // A null registry makes later configurations use the active service manager's registry
        // again.
        entryRegistry = registry;
    }

    /**
     * @throws IllegalArgumentException if the registry holds no entry for the logical name
     */
    public OSServiceConfiguration(final String logicalName) {
        // The registry is chosen once per instance, so a registry set later only affects
        // configurations created after that.
        final JposEntryRegistry registry = entryRegistry != null ? entryRegistry : JposServiceLoader.getManager().getEntryRegistry();
        this.jposEntry = registry.getJposEntry(logicalName);
        if (this.jposEntry == null) {
            throw new IllegalArgumentException("no JposEntry for logical name '" + logicalName + "'");
        }
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    /**
     * @return the property value as string, or null if the entry has no such property
     */
    public String getValue(final String key) {
        final Object value = jposEntry.getPropertyValue(key);
        // Property values that are not strings are converted with toString.
        return value == null ? null : value.toString();
    }

    /**
     * @return the boolean property value ("true"/"false", trimmed, case-insensitive), or defaultValue if not set
     * @throws JposException JPOS_E_NOSERVICE if the value is neither true nor false
     */
    public boolean getOptionalValue(final String key, final boolean defaultValue) throws JposException {
        final String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        // Only "true" and "false" are accepted; a value such as "yes" or "1" fails with
        // JPOS_E_NOSERVICE instead of falling back to defaultValue.
        if (value.trim().equalsIgnoreCase("true")) {
            return true;
        }
        if (value.trim().equalsIgnoreCase("false")) {
            return false;
        }
        throw new JposException(JposConst.JPOS_E_NOSERVICE, "invalid configuration value: " + key + "=" + value + " (parse to boolean failed)");
    }
}
