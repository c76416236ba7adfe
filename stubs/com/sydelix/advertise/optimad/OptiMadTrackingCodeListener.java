// Stand-in for the OptiMad ad network SDK's tracking listener.
package com.sydelix.advertise.optimad;

public interface OptiMadTrackingCodeListener {
    void onTrackingStatus(int statusCode);
}
