package com.cyvevex.digipass.sdk.utils.notification.client.constants;

/**
 * Class NotificationSDKClientErrorCodes. This class list all error codes used by the Notification SDKClient.
 */
public class NotificationSDKClientErrorCodes {
	
	/**
	 * Internal error.
	 */
	public final static int INTERNAL_ERROR = -5450;

	/**
	 * The Vasco Notification Identifier has an incorrect format.
	 */
	public final static int VASCO_NOTIFICATION_IDENTIFIER_INCORRECT_FORMAT = -5451;

	/**
	 * The Vasco Notification Identifier is null
	 */
	public final static int VASCO_NOTIFICATION_IDENTIFIER_NULL = -5452;

	/**
	 * The Vasco Notification Identifier is invalid (null, empty, not set).
	 */
	public final static int VASCO_NOTIFICATION_IDENTIFIER_INVALID = -5453;

	/**
	 * The notification is null.
	 */
	public final static int NOTIFICATION_NULL = -5454;

	/**
	 * The notification is invalid.
	 */
	public final static int NOTIFICATION_INVALID = -5455;

	/**
	 * The network is not available.
	 */
	public final static int NETWORK_NOT_AVAILABLE = -5456;

	/**
	 * The context is null.
	 */
	public final static int CONTEXT_NULL = -5457;

	/**
	 * The sender ID is null or empty.
	 */
	public final static int PROJECT_NUMBER_NULL_OR_EMPTY = -5458;

	/**
	 * The Google Play services are not available.
	 */
	public final static int GOOGLEPLAYSERVICES_NOT_AVAILABLE = -5459;
	
	/**
	 * The properties file is not found or is invalid.
	 */
	public final static int PROPERTIES_FILE_ERROR = -5460;
}
