/*
 * A view group that sizes each visible child exactly and places it at a fixed offset from its own
 * top-left corner. onMeasure fixes the children's sizes from their LayoutParams, and onLayout then
 * puts them at those params' left and top. The LayoutParams overrides make sure that every child
 * added here ends up with this class's LayoutParams.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * Places each child at the absolute left/top/width/height of its LayoutParams.
 */
public class WGFAbsoluteLayout extends ViewGroup {

    public WGFAbsoluteLayout(Context context) {
        super(context);
    }

    // Places this view itself, in its parent's coordinates. Not setFrame, which View already has.
    public void setFrameRect(int left, int top, int width, int height) {
        // Takes effect on the parent's next layout pass, which setLayoutParams requests.
        setLayoutParams(new LayoutParams(left, top, width, height));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under EXACTLY or AT_MOST this takes the size the parent offers; under UNSPECIFIED it
        // takes the suggested minimum.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // An explicit size is taken as it is; MATCH_PARENT or WRAP_CONTENT fill this view.
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int childWidth = lp.width >= 0 ? lp.width : width;
            int childHeight = lp.height >= 0 ? lp.height : height;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = 0;
            int top = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                left = lp.left;
                top = lp.top;
            }
            // Children keep their measured size. A child whose params are not this class's sits at
            // (0, 0).
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills this view from its top-left corner.
        return new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only the size is kept; any position or margins in p are dropped, so the child starts at
        // (0, 0).
        return new LayoutParams(0, 0, p.width, p.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes addView convert them through
        // generateLayoutParams, so onLayout finds this class's params.
        return p instanceof LayoutParams;
    }

    /*
     * Note the order: (left, top, width, height). It extends FrameLayout.LayoutParams, with the
     * position as margins, so a FrameLayout parent (Dot's root view) places the view the same way.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * These are kept apart from the margins. Setting left or top later moves the child here,
         * but not in a FrameLayout parent, which reads leftMargin and topMargin.
         */
        public int left;
        public int top;

        public LayoutParams(int left, int top, int width, int height) {
            super(width, height);
            this.left = left;
            this.top = top;
            this.leftMargin = left;
            this.topMargin = top;
        }
    }
}
