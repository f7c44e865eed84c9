package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.obfuscated.AndroidNotificationSender;
import com.cyvevex.digipass.sdk.utils.notification.server.obfuscated.ApnsNotificationSender;
import com.cyvevex.digipass.sdk.utils.notification.server.obfuscated.DeviceToken;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The Notification SDK for servers sends push notifications to Android and iOS devices.
 * <p>
 * The Notification SDK for servers version is {@value #VERSION}.
 */
public class NotificationSDKServer {

    /*
     * CONSTANTS
     */
    /**
     * Notification SDK for servers version.
     */
    public static final String VERSION = "4.33.0";

    /**
     * Maximum payload length of an Android notification.
     */
    public static final int MAX_PAYLOAD_LENGTH_ANDROID = 4096;

    /**
     * Maximum payload length of an iOS notification.
     */
    public static final int MAX_PAYLOAD_LENGTH_IOS = 4096;
    
    /*
     * ATTRIBUTES
     */
    private final NotificationSDKServerSettings settings;
    /**
     * Replaced by awaitSendTermination, so it is not final; the senders get the new one through
     * setExecutor.
     */
    private ExecutorService executor;
    private AndroidNotificationSender androidSender;
    private ApnsNotificationSender iosSender;
    private boolean terminated;
    
    /*
     * PUBLIC
     */
    /**
     * Creates an instance of the SDK with the specified credentials, settings and callbacks.
     * 
     * @param credentials The credentials of the SDK.
     * @param settings The settings of the SDK.
     * @param callbacks The callbacks to be notified of the SDK events.
     * @throws NotificationSDKServerException Thrown with error code -5409 if the settings are invalid.
     */
    public NotificationSDKServer(
            NotificationSDKServerCredentials credentials, 
            NotificationSDKServerSettings settings, 
            NotificationSDKServerCallbacks callbacks
    ) throws NotificationSDKServerException {
        // Check settings.
        if (settings == null) settings = new NotificationSDKServerSettings();
        // - Threads.
        if (settings.getThreadMaxNumber() <= 0) throw new NotificationSDKServerException(-5409);
        // - Timeouts.
        if (settings.getTerminateTimeout() <= 0) throw new NotificationSDKServerException(-5409);
        // All three values must be strictly positive; zero is rejected just like a negative value.
        if (settings.getConnectionTimeout() <= 0) throw new NotificationSDKServerException(-5409);
        // - Proxy.
        NotificationSDKServerProxyTypes type = settings.getProxyType();
        // Any other proxy type, including null, is rejected.
        if (type != NotificationSDKServerProxyTypes.NO_PROXY && type != NotificationSDKServerProxyTypes.HTTP && type != NotificationSDKServerProxyTypes.SOCKS) {
            throw new NotificationSDKServerException(-5409);
        }
        String hostname = settings.getProxyHostname();
        // A null hostname skips resolution. Otherwise the name must resolve at construction time,
        // and any lookup failure is reported as -5409 with the cause attached.
        if (hostname != null) {
            try {
                InetAddress.getByName(hostname); // Fails if the hostname cannot be resolved.
            } catch (Exception e) {
                throw new NotificationSDKServerException(-5409, e);
            }
        }
        // The port is checked even for NO_PROXY, so the settings must always carry a positive
        // port.
        if (settings.getProxyPort() <= 0) throw new NotificationSDKServerException(-5409);

        // Initialise attributes.
        this.settings = settings;
        // Settings are only stored after every check passes, so a rejected configuration never
        // creates a thread pool.
        this.terminated = false;

        // Launch the fixed pool of threads
        this.executor = Executors.newFixedThreadPool(settings.getThreadMaxNumber());

        // Create SDK components.
        this.androidSender = new AndroidNotificationSender(credentials, settings, callbacks, executor);
        // Both senders share one executor, so the thread limit is shared across Android and iOS
        // sends.
        this.iosSender = new ApnsNotificationSender(credentials, settings, callbacks, executor);
    }

    /**
     * Validate a Notification by ensuring that its title, subject and content are not null,
     * and that an iOS title contains no line feed.
     *
     * @param notification  notification to validate
     * @param platformName  platform name where the notification will be sent
     * @throws NotificationSDKServerException   if the Notification is not valid
     */
    private static void validateNotification(Notification notification, NotificationSDKServerPlatformNames platformName)
            throws NotificationSDKServerException
    {
        // Checked in this order, so the first missing field decides the error code: -5414 null
        // notification, -5415 title, -5416 iOS line feed, -5417 subject, -5418 content.
        if ( notification == null )
        {
            throw new NotificationSDKServerException(-5414);
        }

        if ( notification.getTitle() == null )
        {
            throw new NotificationSDKServerException(-5415);
        }

        if ( platformName == NotificationSDKServerPlatformNames.IOS && notification.getTitle().indexOf('\n') != -1 )
        {
            throw new NotificationSDKServerException(-5416);
        }

        if ( notification.getSubject() == null )
        {
            throw new NotificationSDKServerException(-5417);
        }

        if ( notification.getContent() == null )
        {
            throw new NotificationSDKServerException(-5418);
        }
    }


    /**
     * Returns the platform name of the device identified by the given VASCO notification identifier.
     * 
     * @param vascoNotificationIdentifier a VASCO notification identifier.
     * @return The platform name of the device identified by the given VASCO notification identifier.
     * @throws NotificationSDKServerException If the given VASCO notification identifier cannot be parsed.
     */
    public static NotificationSDKServerPlatformNames getPlatformName(String vascoNotificationIdentifier) throws NotificationSDKServerException {
        // Platform id 1 is Android and 2 is iOS; any other id maps to UNKNOWN rather than
        // throwing. Identifiers that cannot be parsed throw from fromIdentifier.
        switch (DeviceToken.fromIdentifier(vascoNotificationIdentifier).getPlatformId()) {
            case 1: return NotificationSDKServerPlatformNames.ANDROID;
            case 2: return NotificationSDKServerPlatformNames.IOS;
            default: return NotificationSDKServerPlatformNames.UNKNOWN;
        }
    }
    
    /**
     * Returns the payload length of the given Notification for the given platform.
     * 
     * @param notification The notification to get the payload length.
     * @param platformName The platform where the notification will be sent.
     * @return The payload length of the given Notification for the given platform, or -1 for another platform.
     * @throws NotificationSDKServerException If the given Notification is invalid.
     */
    public static int getPayloadLength(Notification notification, NotificationSDKServerPlatformNames platformName) throws NotificationSDKServerException {
        // Validation comes first, so an invalid notification throws even for a platform whose
        // length would be -1.
        validateNotification(notification, platformName);

        // Stays -1 for UNKNOWN or any platform other than ANDROID and IOS.
        int result = -1;
        switch (platformName) {
            case ANDROID: result = AndroidNotificationSender.measurePayloadSize(notification); break;
            case IOS: result = ApnsNotificationSender.measurePayloadSize(notification); break;
        }
        return result;
    }
    
    /**
     * Returns whether the SDK is not able to send notifications. It will be the case
     * while the SDK is terminating or once it has been finished (awaitSendTerminationAndFinish).
     * 
     * @return Whether the SDK can no longer send notifications.
     */
    private boolean isUnavailable() {
        // Nulled senders mean awaitSendTerminationAndFinish ran; terminated alone means a
        // termination is in progress or did not complete.
        return terminated || androidSender == null || iosSender == null;
    }
    
    /**
     * Send a notification to the specified device.
     * @param vascoNotificationIdentifier The VASCO notification identifier of the device to be notified.
     * @param notification The notification to be sent.
     * @throws NotificationSDKServerException Thrown with error code -5427 if the SDK is unavailable,
     *         with error code -5403 if the platform of the identifier is unknown,
     *         and with error code -5400 if an internal exception occurs.
     */
    public void sendNotification(String vascoNotificationIdentifier, Notification notification) throws NotificationSDKServerException {
        // Check that the SDK is not terminated.
        if (isUnavailable()) throw new NotificationSDKServerException(-5427);
            
        try {
            // Check the device token.
            DeviceToken deviceToken = DeviceToken.fromIdentifier(vascoNotificationIdentifier);

            // Check the validity of a notification.
            NotificationSDKServerPlatformNames platform = getPlatformName(vascoNotificationIdentifier);
            // The platform is worked out before validation because iOS titles may not contain a
            // line feed. An unknown platform passes validation and is rejected below with -5403.
            validateNotification(notification, platform);

            // Send notification.
            switch (deviceToken.getPlatformId()) {
                case 2:
                    iosSender.sendToDevice(deviceToken, notification);
                    break;
                case 1:
                    androidSender.sendToDevice(deviceToken, notification);
                    break;
                default:
                    throw new NotificationSDKServerException(-5403);
            }
        } catch (NotificationSDKServerException e) {
            // SDK exceptions keep their own error code; any other exception is wrapped as -5400.
            throw e;
        } catch (Exception e) {
            throw new NotificationSDKServerException(-5400, e);
        }
    }
    
    /**
     * Waits for the notifications being sent to terminate, then restarts the thread pool
     * so that the SDK can send notifications again.
     * @throws InterruptedException An Interrupted exception occurred while waiting for the termination
     *         of the sending of the notifications.
     * @throws NotificationSDKServerException Thrown with error code -5427 if the SDK is unavailable.
     */
    public synchronized void awaitSendTermination() throws InterruptedException, NotificationSDKServerException {
        // Throws -5427 if the SDK is already terminated or finished, so a finished SDK cannot be
        // revived here. If termination fails, terminated stays true and no new pool is built.
        terminate(false);

        // Recreate the threads.
        executor = Executors.newFixedThreadPool(settings.getThreadMaxNumber());
        // Both senders must receive the new pool; otherwise they would keep submitting to the
        // shut-down executor.
        androidSender.setExecutor(executor);
        iosSender.setExecutor(executor);

        // Still available.
        terminated = false;
    }
    
    /**
     * Sets terminated before shutting down, so sendNotification rejects new sends with -5427 while
     * the pool drains. With permanently true, both senders are nulled even when waiting fails, so
     * the SDK stays unavailable afterwards.
     */
    private synchronized void terminate(boolean permanently) throws InterruptedException, NotificationSDKServerException {
        if (isUnavailable()) throw new NotificationSDKServerException(-5427);
        
        terminated = true;
        executor.shutdown();
        try {
            // If the pool has not drained within the terminate timeout (milliseconds), running
            // sends are interrupted with shutdownNow instead of waiting longer.
            if (!executor.awaitTermination(settings.getTerminateTimeout(), TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting still forces the pool down, then the interrupt is passed
            // on to the caller.
            executor.shutdownNow();
            throw e;
        } finally {
            // Runs in finally so a permanent stop clears the Android sender even when the wait is
            // interrupted. The iOS sender's shutdown is then skipped and it is nulled neither, but
            // isUnavailable already reports true.
            if (permanently) androidSender = null;
        }
        try {
            // The iOS sender gets its own shutdown call, told whether the stop is permanent; the
            // Android sender only shares the executor, which is already stopped.
            iosSender.shutdown(permanently);
        } finally {
            if (permanently) iosSender = null;
        }
    }
    
    /**
     * Waits for the notifications being sent to terminate and turns off the SDK.
     * @throws InterruptedException An Interrupted exception occurred while waiting for the termination
     *         of the sending of the notifications.
     * @throws NotificationSDKServerException Thrown with error code -5427 if the SDK is unavailable.
     */
    public synchronized void awaitSendTerminationAndFinish() throws InterruptedException, NotificationSDKServerException {
        terminate(true);
    }
}
