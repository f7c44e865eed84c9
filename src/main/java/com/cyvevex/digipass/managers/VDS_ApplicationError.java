/*
 * Carries the outcome of an application-manager operation: an int error code where 0 (SUCCESS)
 * means success, the DigipassOutput on success, and an attempts-left count for PIN failures.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DigipassOutput;

public class VDS_ApplicationError {

    public static final int SUCCESS = 0;

    private int errorCode;
    private DigipassOutput output;
    /**
     * attemptsLeft stays 0 unless the two-argument constructor sets it.
     */
    private int attemptsLeft;

    public VDS_ApplicationError(int errorCode) {
        this.errorCode = errorCode;
    }

    public VDS_ApplicationError(int errorCode, int attemptsLeft) {
        this.errorCode = errorCode;
        this.attemptsLeft = attemptsLeft;
    }

    public VDS_ApplicationError(DigipassOutput digipassOutput) {
        // A non-zero output error code is copied and the output itself is dropped, so getOutput
        // returns null on failure.
        if (digipassOutput.getErrorCode() != 0) {
            //the operation failed
            errorCode = digipassOutput.getErrorCode();
        } else {
            //the operation succeeded
            output = digipassOutput;
            errorCode = SUCCESS;
        }
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public DigipassOutput getOutput() {
        return output;
    }

    public void setOutput(DigipassOutput output) {
        this.output = output;
    }
}
