/*
 * A semi-transparent overlay: setImage swaps the frame and setPositions sets the target rectangle,
 * and each call triggers a redraw. onDraw crops the right edge of the frame to the strip's aspect
 * and stretches it into the rectangle.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay over the camera preview: the right-hand overlap strip of the last frame, drawn
 * see-through at the preview's left edge, so the next frame can be lined up with it.
 */
public class StitchProgressView extends View {

	final NewPanoramaActivity activity;
	private Bitmap image = null;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * The target rectangle, in view pixels. A size of zero draws nothing.
	 */
	private int left, top, stripWidth, stripHeight;

	public StitchProgressView(Context context, NewPanoramaActivity activity) {
		super(context);
		this.activity = activity;
		// 128 out of 255 is about half opacity, so the live preview shows through.
		paint.setAlpha(128);
	}

	/**
	 * The preview's left and top, the width of the overlap strip and the preview height, in
	 * pixels of this view.
	 */
	public final void setPositions(int imageX, int imageY, int arrowX, int arrowY) {
		left = imageX;
		top = imageY;
		stripWidth = arrowX;
		stripHeight = arrowY;
		invalidate();
	}

	public final void setImage(Bitmap newImage) {
		image = newImage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null || stripWidth <= 0 || stripHeight <= 0)
			return;
		// The frame has the preview's aspect, so the strip's share of the frame width follows from
		// the strip's own aspect.
		int sourceWidth = Math.min(image.getWidth(), stripWidth * image.getHeight() / stripHeight);
		Rect source = new Rect(image.getWidth() - sourceWidth, 0, image.getWidth(), image.getHeight());
		canvas.drawBitmap(image, source, new Rect(left, top, left + stripWidth, top + stripHeight), paint);
	}
}
