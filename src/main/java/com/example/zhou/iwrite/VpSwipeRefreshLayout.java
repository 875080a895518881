// 下拉刷新布局：横向为主的拖动留给里面（或外面）的 ViewPager，只有竖向拖动才触发刷新。
package com.example.zhou.iwrite;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Distance in pixels a pointer must move before the system treats it as a drag, scaled to the
     * screen density.
     */
    private final int mi_TouchSlop;
    private float mf_StartX;
    private float mf_StartY;
    /**
     * Latched once a gesture is judged sideways and cleared on the next down, up or cancel, so the
     * rest of that gesture is never intercepted.
     */
    private boolean mb_DragSideways;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mi_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mf_StartX = ev.getX();
                mf_StartY = ev.getY();
                mb_DragSideways = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mb_DragSideways) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - mf_StartX);
                float dy = Math.abs(ev.getY() - mf_StartY);
                // With a slop of 16 px, a move of dx 30 and dy 10 counts as sideways; dx 10 leaves
                // the choice to the refresh layout.
                if (dx > mi_TouchSlop && dx > dy) {
                    mb_DragSideways = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mb_DragSideways = false;
                break;
        }
        // Down events and undecided moves still reach the layout's own handling, which starts the
        // pull to refresh.
        return super.onInterceptTouchEvent(ev);
    }
}
