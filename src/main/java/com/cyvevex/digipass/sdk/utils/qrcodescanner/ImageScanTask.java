/*
 * Takes the latest camera frame from the ImageReader and tries to decode it, first as a Cronto
 * image from cropped RGB data and then, if that finds nothing, as a QR code from the cropped first
 * plane. Decoding runs while holding the shared processor's lock and only while its finished flag
 * is unset. On success it sets finished and passes the code and scanner type to the listener, and
 * any exception also goes to the listener. The image is closed and FrameProcessor.busy is cleared
 * at the end of every run.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

final class ImageScanTask implements Runnable
{
    private ScanSession          session;
    private ImageReader          imageReader;
    
    ImageScanTask(final ScanSession session, final ImageReader imageReader)
    {
        this.session = session;
        this.imageReader = imageReader;
    }
    
    @Override
    public final void run()
    {
        // The processor's mode is a bit mask: bit 2 enables Cronto and bit 1 enables QR, so mode 3
        // tries both, with Cronto first.
        final int CRONTO_SCANNER = 2;
        final int QR_SCANNER = 1;
        
        int scannerType;
        Image image = null;
        try
        {
            String code = null;
            // Stays -1 when nothing decodes; code is then null and the listener is not called.
            scannerType = -1;
            
            // Holding the processor's lock keeps the finished check and the decoding together
            // against other code synchronized on the same object.
            synchronized (session.processor)
            {
                if (!session.processor.finished)
                {
                    image = imageReader.acquireLatestImage();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    
                    // Look for Cronto Image
                    if ((session.processor.mode & CRONTO_SCANNER) == CRONTO_SCANNER)
                    {
                        Rect croppedRect = session.processor.cropArea(width, height);
                        // Three bytes per pixel, so a 400x300 crop needs 360000 bytes.
                        byte[] croppedRgb = new byte[3 * croppedRect.width() * croppedRect.height()];
                        this.session.processor.fillRgb(image, croppedRgb);
                        if ((code = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(croppedRgb, croppedRect.width(), croppedRect.height())) != null)
                        {
                            scannerType = CRONTO_SCANNER;
                        }
                    }
                    
                    // Look for QRCode
                    if (code == null && (session.processor.mode & QR_SCANNER) == QR_SCANNER)
                    {
                        byte[] rawData = new byte[width * height];
                        ByteBuffer data = image.getPlanes()[0].getBuffer();
                        // Rewinding makes the copy start at position 0 whatever the buffer's
                        // position was before.
                        data.rewind();
                        // The copy is limited to the bytes available, so a shorter buffer leaves
                        // the rest of rawData zero instead of throwing BufferUnderflowException.
                        data.get(rawData, 0, Math.min(width * height, data.remaining()));
                        
                        Rect croppedRect = session.processor.cropArea(width, height);
                        rawData = FrameProcessor.cropLuma(rawData, width, croppedRect);
                        if ((code = QRCodeScannerSDKJNIWrapper.DecodeQRImage(rawData, croppedRect.width(), croppedRect.height())) != null)
                        {
                            scannerType = QR_SCANNER;
                        }
                    }
                }
            }
            
            if (!session.processor.finished && code != null)
            {
                // Setting finished before calling the listener makes later tasks skip decoding.
                session.processor.finished = true;
                session.processor.listener.onScannedImage(code, scannerType);
            }
        }
        catch (final Exception e)
        {
            session.processor.listener.onExceptionThrown(e);
        }
        
        // Closing outside the try returns the image to the reader after both success and
        // exception.
        if(image != null)
        {
            image.close();
        }

        // Reset after every run, including failed ones.
        FrameProcessor.busy = false;
    }
}
