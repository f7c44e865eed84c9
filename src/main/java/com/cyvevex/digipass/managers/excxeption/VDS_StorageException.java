/*
 * Adds nothing to VDS_Exception; its message and no-argument constructors leave getErrorCode
 * returning 0, the SUCCESS value.
 */
package com.cyvevex.digipass.managers.excxeption;

/**
 * The Class VDS_StorageException.
 */
public class VDS_StorageException extends VDS_Exception {

    public VDS_StorageException(int errCode) {
        super(errCode);
    }

    public VDS_StorageException() {
        super();
    }

    public VDS_StorageException(String message) {
        super(message);
    }
}
