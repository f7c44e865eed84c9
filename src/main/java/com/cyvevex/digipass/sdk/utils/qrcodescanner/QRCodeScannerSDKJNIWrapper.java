package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

/**
 * Stand-in for the native decoding library, which is not in the repository: QR codes are decoded with zxing;
 * the colour code image decoding has no package and answers "no code found".
 */
final class QRCodeScannerSDKJNIWrapper
{
    /** Returns the text of the colour code image in the RGB888 pixels, or null when none is found. */
    static String DecodeCrontoImage(final byte[] rgb, final int width, final int height)
    {
        // Always null, so mode bit 2 never yields a code from this method.
        return null;
    }
    
    /** Returns the text of the QR code in the luminance pixels, or null when none is found. */
    static String DecodeQRImage(final byte[] luma, final int width, final int height)
    {
        try
        {
            // The luminance array is read as exactly width x height bytes, the whole image, not
            // mirrored.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)));
            // TRY_HARDER searches more thoroughly at the cost of speed. Only ReaderException maps
            // to null; other exceptions propagate.
            return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        }
        catch (final ReaderException e)
        {
            return null;
        }
    }
}
