/*
 * Covers its parent's area with a given color and clears a centered square, leaving a see-through
 * window. The position and size of the square are recomputed from the parent's dimensions on each
 * draw.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

public final class ScanOverlayView extends View
{
    private ShapeDrawable cutoutDrawable = new ShapeDrawable(new RectShape());

    private int frameTop;
    private int frameBottom;
    private int frameLeft;
    private int frameRight;

    private int viewWidth;
    private int viewHeight;
    private int frameSize;
    private ShapeDrawable backgroundDrawable;
    
    public ScanOverlayView(final Context context, final int color)
    {
        super(context);
        this.cutoutDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        this.cutoutDrawable.getPaint().setStrokeWidth(8);
        this.cutoutDrawable.getPaint().setAntiAlias(true);
        // CLEAR mode makes this shape erase pixels already drawn instead of painting a color. The
        // 8-pixel stroke with FILL_AND_STROKE widens the cleared area about 4 pixels past the
        // bounds on each side.
        this.cutoutDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        this.backgroundDrawable = new ShapeDrawable(new RectShape());
        this.backgroundDrawable.getPaint().setColor(color);
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        // Dimensions come from the parent, not from this view.
        this.viewWidth = ((View) this.getParent()).getWidth();
        this.viewHeight = ((View) this.getParent()).getHeight();

        int maxFrameDimension = Math.max(this.viewWidth, this.viewHeight);
        int minFrameDimension = Math.min(this.viewWidth, this.viewHeight);
        // The square's side is half the longer side, capped below the shorter side. For 1080x1920,
        // 960 is not over 1080, so the side is 960, left 60 and top 480. For 1000x300, 500 exceeds
        // 300, so the max becomes 598 and the side becomes 299.
        if(maxFrameDimension/2 > minFrameDimension)
        {
            maxFrameDimension = 2*(minFrameDimension - 1);
        }
        this.frameSize = maxFrameDimension / 2;
        this.frameLeft = (this.viewWidth - this.frameSize) / 2;
        this.frameTop = (this.viewHeight - this.frameSize) / 2;
        this.frameRight = this.frameLeft + frameSize;
        this.frameBottom = this.frameTop + frameSize;

        this.cutoutDrawable.setBounds(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
        this.backgroundDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
        
        // The background must be drawn first so the cutout has pixels to clear.
        this.backgroundDrawable.draw(canvas);
        this.cutoutDrawable.draw(canvas);
    }
}
