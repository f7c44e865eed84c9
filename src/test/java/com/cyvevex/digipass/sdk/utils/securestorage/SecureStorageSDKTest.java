/*
 * Exercises SecureStorageSDK under Robolectric's application context: opening a named store with a
 * password and iteration count, typed string and byte entries, persisting with write, reopening,
 * changing the password, moving a file from the files directory and deleting a store. Changes
 * exist only in memory until write is called, and init reads back what the last write saved. Every
 * failure is checked through its SDKException error code.
 */
package com.cyvevex.digipass.sdk.utils.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageSDKTest {

	/**
	 * Iteration count passed to every init and write in these tests.
	 */
	static final int ITERATIONS = 100;
	final Context ctx = RuntimeEnvironment.getApplication();

	static void assertCode(int code, ThrowingRunnable call) {
		// assertThrows returns the thrown exception, so its error code can be compared directly.
		assertEquals(code, assertThrows(SecureStorageSDKException.class, call).getErrorCode());
	}

	@Test
	public void initCreatesEmptyStorageAndChecksArguments() throws Exception {
		// A name may contain letters, digits, '-', '_' and '.', and a new store starts with no
		// entries; a name containing '/' is rejected with -4303.
		assertEquals(0, SecureStorageSDK.init("store-1_a.b", "pw", ITERATIONS, ctx).size());
		assertCode(-4301, () -> SecureStorageSDK.init(null, "pw", ITERATIONS, ctx));
		assertCode(-4302, () -> SecureStorageSDK.init("", "pw", ITERATIONS, ctx));
		assertCode(-4303, () -> SecureStorageSDK.init("bad/name", "pw", ITERATIONS, ctx));
		assertCode(-4307, () -> SecureStorageSDK.init("store", "pw", 0, ctx));
		assertCode(-4306, () -> SecureStorageSDK.init("store", "pw", ITERATIONS, null));
	}

	@Test
	public void putGetListRemoveClear() throws Exception {
		SecureStorageSDK storage = SecureStorageSDK.init("entries", "pw", ITERATIONS, ctx);
		storage.putString("name", "value");
		storage.putBytes("raw", new byte[] {0, 1, (byte) 0xFF});
		assertEquals("value", storage.getString("name"));
		assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, storage.getBytes("raw"));
		Map<String, Object> all = storage.getAll();
		assertEquals("value", all.get("name"));
		assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, (byte[]) all.get("raw"));
		assertTrue(storage.contains("raw"));
		assertFalse(storage.contains("other"));
		assertEquals(2, storage.size());

		// Overwriting a key with a value of another type replaces the entry, so the size stays 2,
		// and the typed getter for the old type then fails with -4315.
		storage.putBytes("name", new byte[] {7});
		assertEquals(2, storage.size());
		assertCode(-4315, () -> storage.getString("name"));
		storage.putString("str", "v");
		assertCode(-4315, () -> storage.getBytes("str"));
		storage.remove("name");
		// A missing key gives -4311 from both get and remove.
		assertCode(-4311, () -> storage.getBytes("name"));
		assertCode(-4311, () -> storage.remove("name"));
		storage.clear();
		assertEquals(0, storage.size());
	}

	@Test
	public void keyAndValueChecks() throws Exception {
		SecureStorageSDK storage = SecureStorageSDK.init("checks", "pw", ITERATIONS, ctx);
		assertCode(-4308, () -> storage.putString(null, "v"));
		assertCode(-4309, () -> storage.putString("", "v"));
		// The '-' allowed in store names is rejected in entry keys.
		assertCode(-4310, () -> storage.putString("a-b", "v"));
		assertCode(-4312, () -> storage.putString("k", null));
		assertCode(-4312, () -> storage.putBytes("k", null));
		// Values containing either separator are refused with -4314.
		assertCode(-4314, () -> storage.putString("k", "a" + SecureStorageSDK.fieldSeparator));
		assertCode(-4314, () -> storage.putString("k", "a" + SecureStorageSDK.entrySeparator));
	}

	@Test
	public void writeAndReopen() throws Exception {
		SecureStorageSDK storage = SecureStorageSDK.init("saved", "pw", ITERATIONS, ctx);
		storage.putString("s", "url*path"); // "l*p" is 6C2A70: the field separator's hex C2A7 off a byte boundary
		storage.putBytes("b", new byte[] {1, 2, 3});
		storage.putString("gone", "x");
		// Only the second write stores the removal of "gone", and the reopened store confirms it
		// with a size of 2.
		storage.write("pw", ITERATIONS, ctx);
		storage.remove("gone");
		storage.write("pw", ITERATIONS, ctx);

		SecureStorageSDK reopened = SecureStorageSDK.init("saved", "pw", ITERATIONS, ctx);
		assertEquals(2, reopened.size());
		assertEquals("url*path", reopened.getString("s"));
		assertArrayEquals(new byte[] {1, 2, 3}, reopened.getBytes("b"));
		// The wrong password fails at init with -4316.
		assertCode(-4316, () -> SecureStorageSDK.init("saved", "wrong", ITERATIONS, ctx));
	}

	@Test
	public void changePassword() throws Exception {
		SecureStorageSDK storage = SecureStorageSDK.init("moved", "old", ITERATIONS, ctx);
		storage.putString("s", "text");
		storage.write("old", ITERATIONS, ctx);
		// Opening with the old password and writing with the new one re-encrypts the store, after
		// which the old password fails.
		SecureStorageSDK.init("moved", "old", ITERATIONS, ctx).write("new", ITERATIONS, ctx);
		assertEquals("text", SecureStorageSDK.init("moved", "new", ITERATIONS, ctx).getString("s"));
		assertCode(-4316, () -> SecureStorageSDK.init("moved", "old", ITERATIONS, ctx));
	}

	@Test
	public void fileInFilesDirMovesToNoBackup() throws Exception {
		SecureStorageSDK storage = SecureStorageSDK.init("old", "pw", ITERATIONS, ctx);
		storage.putString("s", "text");
		storage.write("pw", ITERATIONS, ctx);
		// write saves the store as a single file in the no-backup directory. The test then moves
		// that file into the plain files directory.
		File[] files = ctx.getNoBackupFilesDir().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].renameTo(new File(ctx.getFilesDir(), files[0].getName())));

		// init still finds the moved file and puts it back, leaving exactly one file in the
		// no-backup directory.
		assertEquals("text", SecureStorageSDK.init("old", "pw", ITERATIONS, ctx).getString("s"));
		assertEquals(1, ctx.getNoBackupFilesDir().listFiles().length);
	}

	@Test
	public void deleteStorage() throws Exception {
		SecureStorageSDK.init("doomed", "pw", ITERATIONS, ctx).write("pw", ITERATIONS, ctx);
		SecureStorageSDK.delete("doomed", ctx);
		assertEquals(0, ctx.getNoBackupFilesDir().listFiles().length);
		// Deleting a store that no longer exists gives -4304, and an invalid name gives the same
		// -4303 as init.
		assertCode(-4304, () -> SecureStorageSDK.delete("doomed", ctx));
		assertCode(-4303, () -> SecureStorageSDK.delete("a/b", ctx));
	}
}
