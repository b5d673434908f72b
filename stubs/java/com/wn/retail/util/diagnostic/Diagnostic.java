// Stand-in for the diagnostic log of the outside utility library: writes every entry a device
// service adds to java.util.logging under the given module.
package com.wn.retail.util.diagnostic;

import java.util.logging.Logger;

public class Diagnostic {

    private final Logger log;
    private final String module;

    public Diagnostic(final String area, final String module) {
        this.log = Logger.getLogger("diagnostic." + area);
        this.module = module;
    }

    public void addEntry(final int code, final String codeName, final int codeExtended, final String text) {
        log.info(module + ": " + code + " " + codeName + " (" + codeExtended + "): " + text);
    }

    public void close() {
        log.fine(module + ": diagnostic closed");
    }
}
