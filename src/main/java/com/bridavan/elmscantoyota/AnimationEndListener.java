package com.bridavan.elmscantoyota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AnimationEndListener extends AnimatorListenerAdapter {
    final SwipeDismissTouchListener host;
    final View view;
    final int position;

    AnimationEndListener(SwipeDismissTouchListener h, View v, int p) {
        host = h;
        view = v;
        position = p;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The view and position are the ones captured when the listener was created, not values
        // read when the animation ends.
        host.animateDismiss(view, position);
    }
}
