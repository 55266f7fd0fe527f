// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * The listeners through which plugins receive the activity's results.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        /** True when the listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
