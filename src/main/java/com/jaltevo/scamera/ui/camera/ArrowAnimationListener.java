/*
 * Animation listener that, whenever the animation it is attached to ends, installs its stored
 * TranslateAnimation on the arrow view and starts it, so arrow movements can be chained or looped.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class ArrowAnimationListener implements Animation.AnimationListener {
    final ArrowView arrowView;
    private final TranslateAnimation animation;

    ArrowAnimationListener(ArrowView view, TranslateAnimation animation) {
        this.arrowView = view;
        this.animation = animation;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // If this listener is attached to the same animation it stores, each end restarts it, so
        // the arrow keeps moving until another animation replaces it.
        this.arrowView.setAnimation(this.animation);
        this.animation.start();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
