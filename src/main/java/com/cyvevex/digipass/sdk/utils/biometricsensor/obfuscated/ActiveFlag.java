/*
 * Holds one boolean shared by BiometricAuthenticator and BiometricPromptCallback: cancel() sets
 * it, and the callback reads and clears it when ERROR_CANCELED arrives.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

class ActiveFlag {

    private boolean cancelRequested = false; //NOSONAR

    boolean isActive() {
        return cancelRequested;
    }

    void activate() {
        cancelRequested = true;
    }

    void deactivate() {
        cancelRequested = false;
    }

}
