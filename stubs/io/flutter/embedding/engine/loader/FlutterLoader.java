// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

/**
 * Finds the app's Dart bundle. There is no native engine library to load here, so initialization
 * completes at once.
 */
public class FlutterLoader {
    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args, Handler callbackHandler, Runnable callback) {
        callbackHandler.post(callback);
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
