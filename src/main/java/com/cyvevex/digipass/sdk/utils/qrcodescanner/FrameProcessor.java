package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

/**
 * Receives the camera frames of an {@link ImageReader} (YUV_420_888) and runs one {@link ImageScanTask} at a
 * time on them, each on a thread of its own, until a code is found. The mode selects the decoders: bit 1 QR code,
 * bit 2 colour code image.
 */
public final class FrameProcessor implements ImageReader.OnImageAvailableListener
{
    /** Set while a scan task runs; the task clears it when its frame is released. */
    static boolean busy;
    
    final int mode;
    final QRCodeScannerSDKListener listener;
    boolean finished;
    
    private final ScanSession session = new ScanSession(this);
    
    public FrameProcessor(final int mode, final QRCodeScannerSDKListener listener)
    {
        this.mode = mode;
        this.listener = listener;
    }
    
    @Override
    public void onImageAvailable(final ImageReader reader)
    {
        // Frames arriving while a task runs are skipped; the next task takes the newest one.
        if (!busy)
        {
            // busy is static, so the one-task limit holds across all FrameProcessor instances, not
            // per session.
            busy = true;
            new Thread(new ImageScanTask(session, reader)).start();
        }
    }
    
    /** The centred square scanned in a frame: the window that ScanOverlayView leaves clear. */
    Rect cropArea(final int width, final int height)
    {
        // Example: 1920x1080 gives size 960, left 480, top 60. For 1000x400, 500 exceeds 400, so
        // size becomes 399, left 300, top 0.
        int size = Math.max(width, height) / 2;
        if (size > Math.min(width, height))
        {
            size = Math.min(width, height) - 1;
        }
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }
    
    /** Copies the rows of the area out of a luminance plane of the given width. */
    static byte[] cropLuma(final byte[] luma, final int width, final Rect area)
    {
        byte[] cropped = new byte[area.width() * area.height()];
        for (int row = 0; row < area.height(); row++)
        {
            // Assumes the rows of luma are packed at exactly width bytes, with no padding.
            System.arraycopy(luma, (area.top + row) * width + area.left, cropped, row * area.width(), area.width());
        }
        return cropped;
    }
    
    /** Converts the crop area of a YUV_420_888 image into RGB888, three bytes per pixel. */
    void fillRgb(final Image image, final byte[] rgb)
    {
        // Writes area.width * area.height * 3 bytes in R, G, B order, so rgb must be at least that
        // long.
        Rect area = cropArea(image.getWidth(), image.getHeight());
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int i = 0;
        for (int row = area.top; row < area.bottom; row++)
        {
            for (int col = area.left; col < area.right; col++)
            {
                int luma = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()) & 0xff;
                // U and V are subsampled 2x2 in YUV_420_888, hence row / 2 and col / 2. Each
                // plane's own strides cover both planar and interleaved layouts.
                int cb = (u.get(row / 2 * planes[1].getRowStride() + col / 2 * planes[1].getPixelStride()) & 0xff) - 128;
                int cr = (v.get(row / 2 * planes[2].getRowStride() + col / 2 * planes[2].getPixelStride()) & 0xff) - 128;
                // Full-range BT.601 YCbCr to RGB, with chroma centred by subtracting 128.
                rgb[i++] = clamp(luma + 1.402f * cr);
                rgb[i++] = clamp(luma - 0.344f * cb - 0.714f * cr);
                rgb[i++] = clamp(luma + 1.772f * cb);
            }
        }
    }
    
    private static byte clamp(final float value)
    {
        // Rounds, then clamps to 0..255. The byte cast keeps values above 127 as their unsigned
        // bit pattern.
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
