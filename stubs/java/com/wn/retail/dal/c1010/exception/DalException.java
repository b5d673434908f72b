// Stand-in for the outside ccTalk device access library (com.wn.retail.dal.c1010.exception): error
// of the device access layer.
package com.wn.retail.dal.c1010.exception;

public class DalException extends Exception {

    public DalException(final int errorCode, final String message) {
        super(message);
    }

    public DalException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
    }
}
