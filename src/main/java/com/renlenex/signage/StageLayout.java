/*
 * Shows its content turned by a multiple of 90 degrees. setContentRotation stores the angle and
 * requests layout. onMeasure then gives every child exact dimensions, with width and height
 * exchanged at 90 or 270. onLayout centres each child and rotates it about its middle, so it
 * covers the parent's area.
 */
package com.renlenex.signage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Sizes each child to fill, swapped under 90/270 rotation, centres and turns it. */
final class StageLayout extends ViewGroup {
    StageLayout(Context c) { super(c); }

    private int rotation;

    void setContentRotation(int degrees) {
        if (degrees == rotation) return;
        rotation = degrees;
        requestLayout();
    }

    int contentRotation() { return rotation; }

    private boolean swapped() { return rotation == 90 || rotation == 270; }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        setMeasuredDimension(w, h);
        // A 1920×1080 area at 90 degrees measures each child as 1080×1920.
        int cw = swapped() ? h : w, ch = swapped() ? w : h;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            // A swapped child gets offsets such as left = (1920 − 1080) / 2 = 420 and top = (1080
            // − 1920) / 2 = −420; turning it about its centre then lays it exactly over the
            // parent.
            int left = (w - cw) / 2, top = (h - ch) / 2;
            child.layout(left, top, left + cw, top + ch);
            child.setPivotX(cw / 2f);
            child.setPivotY(ch / 2f);
            child.setRotation(rotation);
        }
    }
}
