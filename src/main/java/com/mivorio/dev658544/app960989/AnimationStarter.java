/*
 * Starts an animation on a view when run, holding the view only weakly so that a pending run does
 * not keep it alive.
 */
package com.mivorio.dev658544.app960989;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animationToRun) {
        viewRef = new WeakReference<View>(view);
        animation = animationToRun;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        if (view != null && animation != null) {
            // A GONE view is skipped, while an INVISIBLE one still gets the animation started.
            if (view.getVisibility() == View.GONE) {
                return;
            }

            view.startAnimation(animation);
        }
    }
}
