// Stand-in for the configuration of the outside ccTalk device access library
// (com.wn.retail.dal.c1010.config): a map of string settings, one of them naming the IIOAdapter class.
package com.wn.retail.dal.c1010.config;

import java.util.HashMap;
import java.util.Map;

public final class Configuration {

    /** key of the setting naming the IIOAdapter class */
    public static final String IO_ADAPTER = "ioAdapter";

    private final Map<String, String> configuration = new HashMap<String, String>();

    public void set(final String key, final String value) {
        configuration.put(key, value);
    }

    public void setIOAdapter(final String className) {
        set(IO_ADAPTER, className);
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
