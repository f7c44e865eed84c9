/*
 * Runs the notification server end to end against Pushy's MockApnsServer and an FCM endpoint, both
 * on the loopback address, and checks what reaches them and which callbacks fire. A one-time setup
 * builds a self-signed EC certificate for the mock APNs server and a separate EC signing key for
 * the iOS credentials. Before each test both endpoints start on fresh ports, and newServer points
 * the server at them. Send results arrive asynchronously on server threads and are collected in
 * blocking queues that tests poll with a time bound. After each test the server is finished before
 * the endpoints shut down.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.UnregisteredDeviceTokenException;
import fcm.FcmSendEndpoint;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server's jobs against Pushy's MockApnsServer and the FCM stand-in, both on 127.0.0.1.
 */
public class NotificationSDKServerTest {

    private static final String IOS_TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Replacing every '0' with 'f' keeps the 64 hex digits but yields a different token, which the
     * mock APNs handler rejects as unregistered.
     */
    private static final String UNREGISTERED_IOS_TOKEN = IOS_TOKEN.replace('0', 'f');
    /** iOS: version 00, platform 02, hex of the 32-byte token. */
    private static final String IOS_ID = "0100000102020020" + IOS_TOKEN;
    /** As the FCM client encodes "tok": version 01, platform 01, Base64. */
    private static final String FCM_ID = "0101000301020003" + Base64.getEncoder().encodeToString("tok".getBytes(StandardCharsets.UTF_8));
    /** As the GCM client encodes "tok": version 00, platform 01, hex. */
    private static final String GCM_ID = "0100000101020003746F6B";

    /**
     * Set once by makeKeys and shared by all tests; the certificate path serves both as the mock
     * server's identity and as what the client is told to trust.
     */
    private static String certPemPath;
    private static File keyPem;
    /**
     * PEM text of a PKCS#8 EC private key, generated apart from the TLS key, that newServer passes
     * as the iOS signing key.
     */
    private static String p8Key;

    private FcmSendEndpoint fcm;
    private MockApnsServer apns;
    private int apnsPort;
    /**
     * Filled by the mock APNs handler on its own threads; the blocking queue lets a test wait with
     * a timeout for a payload.
     */
    private final BlockingQueue<String> apnsPayloads = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> outcomes = new LinkedBlockingQueue<>();
    /**
     * Each callback stores a triple {tracking id, identifier, error code or null}, so
     * Arrays.toString gives e.g. "[7, <id>, null]" on success.
     */
    private final NotificationSDKServerCallbacks callbacks = new NotificationSDKServerCallbacks() {
        public void onNotificationSent(int trackingIdentifier, String id) {
            outcomes.add(new Object[] {trackingIdentifier, id, null});
        }
        public void onNotificationFailed(int trackingIdentifier, String id, NotificationSDKServerException e) {
            outcomes.add(new Object[] {trackingIdentifier, id, e.getErrorCode()});
        }
    };
    private NotificationSDKServer server;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // A 256-bit EC generator; it makes both the TLS key pair and, at the end, the separate
        // signing key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair tls = generator.generateKeyPair();
        // A self-signed certificate for the mock server, for 127.0.0.1.
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        // The same algorithm identifier is written into the TBS structure and into the outer
        // certificate, as X.509 requires the two to match.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        tbsGenerator.setSerialNumber(new ASN1Integer(1));
        tbsGenerator.setSignature(algorithm);
        tbsGenerator.setIssuer(new X500Name("CN=localhost"));
        tbsGenerator.setSubject(new X500Name("CN=localhost"));
        // The validity runs from 24 hours before now (86400000 ms) to 24 hours after, so small
        // clock differences cannot make the certificate not yet valid.
        tbsGenerator.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbsGenerator.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(tls.getPublic().getEncoded()));
        tbsGenerator.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}).getEncoded())));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(tls.getPrivate());
        signature.update(tbs.getEncoded());
        // Builds Certificate ::= SEQUENCE {tbsCertificate, signatureAlgorithm, signatureValue} by
        // hand, with the signature computed over the DER bytes of the TBS part.
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        // Temporary files are removed when the JVM exits.
        File certPem = File.createTempFile("apns-mock", ".pem");
        keyPem = File.createTempFile("apns-mock", ".key");
        certPem.deleteOnExit();
        keyPem.deleteOnExit();
        Files.writeString(certPem.toPath(), pem("CERTIFICATE", new DERSequence(certificate).getEncoded()));
        // getEncoded on the EC private key gives PKCS#8 DER, which is why the PEM label is
        // "PRIVATE KEY".
        Files.writeString(keyPem.toPath(), pem("PRIVATE KEY", tls.getPrivate().getEncoded()));
        certPemPath = certPem.getPath();
        p8Key = pem("PRIVATE KEY", generator.generateKeyPair().getPrivate().getEncoded());
    }

    /**
     * PEM wrapping: the MIME encoder breaks the Base64 into 64-character lines joined by "\n",
     * between BEGIN and END lines that carry the given type.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    @Before
    public void startServers() throws Exception {
        // The endpoint's key matches the Android server key in newServer. Only "tok" is
        // registered, so the test that uses "old" sees an unregistered-token failure.
        fcm = new FcmSendEndpoint("server-key");
        fcm.registerToken("tok");
        apns = new MockApnsServerBuilder()
                .setServerCredentials(new File(certPemPath), keyPem, null)
                .setHandlerFactory(session -> (headers, payload) -> {
                    // The request path ends in the device token, so only the unregistered token
                    // makes the handler throw; every other payload is queued as UTF-8 text.
                    if (headers.path().toString().endsWith(UNREGISTERED_IOS_TOKEN)) throw new UnregisteredDeviceTokenException(Instant.now());
                    apnsPayloads.add(payload.toString(StandardCharsets.UTF_8));
                })
                .build();
        // Port 0 lets the system pick a free port; the future yields the real port, which
        // newServer passes on.
        apnsPort = apns.start(0).get(10, TimeUnit.SECONDS);
    }

    @After
    public void stopServers() throws Exception {
        // Finishes the server before the endpoints close, so sends still in flight can complete. A
        // test that has already finished it makes this call throw, which is ignored.
        if (server != null) {
            try {
                server.awaitSendTerminationAndFinish();
            } catch (NotificationSDKServerException e) {
                // already finished by the test.
            }
        }
        fcm.close();
        apns.shutdown().get(10, TimeUnit.SECONDS);
    }

    /**
     * Assigns the field server as well as returning it, so stopServers can finish whatever server
     * the test made.
     */
    private NotificationSDKServer newServer() throws Exception {
        NotificationSDKServerCredentials credentials = new NotificationSDKServerCredentials();
        credentials.setAndroidServerKey("server-key");
        // The signing key is handed over as a stream of its ASCII PEM bytes.
        credentials.setiOSP8KeyStream(new ByteArrayInputStream(p8Key.getBytes(StandardCharsets.US_ASCII)));
        credentials.setiOSKeyId("KEYID12345");
        credentials.setiOSTeamId("TEAMID1234");
        NotificationSDKServerSettings settings = new NotificationSDKServerSettings();
        settings.setConnectionTimeout(5000);
        settings.setTerminateTimeout(10000);
        settings.setAndroidServerUrl(fcm.getUrl());
        // Directs the APNs client to the local mock port and has it trust the self-signed
        // certificate file.
        settings.setApnsServerMockConfiguration(new ApnsServerMockConfiguration("127.0.0.1", apnsPort, certPemPath));
        return server = new NotificationSDKServer(credentials, settings, callbacks);
    }

    private static Notification notification(int trackingIdentifier) {
        Notification notification = new Notification("Title", "Subject", "Payload");
        notification.setTrackingIdentifier(trackingIdentifier);
        notification.setiOSBundleId("com.example.app");
        return notification;
    }

    /** Waits (bounded) for the next callback: {tracking id, identifier, error code or null}. */
    private Object[] nextOutcome() throws InterruptedException {
        // The 15-second bound makes a lost callback fail the test rather than hang it.
        Object[] outcome = outcomes.poll(15, TimeUnit.SECONDS);
        if (outcome == null) fail("no callback");
        return outcome;
    }

    /**
     * The fail() call sits inside the try, but its AssertionError is not a
     * NotificationSDKServerException, so it escapes the catch and fails the test.
     */
    private static void assertCode(int code, ThrowingRunnable runnable) throws Exception {
        try {
            runnable.run();
            fail("expected " + code);
        } catch (NotificationSDKServerException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void createServerAndRejectBadSettings() throws Exception {
        // A server built from null credentials, settings and callbacks can still be created and
        // finished at once.
        new NotificationSDKServer(null, null, null).awaitSendTerminationAndFinish();

        // Each settings object changes a single field from its default, and each one must be
        // rejected with the same code -5409.
        NotificationSDKServerSettings threads = new NotificationSDKServerSettings();
        threads.setThreadMaxNumber(0);
        NotificationSDKServerSettings terminate = new NotificationSDKServerSettings();
        terminate.setTerminateTimeout(0);
        NotificationSDKServerSettings connection = new NotificationSDKServerSettings();
        connection.setConnectionTimeout(-1);
        NotificationSDKServerSettings type = new NotificationSDKServerSettings();
        type.setProxyType(null);
        NotificationSDKServerSettings port = new NotificationSDKServerSettings();
        port.setProxyPort(0);
        for (NotificationSDKServerSettings bad : new NotificationSDKServerSettings[] {threads, terminate, connection, type, port}) {
            assertCode(-5409, () -> new NotificationSDKServer(null, bad, callbacks));
        }
    }

    @Test
    public void sendToIosThroughApns() throws Exception {
        newServer();
        Notification notification = notification(7);
        server.sendNotification(IOS_ID, notification);
        assertEquals("[7, " + IOS_ID + ", null]", Arrays.toString(nextOutcome()));
        // The payload is read after the success callback; by then the handler has already queued
        // it, so a short poll is enough.
        String payload = apnsPayloads.poll(1, TimeUnit.SECONDS);
        assertTrue(payload, payload.contains("\"vascoPayload\":\"Payload\"") && payload.contains("\"title\":\"Title\""));
        // getPayloadLength for iOS must equal the UTF-8 byte count of the JSON the mock server
        // received.
        assertEquals(payload.getBytes(StandardCharsets.UTF_8).length, NotificationSDKServer.getPayloadLength(notification, NotificationSDKServerPlatformNames.IOS));

        String unregistered = "0100000102020020" + UNREGISTERED_IOS_TOKEN;
        server.sendNotification(unregistered, notification(8));
        // Delivery failures are reported through onNotificationFailed, not thrown by
        // sendNotification; here the code is -5425.
        assertEquals("[8, " + unregistered + ", -5425]", Arrays.toString(nextOutcome()));
    }

    @Test
    public void sendToAndroidThroughHttp() throws Exception {
        newServer();
        Notification notification = notification(1);
        notification.setIdentifier(42);
        notification.setAndroidHeadsUp(true);
        // TreeMap orders the delivered keys, so the string comparison does not depend on map
        // order. headsUp true is sent as 1, identifier 42 as notificationId, and the custom
        // attribute as account=5.
        notification.getCustomAttributes().put("account", 5);
        server.sendNotification(FCM_ID, notification);
        assertEquals("[1, " + FCM_ID + ", null]", Arrays.toString(nextOutcome()));
        assertEquals("{account=5, headsUp=1, notificationId=42, subject=Subject, title=Title, vascoPayload=Payload}", new TreeMap<>(fcm.getDelivered().get(0)).toString());

        // The hex-encoded GCM identifier for "tok" reaches the same endpoint, giving two
        // deliveries.
        server.sendNotification(GCM_ID, notification(2));
        assertEquals("[2, " + GCM_ID + ", null]", Arrays.toString(nextOutcome()));
        assertEquals(2, fcm.getDelivered().size());

        // "old" was never registered with the endpoint, so the failure callback carries -5425.
        String unregistered = "0101000301020003" + Base64.getEncoder().encodeToString("old".getBytes(StandardCharsets.UTF_8));
        server.sendNotification(unregistered, notification(3));
        assertEquals("[3, " + unregistered + ", -5425]", Arrays.toString(nextOutcome()));

        Notification large = notification(4);
        // 4097 characters of content make sendNotification throw -5422 at once, and the unchanged
        // delivery count shows nothing was sent.
        large.setContent(new String(new char[4097]).replace('\0', 'x'));
        assertCode(-5422, () -> server.sendNotification(FCM_ID, large));
        assertEquals(2, fcm.getDelivered().size());
    }

    @Test
    public void platformAndPayloadLength() throws Exception {
        assertEquals(NotificationSDKServerPlatformNames.ANDROID, NotificationSDKServer.getPlatformName(FCM_ID));
        assertEquals(NotificationSDKServerPlatformNames.ANDROID, NotificationSDKServer.getPlatformName(GCM_ID));
        assertEquals(NotificationSDKServerPlatformNames.IOS, NotificationSDKServer.getPlatformName(IOS_ID));
        // Well formed, with platform byte 03: getPlatformName returns UNKNOWN instead of throwing.
        String unknownPlatform = "0100000103020003746F6B";
        assertEquals(NotificationSDKServerPlatformNames.UNKNOWN, NotificationSDKServer.getPlatformName(unknownPlatform));

        Notification notification = notification(0);
        // The Android payload length equals the character count of the JSON holding title, subject
        // and vascoPayload.
        assertEquals("{\"title\":\"Title\",\"subject\":\"Subject\",\"vascoPayload\":\"Payload\"}".length(),
                NotificationSDKServer.getPayloadLength(notification, NotificationSDKServerPlatformNames.ANDROID));
        // An unknown platform gives -1 rather than an exception.
        assertEquals(-1, NotificationSDKServer.getPayloadLength(notification, NotificationSDKServerPlatformNames.UNKNOWN));
        notification.setTitle("Two\nlines");
        // A title containing a newline makes the iOS length computation throw -5416.
        assertCode(-5416, () -> NotificationSDKServer.getPayloadLength(notification, NotificationSDKServerPlatformNames.IOS));

        // Malformed: empty, not hex, wrong tag, length not matching, bad Base64.
        for (String malformed : new String[] {"", "01zz000101020003746F6B", "0100000101030003746F6B", "0100000101020004746F6B", "0101000301020003!!!!"}) {
            // Each malformed identifier makes getPlatformName throw -5403.
            assertCode(-5403, () -> NotificationSDKServer.getPlatformName(malformed));
        }
        newServer();
        // sendNotification rejects, with the same -5403, both an unknown platform and an iOS
        // identifier whose token is only 3 bytes. The empty queue shows neither produced a
        // callback.
        assertCode(-5403, () -> server.sendNotification(unknownPlatform, notification(0)));
        assertCode(-5403, () -> server.sendNotification("0100000102020003746F6B", notification(0)));
        assertNull(outcomes.poll());
    }

    @Test
    public void awaitSendTerminationThenFinish() throws Exception {
        newServer();
        server.sendNotification(FCM_ID, notification(1));
        server.sendNotification(IOS_ID, notification(2));
        // awaitSendTermination blocks until both queued sends have called back, and the server
        // stays usable afterwards.
        server.awaitSendTermination();
        assertEquals(2, outcomes.size());

        server.sendNotification(FCM_ID, notification(3));
        // After awaitSendTerminationAndFinish, both sending and waiting throw -5427; the later
        // finish in stopServers throws as well, and that exception is caught there.
        server.awaitSendTerminationAndFinish();
        assertEquals(3, outcomes.size());
        assertCode(-5427, () -> server.sendNotification(FCM_ID, notification(4)));
        assertCode(-5427, server::awaitSendTermination);
    }
}
