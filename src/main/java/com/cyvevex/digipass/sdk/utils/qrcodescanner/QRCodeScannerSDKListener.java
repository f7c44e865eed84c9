package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives the result of a scan session: the decoded code and its type (1 = QR code, 2 = colour code image),
 * or the exception that stopped a decode attempt.
 */
public interface QRCodeScannerSDKListener
{
    /**
     * The type numbers match the mode bits of FrameProcessor.
     */
    void onScannedImage(String code, int type);
    
    void onExceptionThrown(Exception exception);
}
