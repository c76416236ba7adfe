// Stand-in for the platform SDK's notification-center observer.
package jp.obtarel.platform;

public interface PlatformNotificationCenterCallback {
    void onPlatformNotificationReceived(PlatformNotification notification);
}
