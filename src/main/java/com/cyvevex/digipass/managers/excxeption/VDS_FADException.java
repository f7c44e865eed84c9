/*
 * Adds nothing to VDS_Exception; the message and no-argument constructors leave the error code at
 * 0.
 */
package com.cyvevex.digipass.managers.excxeption;

/**
 * The Class VDS_FADException.
 */
public class VDS_FADException extends VDS_Exception {

    public VDS_FADException(int errCode) {
        super(errCode);
    }

    public VDS_FADException() {
        super();
    }

    public VDS_FADException(String message) {
        super(message);
    }
}
