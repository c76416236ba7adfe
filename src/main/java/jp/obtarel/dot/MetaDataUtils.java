/*
 * Looks up this app's own ApplicationInfo with GET_META_DATA and returns its meta-data bundle,
 * falling back to a fresh empty Bundle so callers can read keys without null checks.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Reads the <meta-data> entries of the <application> element in the manifest.
public class MetaDataUtils {

    private MetaDataUtils() {
    }

    // Never null: an empty bundle when the manifest has no meta-data or the package is not found.
    public static Bundle getAppMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no entries, so that case falls through
            // to the empty bundle.
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return new Bundle();
    }
}
