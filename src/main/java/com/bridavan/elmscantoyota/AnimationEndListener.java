/*
 * Forwards the end of an animation to the owning SwipeDismissTouchListener by calling its
 * animateDismiss with the view and list position captured when this listener was built.
 */
package com.bridavan.elmscantoyota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AnimationEndListener extends AnimatorListenerAdapter {
    final SwipeDismissTouchListener owner;
    final View view;
    final int position;

    AnimationEndListener(SwipeDismissTouchListener owner, View view, int position) {
        this.owner = owner;
        this.view = view;
        this.position = position;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        owner.animateDismiss(view, position);
    }
}
