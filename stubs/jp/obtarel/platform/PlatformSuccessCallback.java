// Stand-in for the platform SDK's callback: every platform call answers through one of these
// methods. Only onSuccess() must be implemented; the other answers are ignored unless overridden.
package jp.obtarel.platform;

public abstract class PlatformSuccessCallback {
    public abstract void onSuccess();

    public void onSuccess(PlatformUser user) {
    }

    public void onSuccess(boolean status) {
    }

    public void onSuccess(String message) {
    }

    public void onSuccess(PlatformTransaction transaction) {
    }

    public void onSuccess(PlatformBalanceButton button) {
    }

    public void onError(PlatformError error) {
    }

    public void onCancel() {
    }

    public void onDismiss() {
    }
}
