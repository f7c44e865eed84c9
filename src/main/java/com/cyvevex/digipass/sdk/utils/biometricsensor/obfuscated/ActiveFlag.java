package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

/**
 * A mutable flag with no synchronisation, shared between the authenticator and its callbacks on
 * the main thread.
 */
class ActiveFlag {

    private boolean authenticating = false; //NOSONAR

    boolean isActive() {
        return authenticating;
    }

    void activate() {
        authenticating = true;
    }

    void deactivate() {
        authenticating = false;
    }

}
