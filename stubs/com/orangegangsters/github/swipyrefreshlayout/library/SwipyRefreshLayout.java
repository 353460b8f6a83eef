// Stand-in for SwipyRefreshLayout of the SwipyRefreshLayout library (com.github.orangegangsters:swipy), which no
// registry serves: the support library's SwipeRefreshLayout for a pull down at the top, plus a pull up at the bottom
// (the child cannot scroll further down and the finger moves up past the trigger distance, then lifts).
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipyRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /** The distance the finger must move up past the end of the child, as SwipeRefreshLayout's own 64dp. */
    private final float mBottomTriggerDistance;
    /** SwipeRefreshLayout's spinner: its first child when built (a drag brings it to the front). */
    private final View mSpinnerView;
    private OnRefreshListener mOnRefreshListener;
    /** Where the finger was when the child could first scroll no further down in this gesture, or -1. */
    private float mBottomPullStartY = -1;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBottomTriggerDistance = 64 * getResources().getDisplayMetrics().density;
        mSpinnerView = getChildAt(0);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        mOnRefreshListener = listener;
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View child = getChildAt(0) == mSpinnerView ? getChildAt(1) : getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (child.canScrollVertically(1)) {
                    mBottomPullStartY = -1;
                } else if (mBottomPullStartY < 0) {
                    mBottomPullStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mBottomPullStartY >= 0 && mBottomPullStartY - ev.getY() > mBottomTriggerDistance
                        && !isRefreshing()) {
                    setRefreshing(true);
                    mOnRefreshListener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
                }
                mBottomPullStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mBottomPullStartY = -1;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
