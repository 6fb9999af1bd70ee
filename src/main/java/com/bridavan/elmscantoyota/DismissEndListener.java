/*
 * Runs when one row's height-collapse animation ends. It counts down the owner's pendingCount.
 * Only when the last pending collapse finishes does it report all queued positions to the
 * callbacks in one call, restore each queued row view to full size and reset the list's touch
 * state.
 */
package com.bridavan.elmscantoyota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

class DismissEndListener extends AnimatorListenerAdapter {
    /**
     * The row's height before it collapsed. It is written back to every queued view so that reused
     * row views are not left at the collapsed height.
     */
    final int height;
    final SwipeDismissTouchListener owner;

    DismissEndListener(SwipeDismissTouchListener owner, int height) {
        this.owner = owner;
        this.height = height;
    }

    public void onAnimationEnd(Animator animator) {
        owner.pendingCount--;
        if (owner.pendingCount == 0) {
            // PendingDismissData.compareTo orders by descending position, so onDismiss receives,
            // for example, 7, 4, 2 rather than 2, 4, 7.
            Collections.sort(owner.pendingDismisses);
            int[] dismissPositions = new int[owner.pendingDismisses.size()];

            for (int i = owner.pendingDismisses.size() - 1; i >= 0; i--) {
                dismissPositions[i] = owner.pendingDismisses.get(i).position;
            }
            owner.callbacks.onDismiss(owner.listView, dismissPositions);
            owner.downPosition = ListView.INVALID_POSITION;
            for (SwipeDismissTouchListener.PendingDismissData pendingDismiss : owner.pendingDismisses) {
                pendingDismiss.view.setAlpha(1.0F);
                pendingDismiss.view.setTranslationX(0.0F);
                ViewGroup.LayoutParams layoutParams = pendingDismiss.view.getLayoutParams();
                layoutParams.height = height;
                pendingDismiss.view.setLayoutParams(layoutParams);
            }
            // A synthetic cancel event sent to the list clears any press state left over from the
            // swipe.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            owner.listView.dispatchTouchEvent(cancelEvent);
            // The queue is emptied only after every view has been restored, so the next batch
            // starts from an empty list.
            owner.pendingDismisses.clear();
        }
    }
}
