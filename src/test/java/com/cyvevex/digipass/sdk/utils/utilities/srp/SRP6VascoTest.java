/*
 * Runs a full SRP-6 exchange between SRP6VascoClient and SRP6VascoServer over the 2048-bit group
 * of RFC 5054, as provided by Bouncy Castle. exchange() sets up the verifier, client and server in
 * order: credentials, then the hashed secrets on both sides, then the client evidence M1 checked
 * by the server, then the server evidence M2 checked by the client. The tests check that both
 * sides agree on the key with the right password and disagree with a wrong one, and that each bad
 * input throws UtilitiesSDKException with its own code.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.junit.Test;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

public class SRP6VascoTest {

	private static final BigInteger N = SRP6StandardGroups.rfc5054_2048.getN();
	private static final BigInteger G = SRP6StandardGroups.rfc5054_2048.getG();
	private static final byte[] SALT = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IDENTITY = "alice".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PASSWORD = "password123".getBytes(StandardCharsets.US_ASCII);

	/** Runs one exchange; returns {K client, K server, M1 verified by server, M2 verified by client}. */
	private static Object[] exchange(byte[] clientPassword) throws Exception {
		SecureRandom random = new SecureRandom();
		// The verifier always comes from PASSWORD, so passing another clientPassword makes the
		// client's secret differ from the server's.
		BigInteger v = SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, IDENTITY, PASSWORD);

		SRP6VascoClient client = new SRP6VascoClient();
		// Both sides take the same SecureRandom and mechanism 3; init must come before credentials
		// are generated, as the -4259 and -4260 cases below show.
		client.init(N, G, (byte) 3, random);
		SRP6VascoServer server = new SRP6VascoServer();
		server.init(N, G, v, (byte) 3, random);

		BigInteger A = client.generateClientCredentials();
		BigInteger B = server.generateServerCredentials();

		// The client needs B, its own A and private value, and the salt, identity and password,
		// while the server needs only B, its private value and A, because the verifier already
		// holds the password.
		UtilitiesSDKCryptoResponse clientK = client.calculateHashedSecret(B, A, client.getPrivA(), SALT, IDENTITY, clientPassword);
		UtilitiesSDKCryptoResponse serverK = server.calculateHashedSecret(B, server.getPrivB(), A);
		assertEquals(0, clientK.getReturnCode());
		assertEquals(0, serverK.getReturnCode());

		// M1 is built from the client's key, and the server checks it against its own key, so a
		// key mismatch shows up as serverAccepts being false.
		byte[] m1 = SRP6VascoUtils.calculateClientEvidenceMessage((byte) 3, N, G, A, B, clientK.getOutputData(), IDENTITY, SALT).getOutputData();
		boolean serverAccepts = server.verifyClientEvidenceMessage(m1, A, B, serverK.getOutputData(), SALT, IDENTITY);
		// M2 is computed from the server's key and M1, and the client checks it with its own key.
		byte[] m2 = SRP6VascoUtils.calculateServerEvidenceMessage((byte) 3, m1, A, serverK.getOutputData()).getOutputData();
		boolean clientAccepts = client.verifyServerEvidenceMessage(m2, m1, A, clientK.getOutputData());
		return new Object[] {clientK.getOutputData(), serverK.getOutputData(), serverAccepts, clientAccepts};
	}

	@Test
	public void clientAndServerAgreeAndVerifyEachOther() throws Exception {
		Object[] r = exchange(PASSWORD);
		assertArrayEquals((byte[]) r[0], (byte[]) r[1]);
		// With mechanism 3 the shared key is 32 bytes.
		assertEquals(32, ((byte[]) r[0]).length);
		assertTrue((Boolean) r[2]);
		assertTrue((Boolean) r[3]);
	}

	@Test
	public void wrongPasswordGivesAnotherKeyAndFailsVerification() throws Exception {
		Object[] r = exchange("wrong-password".getBytes(StandardCharsets.US_ASCII));
		assertFalse(java.util.Arrays.equals((byte[]) r[0], (byte[]) r[1]));
		// Only the server's rejection is asserted, because M2 is still built from the server's key
		// and is not asserted either way.
		assertFalse((Boolean) r[2]);
	}

	@Test
	public void invalidInputsGiveTheirCodes() throws Exception {
		// A 3-byte identity gives -4248, a 1-byte password -4255, a 1-byte salt -4249 and a zero
		// modulus -4246.
		assertCode(-4248, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, new byte[] {1, 2, 3}, PASSWORD));
		assertCode(-4255, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, IDENTITY, new byte[] {1}));
		assertCode(-4249, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, new byte[] {1}, IDENTITY, PASSWORD));
		assertCode(-4246, () -> SRP6VascoUtils.calculateV((byte) 3, BigInteger.ZERO, G, SALT, IDENTITY, PASSWORD));
		assertCode(-4259, () -> new SRP6VascoClient().generateClientCredentials());
		assertCode(-4260, () -> new SRP6VascoServer().generateServerCredentials());
		assertCode(-4258, () -> new SRP6VascoClient().init(N, G, (byte) 3, null));

		SRP6VascoClient client = new SRP6VascoClient();
		client.init(N, G, (byte) 3, new SecureRandom());
		BigInteger A = client.generateClientCredentials();
		// B = 0 mod N is refused
		assertEquals(-4233, client.calculateHashedSecret(N, A, client.getPrivA(), SALT, IDENTITY, PASSWORD).getReturnCode());
		// A 16-byte server evidence message gives -4253 before any comparison is made.
		assertCode(-4253, () -> client.verifyServerEvidenceMessage(new byte[16], new byte[32], A, new byte[32]));
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * The AssertionError from fail() is not a UtilitiesSDKException, so it is not caught here, and
	 * any other exception type also propagates and fails the test.
	 */
	private static void assertCode(int code, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + code);
		} catch (UtilitiesSDKException e) {
			assertEquals(code, e.getReturnErrorCode());
		}
	}
}
