/*
 * Tests the push notification client under Robolectric. Registration is tested with FCM, where
 * Play services and Firebase are replaced by Mockito static mocks, and with GCM, covering the
 * encoded identifier each returns and the error codes. Received messages become a posted
 * notification or a started activity, depending on process importance, and a tapped notification's
 * intent is read back. The last test sends through NotificationSDKServer to an FcmSendEndpoint and
 * feeds the delivered data back into the client. This ties the server's decoding of client
 * identifiers and its message keys to what the client reads. setUp resets two static singletons
 * and gives the active network internet capability, so every test starts unconfigured and online.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import fcm.FcmSendEndpoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The push notification client jobs (013/014) under Robolectric, with the manifest, icon and properties of android/. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSDKClientTest {

	/**
	 * Intent extra under which tapped and started intents carry the message payload.
	 */
	private static final String PAYLOAD = "com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// NotificationConfig and NotificationSettings are static singletons: start each test unconfigured.
		for (Class<?> c : new Class<?>[] {NotificationConfig.class, NotificationSettings.class}) {
			// Sets the private static field to null through reflection. Otherwise configuration
			// loaded by an earlier test would carry over, and the unconfigured-assets case could
			// not produce its error.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// Capabilities holding only INTERNET are attached to the active network. The offline cases
		// later replace them with an empty set.
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** Registers with FCM; Play services and the token are answered here (they need Google's servers). */
	private List<Object> registerFcm(Context context, Task<String> token) {
		List<Object> results = new ArrayList<>();
		// Play services must report SUCCESS. The unmocked registration in
		// fcmRegistrationErrorsReachTheListener shows that Robolectric otherwise leads to -5458.
		GoogleApiAvailability availability = mock(GoogleApiAvailability.class);
		when(availability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
		FirebaseMessaging messaging = mock(FirebaseMessaging.class);
		when(messaging.getToken()).thenReturn(token);
		// The static mocks last only inside this block, so the listener has to be called before it
		// closes.
		try (MockedStatic<GoogleApiAvailability> a = mockStatic(GoogleApiAvailability.class);
				MockedStatic<FirebaseMessaging> m = mockStatic(FirebaseMessaging.class)) {
			a.when(GoogleApiAvailability::getInstance).thenReturn(availability);
			m.when(FirebaseMessaging::getInstance).thenReturn(messaging);
			NotificationSDKClient.registerNotificationService(context, new NotificationSDKClient.NotificationSDKClientListener() {
				public void onRegistrationSuccess(String registrationResult) {
					results.add(registrationResult);
				}

				public void onException(NotificationSDKClientException e) {
					results.add(e.getErrorCode());
				}
			});
			// Idling delivers the token task's result and the listener call while the static mocks
			// are still active.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Holds either the registration string or the Integer error code, so tests compare it with
		// a singleton list.
		return results;
	}

	/**
	 * Returns the thrown code. A normal return becomes an AssertionError, and any other exception
	 * propagates.
	 */
	private static int code(ThrowingRunnable r) {
		try {
			r.run();
		} catch (NotificationSDKClientException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("no NotificationSDKClientException");
	}

	/**
	 * A local functional interface, so lambdas may throw the checked
	 * NotificationSDKClientException.
	 */
	private interface ThrowingRunnable {
		void run() throws NotificationSDKClientException;
	}

	@Test
	public void registersWithFcmAndGivesEncodedIdentifier() {
		// The ö takes two bytes in UTF-8, so the 9-character token is 10 bytes long and the length
		// field is 000A rather than 0009.
		String token = "fcm-tök:1";
		byte[] bytes = token.getBytes(StandardCharsets.UTF_8);
		// Expected identifier: the fixed prefix "0101000301", then "02", four hex digits of the
		// UTF-8 byte length, then the token in Base64 without line breaks.
		assertEquals(Collections.singletonList("0101000301" + "02" + String.format("%04X", bytes.length) + Base64.encodeToString(bytes, Base64.NO_WRAP)),
				registerFcm(app, Tasks.forResult(token)));
	}

	@Test
	public void fcmRegistrationErrorsReachTheListener() throws IOException {
		// With FCM, a null context is reported to the listener as -5457 instead of being thrown.
		assertEquals(Collections.singletonList(-5457), registerFcm(null, Tasks.forResult("t")));
		// Every asset open fails with IOException. The ContextWrapper hands out this AssetManager
		// while delegating everything else to the application, and registration ends in -5460.
		AssetManager noFile = mock(AssetManager.class);
		when(noFile.open(anyString())).thenThrow(new IOException());
		Context unconfigured = new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return noFile;
			}
		};
		assertEquals(Collections.singletonList(-5460), registerFcm(unconfigured, Tasks.forResult("t")));

		// A token task failing with IOException also gives -5460, and a null token gives -5453.
		assertEquals(Collections.singletonList(-5460), registerFcm(app, Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"))));
		assertEquals(Collections.singletonList(-5453), registerFcm(app, Tasks.forResult(null)));

		List<Object> results = new ArrayList<>();
		// Without the mocks the listener already has its result without any idling, so this error
		// arrives before registerNotificationService returns.
		NotificationSDKClient.registerNotificationService(app, new NotificationSDKClient.NotificationSDKClientListener() {
			public void onRegistrationSuccess(String registrationResult) {
				results.add(registrationResult);
			}

			public void onException(NotificationSDKClientException e) {
				results.add(e.getErrorCode());
			}
		});
		assertEquals("no Play services on the device", Collections.singletonList(-5458), results);

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Empty capabilities remove INTERNET, which gives -5456.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		assertEquals(Collections.singletonList(-5456), registerFcm(app, Tasks.forResult("t")));
	}

	@Test
	public void registersWithGcmAndGivesEncodedIdentifier() throws Exception {
		// The GCM overload takes a sender ID, returns the identifier directly and throws its
		// errors. Unavailable Play services give -5459 here, not -5458 as in the FCM listener
		// case.
		assertEquals("no Play services on the device", -5459, code(() -> NotificationSDKClient.registerNotificationService(app, "1")));
		try (MockedStatic<GooglePlayServicesUtil> util = mockStatic(GooglePlayServicesUtil.class)) {
			util.when(() -> GooglePlayServicesUtil.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
			String encoded = NotificationSDKClient.registerNotificationService(app, "123456789012");
			// The prefix "0100000101" plus "02" is 12 characters, which is why the rest is
			// compared from index 12.
			assertTrue(encoded, encoded.startsWith("0100000101" + "02"));
			// Registers the same sender again to learn the ID. The comparison holds only if
			// register returns the same ID for the same sender each time.
			byte[] id = GoogleCloudMessaging.getInstance(app).register("123456789012").getBytes(StandardCharsets.UTF_8);
			// Unlike FCM, the ID bytes are hex-encoded through UtilitiesSDK.bytesToHexa, after the
			// same four-digit byte length.
			assertEquals(String.format("%04X", id.length) + UtilitiesSDK.bytesToHexa(id), encoded.substring(12));
			// An empty sender ID gives -5458, a null context -5457 and no active network -5456.
			assertEquals(-5458, code(() -> NotificationSDKClient.registerNotificationService(app, "")));
			assertEquals(-5457, code(() -> NotificationSDKClient.registerNotificationService(null, "1")));
			// Here the connection is removed by clearing the active NetworkInfo, not by emptying
			// the capabilities as in the FCM case.
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
			assertEquals(-5456, code(() -> NotificationSDKClient.registerNotificationService(app, "1")));
		}
	}

	private void setForeground(boolean foreground) {
		// The shadow ActivityManager reports only this process. Its importance decides whether a
		// message posts a notification (cached) or starts an activity (foreground).
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = Process.myPid();
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
	}

	/** Hands an FCM data message to the service as Firebase would. */
	private void receiveFcm(Map<String, String> data) {
		// Built through Robolectric's service lifecycle so it has a context. Calling
		// onMessageReceived directly runs the handling synchronously.
		NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
	}

	/**
	 * The base message has title, subject and payload. Extra pairs add keys or replace them, and a
	 * null value stays in the map, as the untitled case uses.
	 */
	private static Map<String, String> message(String... extra) {
		Map<String, String> data = new HashMap<>();
		data.put("title", "Sign in");
		data.put("subject", "Confirm the login");
		data.put("vascoPayload", "payload-1");
		// Reads pairs, so an odd number of extras would fail on the missing value.
		for (int i = 0; i < extra.length; i += 2) {
			data.put(extra[i], extra[i + 1]);
		}
		return data;
	}

	private List<Notification> posted() {
		// All notifications posted so far in this test.
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void fcmMessagePostsNotificationOrStartsActivity() {
		setForeground(false);
		// With notificationId 7 and headsUp 1, the notification goes to the channel named package
		// + ".high", and a channel named after the package also exists.
		receiveFcm(message("notificationId", "7", "headsUp", "1"));
		List<Notification> posted = posted();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Sign in", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Confirm the login", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
		assertEquals(app.getPackageName() + ".high", n.getChannelId());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()));

		// The untitled message posts nothing, so the count stays 1.
		receiveFcm(message("title", null));
		assertEquals("a message without title is dropped", 1, posted().size());

		setForeground(true);
		// In the foreground no notification is added. An activity is started instead, carrying the
		// payload, a MIME type and the foreground flag.
		receiveFcm(message());
		assertEquals(1, posted().size());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("payload-1", started.getStringExtra(PAYLOAD));
		assertEquals("application/vnd.cyvevex.notification", started.getType());
		assertTrue(NotificationSDKClient.isForegroundNotification(started));
	}

	@Test
	public void readsTappedNotificationIntent() throws Exception {
		setForeground(false);
		receiveFcm(message("account", "42"));
		// getSavedIntent returns the intent wrapped in the PendingIntent, which is what the app
		// receives on a tap.
		Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
		assertTrue(NotificationSDKClient.isVASCONotification(tapped));
		assertEquals("payload-1", NotificationSDKClient.parseVASCONotification(tapped));
		// Only the extra key is returned; title, subject and payload are not treated as custom
		// attributes.
		assertEquals(Collections.singletonMap("account", "42"), NotificationSDKClient.getCustomAttributes(tapped));
		assertFalse(NotificationSDKClient.isForegroundNotification(tapped));
		// The intent is limited to the app's own package.
		assertEquals(app.getPackageName(), tapped.getPackage());
	}

	@Test
	public void readingAnIntentWithoutNotificationFails() throws Exception {
		// The boolean check returns false for null or an empty intent. Parsing and reading
		// attributes throw instead: -5454 for null and -5455 for an intent without a notification.
		assertFalse(NotificationSDKClient.isVASCONotification(null));
		assertFalse(NotificationSDKClient.isVASCONotification(new Intent()));
		assertEquals(-5454, code(() -> NotificationSDKClient.parseVASCONotification(null)));
		assertEquals(-5455, code(() -> NotificationSDKClient.parseVASCONotification(new Intent())));
		assertEquals(-5454, code(() -> NotificationSDKClient.getCustomAttributes(null)));
		assertEquals(-5455, code(() -> NotificationSDKClient.getCustomAttributes(new Intent())));
	}

	@Test
	public void gcmMessageIsReceivedAndPostsNotification() {
		// A GCM RECEIVE broadcast addressed to the app. The receiver declared in the test manifest
		// forwards it as a started service, which is checked next.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		gcm.putExtra("title", "Sign in").putExtra("subject", "Confirm the login").putExtra("vascoPayload", "payload-2");
		app.sendOrderedBroadcast(gcm, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());

		// onHandleIntent is called directly, so the service handles the intent on the test thread.
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, toService).create().get();
		service.onHandleIntent(toService);
		List<Notification> posted = posted();
		assertEquals(1, posted.size());
		assertEquals("Sign in", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Confirm the login", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("payload-2", tapped.getStringExtra(PAYLOAD));
		assertEquals(app.getPackageName(), tapped.getPackage());

		// An intent with the REGISTRATION action is not a message, so nothing new is posted.
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION"));
		assertEquals("not a GCM message", 1, posted().size());
	}

	@Test
	public void serverReachesClientMadeIdentifiersWithTheKeysTheClientReads() throws Exception {
		// The two identifiers are made by the client exactly as in the registration tests, one FCM
		// and one GCM.
		String fcmId = (String) registerFcm(app, Tasks.forResult("fcm-tök:2")).get(0);
		String gcmId;
		try (MockedStatic<GooglePlayServicesUtil> util = mockStatic(GooglePlayServicesUtil.class)) {
			util.when(() -> GooglePlayServicesUtil.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
			gcmId = NotificationSDKClient.registerNotificationService(app, "123456789012");
		}
		// Synchronized so that server callbacks from other threads can add outcomes safely.
		List<Object> outcomes = Collections.synchronizedList(new ArrayList<>());
		try (FcmSendEndpoint endpoint = new FcmSendEndpoint("server-key")) {
			// The stand-in delivers only to these tokens: each identifier must decode to its token on the server.
			endpoint.registerToken("fcm-tök:2");
			// The endpoint accepts the GCM ID that the client encoded into gcmId.
			endpoint.registerToken(GoogleCloudMessaging.getInstance(app).register("123456789012"));
			NotificationSDKServerCredentials credentials = new NotificationSDKServerCredentials();
			credentials.setAndroidServerKey("server-key");
			NotificationSDKServerSettings settings = new NotificationSDKServerSettings();
			settings.setAndroidServerUrl(endpoint.getUrl());
			// Records the identifier on success and the error code on failure, so a failed outcome
			// shows its code in the assertion message.
			NotificationSDKServer server = new NotificationSDKServer(credentials, settings, new NotificationSDKServerCallbacks() {
				public void onNotificationSent(int trackingIdentifier, String id) {
					outcomes.add(id);
				}

				public void onNotificationFailed(int trackingIdentifier, String id, NotificationSDKServerException e) {
					outcomes.add(e.getErrorCode());
				}
			});
			com.cyvevex.digipass.sdk.utils.notification.server.Notification sent = new com.cyvevex.digipass.sdk.utils.notification.server.Notification("Sign in", "Confirm the login", "payload-3");
			sent.setIdentifier(9);
			sent.setAndroidHeadsUp(true);
			// Integer 42 on the server arrives as the string "42" in the client's attributes.
			sent.getCustomAttributes().put("account", 42);
			server.sendNotification(fcmId, sent);
			server.sendNotification(gcmId, sent);
			// Blocks until both sends finish, so outcomes is complete before it is checked.
			server.awaitSendTerminationAndFinish();
			assertEquals(2, outcomes.size());
			assertTrue(outcomes.toString(), outcomes.containsAll(List.of(fcmId, gcmId)));

			Map<String, String> data = new HashMap<>();
			// Converts the first delivered payload into the string map a RemoteMessage carries.
			// The cast assumes every delivered value is a String.
			endpoint.getDelivered().get(0).forEach((key, value) -> data.put(key, (String) value));
			setForeground(false);
			receiveFcm(data);
		}
		// Looked up by tag, the client package name, and by ID 9 from setIdentifier. Heads-up
		// sending gives the ".high" channel.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("com.cyvevex.digipass.sdk.utils.notification.client", 9);
		assertEquals("Sign in", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Confirm the login", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getPackageName() + ".high", shown.getChannelId());
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("payload-3", NotificationSDKClient.parseVASCONotification(tapped));
		// The server-side Integer 42 comes back as the string "42".
		assertEquals(Collections.singletonMap("account", "42"), NotificationSDKClient.getCustomAttributes(tapped));
	}
}
