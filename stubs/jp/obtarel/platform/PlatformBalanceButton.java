// Stand-in for the platform SDK's balance button: a real Button showing the user's coin balance.
package jp.obtarel.platform;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

public class PlatformBalanceButton {
    // The stand-in platform has no store, so the balance stays at what it starts with.
    private static int balance = 0;

    // The view the app adds to its layout (the SDK names the field "Button").
    public final Button Button;

    public PlatformBalanceButton(Context context) {
        this.Button = new Button(context);
        update();
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        this.Button.setLayoutParams(params);
    }

    public void setVisibility(int visibility) {
        this.Button.setVisibility(visibility);
    }

    // Shows the current balance.
    public void update() {
        this.Button.setText(balance + " coins");
    }
}
