package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import java.util.concurrent.ExecutorService;

/**
 * Common part of the senders: configuration, the shared executor and the reporting to the callbacks.
 */
public abstract class NotificationSenderBase {

    protected final NotificationSDKServerCredentials credentials;
    protected final NotificationSDKServerSettings settings;
    protected final NotificationSDKServerCallbacks callbacks;
    /**
     * Not final, because setExecutor can replace it. Each send reads the field when it is
     * submitted.
     */
    protected ExecutorService executor;

    protected NotificationSenderBase(final NotificationSDKServerCredentials credentials, final NotificationSDKServerSettings settings, final NotificationSDKServerCallbacks callbacks, final ExecutorService executor) {
        this.credentials = credentials;
        this.settings = settings;
        this.callbacks = callbacks;
        this.executor = executor;
    }

    /**
     * Applies only to sends submitted after the call. Tasks already queued stay on the previous
     * executor.
     */
    public void setExecutor(final ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Checks that the credentials needed by this sender are present.
     * @throws NotificationSDKServerException If they are not.
     */
    abstract void validateConfiguration() throws NotificationSDKServerException;

    /**
     * Reports a successful send; an exception thrown by the callback is ignored.
     */
    void notifySuccess(final SendAttempt attempt) {
        try {
            // In AndroidNotificationSender this runs on the executor thread, so callbacks may be
            // called concurrently from several threads.
            callbacks.onNotificationSent(attempt.getTrackingId(), attempt.getDeviceId());
        } catch (Exception e) {
            // the callback's own error does not stop the sender.
        }
    }

    /**
     * Reports a failed send; an exception thrown by the callback is ignored.
     */
    void notifyFailure(final SendAttempt attempt, final NotificationSDKServerException exception) {
        try {
            // The code of the exception tells the cause, for example -5425 for a device token that
            // is not registered.
            callbacks.onNotificationFailed(attempt.getTrackingId(), attempt.getDeviceId(), exception);
        } catch (Exception e) {
            // the callback's own error does not stop the sender.
        }
    }
}
