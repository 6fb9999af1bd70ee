/*
 * Lets list rows be swiped sideways to dismiss them. On down, onTouch finds the touched child and
 * starts velocity tracking if canDismiss allows it. On move, it decides whether the gesture is a
 * horizontal swipe and drags and fades the row. On up, it either slides the row off and raises
 * pendingCount, or springs the row back. animateDismiss collapses a row's height and queues its
 * position, and DismissEndListener reports the whole queue once pendingCount returns to zero.
 */
package com.bridavan.elmscantoyota;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    private long animationDuration;
    DismissCallbacks callbacks;
    /**
     * Adapter position of the touched row, or INVALID_POSITION between gestures;
     * DismissEndListener also resets it.
     */
    int downPosition;
    private float downX;
    private float downY;
    private View downView;
    ListView listView;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private boolean paused;
    List<PendingDismissData> pendingDismisses = new ArrayList<>();
    /**
     * Raised once per slide-off started in ACTION_UP and lowered once per finished collapse in
     * DismissEndListener; the queue is flushed when it reaches 0.
     */
    int pendingCount = 0;
    private boolean swiping;
    /**
     * Plus or minus touchSlop, subtracted from the drag so the row does not jump when swiping
     * starts. For example, with a slop of 16 and deltaX 40 the row moves 24.
     */
    private int swipeOffset;
    private int touchSlop;
    /**
     * Starts at 1 so the first touch measures the list; any value under 2 is treated as not yet
     * measured.
     */
    private int viewWidth = 1;
    private VelocityTracker velocityTracker;

    public interface DismissCallbacks {
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        boolean canDismiss(int position);
    }

    public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks)
    {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Multiplying by 16 raises the fling threshold, so only fast flicks count as a dismiss
        // without a half-width drag.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * Animates the row's height from its current value down to 1. HeightAnimatorListener applies
     * each step and DismissEndListener restores the original height once the batch completes. The
     * row is queued before the animation starts, so the end listener always finds it in the queue.
     */
    final void animateDismiss(View dismissView, int dismissPosition) {
        ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new DismissEndListener(this, originalHeight));
        animator.addUpdateListener(new HeightAnimatorListener(this, lp, dismissView));
        pendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
        animator.start();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new ListScrollListener(this);
    }

    public void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }
        switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // While paused no tracker is created, so the later move, up and cancel events for this
            // gesture do nothing.
            if (paused) {
                return false;
            }

            Rect rect = new Rect();
            int listViewCoordinates[] = new int[2];
            int childCount = listView.getChildCount();

            listView.getLocationOnScreen(listViewCoordinates);
            // Raw screen coordinates minus the list's screen position give list-relative
            // coordinates, which match the children's hit rectangles.
            int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
            int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
            for (int i = 0; i < childCount; i++) {
                View child = listView.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    downView = child;
                    break;
                }
            }
            if (downView != null) {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                downPosition = listView.getPositionForView(downView);
                // A row that cannot be dismissed gets no tracker, so the whole gesture is ignored.
                if (callbacks.canDismiss(downPosition)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                } else {
                    downView = null;
                }
            }
            // Returning false lets the list still receive the down event for scrolling and clicks.
            return false;
        }

        case MotionEvent.ACTION_UP: {
            // No tracker means the down event did not land on a dismissable row.
            if (velocityTracker == null) {
                break;
            }

            float deltaX = motionEvent.getRawX() - downX;
            float absVelocityX;
            float     absVelocityY;
            boolean   dismiss = false;
            boolean   dismissRight = false;

            velocityTracker.addMovement(motionEvent);
            // Velocity is in pixels per second, the same units as the fling thresholds from
            // ViewConfiguration.
            velocityTracker.computeCurrentVelocity(1000);
            absVelocityX = Math.abs(velocityTracker.getXVelocity());
            absVelocityY = Math.abs(velocityTracker.getYVelocity());
            // A row is dismissed in one of two ways, and both require that swiping began. It can
            // be dragged past half the width, for example more than 540 px on a 1080 px list. Or
            // it can be flung faster horizontally than vertically, within the velocity range and
            // in the same direction as the drag.
            if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                dismiss = true;
                dismissRight = deltaX > 0.0F;
            } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && swiping) {
                // dismiss only if flinging in the same direction as dragging
                dismiss = velocityTracker.getXVelocity() < 0.0F == deltaX < 0.0F;
                dismissRight = velocityTracker.getXVelocity() > 0.0F;
            }
            if (dismiss && downPosition != ListView.INVALID_POSITION) {
                final View downView = this.downView; // downView gets null'd before animation ends
                final int downPosition = this.downPosition;
                // Raised before the slide-off starts so DismissEndListener waits for this row's
                // collapse as well.
                pendingCount++;
                this.downView.animate()
                        .translationX(dismissRight ? viewWidth : -viewWidth)
                        .alpha(0).setDuration(animationDuration)
                        .setListener(new AnimationEndListener(this, downView, downPosition));
            } else {
                // cancel
                this.downView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
            }
            // Clearing the gesture state here means the next down event starts fresh.
            velocityTracker.recycle();
            velocityTracker = null;
            downX = 0.0F;
            downY = 0.0F;
            downView = null;
            downPosition = ListView.INVALID_POSITION;
            swiping = false;
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            if (velocityTracker == null) {
                break;
            }

            if (downView != null && swiping) {
                // cancel
                downView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
            }
            velocityTracker.recycle();
            velocityTracker = null;
            downX = 0.0F;
            downY = 0.0F;
            downView = null;
            downPosition = ListView.INVALID_POSITION;
            swiping = false;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (velocityTracker == null || paused) {
                break;
            }

            velocityTracker.addMovement(motionEvent);
            float deltaX = motionEvent.getRawX() - downX;
            float deltaY = motionEvent.getRawY() - downY;
            // Swiping starts once horizontal movement exceeds the slop and vertical movement stays
            // under half of it. With a slop of 16, dx 30 and dy 10 starts a swipe, while dx 30 and
            // dy 20 does not.
            if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2.0F) {
                swiping = true;
                swipeOffset = deltaX > 0.0F ? touchSlop : -touchSlop;
                // This stops the list from intercepting the rest of the gesture as a scroll.
                listView.requestDisallowInterceptTouchEvent(true);
                // Cancel ListView's touch (un-highlighting the item)
                MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                // The cancel keeps the original pointer index bits, so the list treats it as
                // cancelling the same pointer.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                listView.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
            if (swiping) {
                downView.setTranslationX(deltaX - swipeOffset);
                // Opacity falls linearly to 0 at half the width; for example, a width of 1000 and
                // a drag of 250 gives an alpha of 0.5.
                downView.setAlpha(Math.max(0.0F, Math.min(1.0F, 1.0F - 2.0F * Math.abs(deltaX) / viewWidth)));
                // Consuming the move keeps the list from also handling it.
                return true;
            }
            // fall through
        }
        default:
            break;
        }
        return false;
    }
    
    class PendingDismissData implements Comparable<PendingDismissData> {
        public int position;
        public View view;

        public PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public int compareTo(PendingDismissData other) {
            // Descending order: comparing position 2 with 7 gives 7 - 2 = 5, so 2 sorts after 7.
            return other.position - position;
        }
    }
}
