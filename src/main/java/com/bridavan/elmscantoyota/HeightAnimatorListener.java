/*
 * Sets the row's layout height to each animated integer value and applies the params again on
 * every frame, so the row visibly shrinks as the collapse animation runs.
 */
package com.bridavan.elmscantoyota;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

class HeightAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final ViewGroup.LayoutParams params;
    final View view;
    final SwipeDismissTouchListener owner;

    HeightAnimatorListener(SwipeDismissTouchListener owner, ViewGroup.LayoutParams params, View view) {
        this.owner = owner;
        this.params = params;
        this.view = view;
    }

    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        params.height = (Integer) valueAnimator.getAnimatedValue();
        view.setLayoutParams(params);
    }
}
