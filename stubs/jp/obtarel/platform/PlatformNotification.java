// Stand-in for the platform SDK's notification: what the SDK hands to notification-center
// observers. The app never reads anything from it.
package jp.obtarel.platform;

public class PlatformNotification {
}
