// Stand-in for the platform SDK's server selection: which platform servers the SDK talks to.
package jp.obtarel.platform;

public enum ServerType {
    SERVERTYPE_SANDBOX,
    SERVERTYPE_PRODUCTION
}
