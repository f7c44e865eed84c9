/*
 * Tests FrameProcessor under Robolectric by feeding it hand-built YUV_420_888 frames through a
 * mocked ImageReader. Its static busy flag marks a scan in progress, and scan() polls it until the
 * background task clears it. The tests cover a decoded QR code reaching the listener and ending
 * the session, a blank frame, a frame skipped while busy, and a reader failure.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	private final QRCodeScannerSDKListener listener = mock(QRCodeScannerSDKListener.class);
	private final ImageReader reader = mock(ImageReader.class);

	@After
	public void tearDown() {
		// busy is static and shared by every processor, so it is reset after each test to keep a
		// set or stuck flag from blocking later ones.
		FrameProcessor.busy = false;
	}

	/** Hands the reader to the processor and waits for its scan task, which clears busy last. */
	private void scan(FrameProcessor processor) throws InterruptedException {
		processor.onImageAvailable(reader);
		// Polls for up to 1000 × 10 ms = 10 s before asserting that busy has cleared.
		for (int i = 0; FrameProcessor.busy && i < 1000; i++)
			Thread.sleep(10);
		assertFalse(FrameProcessor.busy);
	}

	/** A YUV_420_888 camera frame: white, with the text's QR code (if any) in the scanned centre square. */
	private static final class Frame extends Image {
		/**
		 * The luma plane is full size and white (255); the two chroma planes are quarter size at
		 * 128, the neutral value, as 4:2:0 sampling requires.
		 */
		final Plane[] planes = { plane(WIDTH, HEIGHT, (byte) 255), plane(WIDTH / 2, HEIGHT / 2, (byte) 128), plane(WIDTH / 2, HEIGHT / 2, (byte) 128) };
		volatile boolean closed;

		Frame(String text) throws Exception {
			if (text != null) {
				BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
				for (int y = 0; y < 240; y++)
					for (int x = 0; x < 240; x++)
						if (code.get(x, y))
							planes[0].getBuffer().put((120 + y) * WIDTH + 200 + x, (byte) 0);
			}
		}

		private static Plane plane(int width, int height, byte fill) {
			byte[] data = new byte[width * height];
			Arrays.fill(data, fill);
			// Row stride equals the width and pixel stride is 1. Each getBuffer call wraps the
			// same array afresh, so writes from the constructor are visible to the processor and
			// buffer positions never carry over.
			return new Plane() {
				@Override public int getRowStride() { return width; }
				@Override public int getPixelStride() { return 1; }
				@Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
			};
		}

		@Override public int getFormat() { return ImageFormat.YUV_420_888; }
		@Override public int getWidth() { return WIDTH; }
		@Override public int getHeight() { return HEIGHT; }
		@Override public long getTimestamp() { return 0; }
		@Override public int getTransform() { return 0; }
		@Override public int getScalingMode() { return 0; }
		@Override public Plane[] getPlanes() { return planes; }
		@Override public void close() { closed = true; }
	}

	@Test
	public void qrCodeInFrameReachesListener() throws Exception {
		Frame frame = new Frame("https://127.0.0.1/activate?code=4711");
		when(reader.acquireLatestImage()).thenReturn(frame);
		FrameProcessor processor = new FrameProcessor(3, listener);
		scan(processor);
		verify(listener).onScannedImage("https://127.0.0.1/activate?code=4711", 1);
		assertTrue(frame.closed);
		// the session is finished: later frames are not read
		scan(processor);
		verify(reader).acquireLatestImage();
	}

	@Test
	public void frameWithoutCodeReportsNothing() throws Exception {
		Frame frame = new Frame(null);
		when(reader.acquireLatestImage()).thenReturn(frame);
		FrameProcessor processor = new FrameProcessor(3, listener);
		scan(processor);
		verifyNoInteractions(listener);
		assertTrue(frame.closed);
		assertFalse(processor.finished);
	}

	@Test
	public void busyProcessorSkipsFrame() {
		// With busy already set, the processor returns without touching the reader.
		FrameProcessor.busy = true;
		new FrameProcessor(1, listener).onImageAvailable(reader);
		verifyNoInteractions(reader);
	}

	@Test
	public void failureGoesToListenerAndFreesProcessor() throws Exception {
		IllegalStateException failure = new IllegalStateException("maxImages (2) has already been acquired");
		when(reader.acquireLatestImage()).thenThrow(failure);
		// scan() also asserts that busy is cleared after the exception, so a failure does not
		// leave the processor blocked.
		scan(new FrameProcessor(1, listener));
		verify(listener).onExceptionThrown(failure);
		verify(listener, never()).onScannedImage(any(), anyInt());
	}
}
