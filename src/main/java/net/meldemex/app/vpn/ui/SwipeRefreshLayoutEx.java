/*
 * Extends SwipeRefreshLayout in two ways. A designated AbsListView child can decide whether the
 * content can still scroll up, which controls when a pull starts a refresh. The layout also stops
 * intercepting a move once the horizontal drag passes the touch slop plus 60 px.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

public class SwipeRefreshLayoutEx extends SwipeRefreshLayout {
    private float downX;
    /**
     * Platform scaled touch slop in pixels, read once in the constructor.
     */
    private int touchSlop;
    private View scrollableChildView;

    public SwipeRefreshLayoutEx(Context context,
            AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean canChildScrollUp() {
        boolean canScroll = false;
       if (scrollableChildView instanceof AbsListView) {
           AbsListView listView = (AbsListView) scrollableChildView;

           // The list can scroll up when its first visible position is past 0 or its first child's
           // top sits above the top padding; an empty list counts as unable to scroll, so a pull
           // starts a refresh.
           canScroll = ((listView.getChildCount() > 0)
                   && (listView.getFirstVisiblePosition() > 0 || listView
                           .getChildAt(0).getTop() < listView.getPaddingTop()));
       } else {
           // Without a designated list child, including when none was set, the parent's own check
           // applies.
           canScroll = super.canChildScrollUp();
       }
       return canScroll;
    }

    // Clearly horizontal drags are left to the children.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - downX;
            // The 60 is in pixels, not dp: with a slop of 24 px, moves of more than 84 px
            // horizontally are not intercepted.
            if (Math.abs(dx) > touchSlop + 60) {
                return false;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Until this is set to an AbsListView, canChildScrollUp uses the parent's default check.
     */
    public void setScrollableChildView(View child) {
        scrollableChildView = child;
    }
}
