/*
 * A mutable rectangle of left, top, width and height. It converts from DOT or WVGA design
 * coordinates to screen pixels, then to WGFAbsoluteLayout params.
 */
package com.ralnevan.android.sphybrid.widgets;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

public class WGFViewRect {
    public int left;
    public int top;
    public int width;
    public int height;

    public WGFViewRect() {
    }

    public WGFViewRect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
        return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
    }

    /*
     * Converts in place from the 320x480 DOT design area to screen pixels, fitting the area as
     * Dot.getAutofitFrame does. The area's offset is added, because the children of the frame
     * view (web view, progress view, buttons) are placed in screen coordinates.
     */
    public WGFViewRect convertDOTtoScreenSize() {
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();
        float scale = Math.min((float) screenWidth / 320, (float) screenHeight / 480);
        int offsetLeft = (screenWidth - (int) (320 * scale)) / 2;
        int offsetTop = (screenHeight - (int) (480 * scale)) / 2;

        // E.g. a 1080x1920 screen with a 60-pixel status bar: scale is min(3.375, 3.875) = 3.375
        // and the offsets are 0 and 120, so (10, 20, 100, 50) becomes (33, 187, 337, 168). This
        // changes the rect itself, so converting twice scales twice.
        left = offsetLeft + (int) (left * scale);
        top = offsetTop + (int) (top * scale);
        width = (int) (width * scale);
        height = (int) (height * scale);
        return this;
    }

    // Returns a new rect scaled from 480x800 (WVGA) to the screen size.
    public WGFViewRect convertWVGAtoScreenSize() {
        // X and Y scale separately, so the aspect ratio is not kept, and there is no status bar or
        // centering offset; e.g. 1080x1920 gives 2.25 and 2.4.
        float scaleX = (float) ScreenUtils.getScreenWidth() / 480;
        float scaleY = (float) ScreenUtils.getScreenHeight() / 800;
        return new WGFViewRect((int) (left * scaleX), (int) (top * scaleY),
                (int) (width * scaleX), (int) (height * scaleY));
    }
}
