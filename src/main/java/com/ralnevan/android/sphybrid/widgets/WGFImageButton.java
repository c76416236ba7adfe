/*
 * An ImageButton whose background switches between two asset images when pressed. Each loadImage
 * call decodes one asset and stores it as that state's image. It then rebuilds the background from
 * whichever images are loaded so far, so the two states can be loaded in either order.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

/*
 * A button drawn with one image from the assets per state: Pressed while pressed, Normal otherwise.
 */
public class WGFImageButton extends ImageButton {

    public enum State {
        Normal, Pressed
    }

    public static class UnsupportedStateException extends Exception {
        public UnsupportedStateException(String message) {
            super(message);
        }
    }

    private Drawable normalImage;
    private Drawable pressedImage;

    public WGFImageButton(Context context) {
        super(context);
    }

    public void loadImage(String assetPath, State state) throws IOException, UnsupportedStateException {
        // The enum has only these two values, so in practice only a null state is rejected.
        if (state != State.Normal && state != State.Pressed) {
            throw new UnsupportedStateException("unsupported state: " + state);
        }

        InputStream in = getContext().getAssets().open(assetPath);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + assetPath);
        }

        Drawable image = new BitmapDrawable(getResources(), bitmap);
        if (state == State.Normal) {
            normalImage = image;
        } else {
            pressedImage = image;
        }

        StateListDrawable states = new StateListDrawable();
        // Pressed must be added first: a StateListDrawable uses the first entry that matches, and
        // the empty state set matches every state. With only a pressed image, the button shows
        // nothing while not pressed.
        if (pressedImage != null) {
            states.addState(new int[] { android.R.attr.state_pressed }, pressedImage);
        }
        if (normalImage != null) {
            states.addState(new int[] {}, normalImage);
        }
        setBackgroundDrawable(states);
    }
}
