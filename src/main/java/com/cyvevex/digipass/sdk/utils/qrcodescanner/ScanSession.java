package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * One scanning session: the frame processor whose state its scan tasks share.
 */
final class ScanSession
{
    final FrameProcessor processor;
    
    ScanSession(final FrameProcessor processor)
    {
        // Every scan task of the processor shares this session and, through it, the processor's
        // state.
        this.processor = processor;
    }
}
