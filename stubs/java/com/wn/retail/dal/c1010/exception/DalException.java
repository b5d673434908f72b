// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.exception): error
// of the device access layer, with an error code.
package com.wn.retail.dal.c1010.exception;

public class DalException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public DalException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DalException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
