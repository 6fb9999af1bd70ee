package com.bridavan.elmscantoyota;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
        final SwipeDismissTouchListener owner;

        ListScrollListener(SwipeDismissTouchListener owner){
            this.owner = owner;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}

        public void onScrollStateChanged (AbsListView view, int scrollState){
            // Swiping is paused only while the user drags this list by touch. It comes back on
            // when the list is idle or flinging.
            owner.setEnabled((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        }

    }
