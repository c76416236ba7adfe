// Stand-in for the platform SDK's billing transaction: the game server's transaction id.
package jp.obtarel.platform;

public class PlatformTransaction {
    private final String id;

    public PlatformTransaction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
