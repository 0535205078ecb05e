/*
 * Draws the arrow image scaled about its centre and runs a translate animation in one of four
 * directions. All four animate methods go through animate, which keeps one running animation and
 * its direction in fields; stopAnimation clears them. Each run gets a new listener holding the
 * view and that animation.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * The direction arrow of the camera screen. It moves to and fro in the direction shown, and its
 * length follows how far the device has turned.
 */
public class ArrowView extends ImageView {

	/** Pixels the arrow travels in one animation run. */
	private static final float TRAVEL = 24.0f;

	/**
	 * This is the scale factor onDraw applies, from 0.1 to 1.
	 */
	private float length = 1.0f;
	private TranslateAnimation animation = null;
	/**
	 * The direction of the running animation, which animate compares against to skip restarts.
	 */
	private float animationX = 0;
	private float animationY = 0;

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 1 is full length; the value is taken as a fraction and kept between 0.1 and 1.
	 */
	public final void setAngle(float angle) {
		// For example, -0.05 gives 0.1 and 1.7 gives 1, so the arrow never vanishes or grows past
		// its image.
		length = Math.max(0.1f, Math.min(1.0f, Math.abs(angle)));
		invalidate();
	}

	public final void animateLeft() {
		animate(-TRAVEL, 0);
	}

	public final void animateRight() {
		animate(TRAVEL, 0);
	}

	public final void animateUp() {
		animate(0, -TRAVEL);
	}

	public final void animateDown() {
		animate(0, TRAVEL);
	}

	/**
	 * The listener is dropped first, since clearing a running animation reports its end, which
	 * would otherwise start it again.
	 */
	public final void stopAnimation() {
		if (animation != null) {
			animation.setAnimationListener(null);
			// The field is nulled before clearAnimation, so animate and stopAnimation see no
			// running animation from then on.
			animation = null;
			clearAnimation();
		}
	}

	/**
	 * A movement already running in the same direction is left alone, so repeated calls from the
	 * sensor events do not restart it.
	 */
	private void animate(float x, float y) {
		if (animation != null && animationX == x && animationY == y)
			return;
		stopAnimation();
		animationX = x;
		animationY = y;
		animation = new TranslateAnimation(0, x, 0, y);
		// One run lasts 600 ms and covers TRAVEL pixels.
		animation.setDuration(600);
		animation.setAnimationListener(new ArrowAnimationListener(this, animation));
		startAnimation(animation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Scaling about the centre keeps the shrunken arrow centred in the view. save and restore
		// keep the scale from affecting later drawing.
		canvas.scale(length, length, getWidth() / 2.0f, getHeight() / 2.0f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
