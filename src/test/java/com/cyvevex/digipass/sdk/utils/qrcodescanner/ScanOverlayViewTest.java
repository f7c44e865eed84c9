package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ScanOverlayView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's legacy graphics (the native ones are missing on Linux Arm) records draw calls but reports alpha 0 for
 * a paint given only a colour, so the tint is drawn nowhere: its drawable's bounds and colour are read instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOverlayViewTest {

	private RectF cleared;
	private Paint clearPaint;

	/**
	 * Lays the overlay out in a parent of exactly width x height, then checks the last rectangle
	 * drawn (the cleared square, in parent coordinates) and that the tint drawable spans the whole
	 * parent.
	 */
	private void assertOverlay(int width, int height, RectF square) throws Exception {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ScanOverlayView overlay = new ScanOverlayView(parent.getContext(), Color.BLUE);
		parent.addView(overlay);
		parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, width, height);
		parent.draw(new Canvas() {
			// The parent translates the canvas before drawing its child, so summing the
			// translations maps the child's rectangle back to parent coordinates.
			private float dx, dy;

			@Override
			public void translate(float x, float y) {
				dx += x;
				dy += y;
			}

			@Override
			public void drawRect(RectF rect, Paint paint) {
				// Only the last drawRect is kept, so the cleared square has to be the final
				// rectangle the overlay draws.
				cleared = new RectF(rect);
				cleared.offset(dx, dy);
				clearPaint = paint;
			}
		});
		assertEquals(square, cleared);
		assertEquals(BlendMode.CLEAR, clearPaint.getBlendMode());
		Field tint = ScanOverlayView.class.getDeclaredField("backgroundDrawable");
		tint.setAccessible(true);
		assertEquals(new Rect(0, 0, width, height), ((ShapeDrawable) tint.get(overlay)).getBounds());
		assertEquals(Color.BLUE, ((ShapeDrawable) tint.get(overlay)).getPaint().getColor());
	}

	@Test
	public void overlayTintsParentAndClearsCentredSquare() throws Exception {
		// 1080x1920: square of 960 at left 60, top 480
		assertOverlay(1080, 1920, new RectF(60, 480, 1020, 1440));
	}

	@Test
	public void squareStaysBelowShorterSide() throws Exception {
		// 1000x400: square of 399 at left 300, top 0
		assertOverlay(1000, 400, new RectF(300, 0, 699, 399));
	}
}
