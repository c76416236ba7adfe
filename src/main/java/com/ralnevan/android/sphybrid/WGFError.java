/*
 * Carries an error to the page as a numeric code and a description. One built from a PlatformError
 * always takes code 500 and the platform's own description.
 */
package com.ralnevan.android.sphybrid;

import jp.obtarel.platform.PlatformError;

public class WGFError {
    // Code given to errors that come from the platform, as LoginSessionHandler uses for its own.
    public static final int PLATFORM_ERROR_CODE = 500;

    private int code;
    private String description;

    public WGFError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public WGFError(PlatformError error) {
        this(PLATFORM_ERROR_CODE, error.getDescription());
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
