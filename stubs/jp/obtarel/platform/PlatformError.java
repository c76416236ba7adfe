// Stand-in for the platform SDK's error: the description of a failed platform call.
package jp.obtarel.platform;

public class PlatformError {
    private final String description;

    public PlatformError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PlatformError: " + description;
    }
}
