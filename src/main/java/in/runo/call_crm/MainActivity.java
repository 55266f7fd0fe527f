/*
 * Hosts the Flutter UI, drawn edge to edge. From API 31 it removes the system splash screen view
 * as the splash exits. configureFlutterEngine registers InstallReferrerService on the install
 * referrer channel, so Dart can ask for the install referrer.
 */
package in.runo.call_crm;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    private static final String CHANNEL = "in.runo.call_crm/install_referrer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window is already edge to edge when Flutter attaches
        // its view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(
                    splashScreenView -> {
                        // Removal is posted to the view and tried again after 500 ms on the main
                        // looper. Each attempt checks isAttachedToWindow, so the second one to run
                        // does nothing.
                        splashScreenView.post(() -> {
                            if (splashScreenView.isAttachedToWindow()) {
                                splashScreenView.remove();
                            }
                        });


                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (splashScreenView != null && splashScreenView.isAttachedToWindow()) {
                            splashScreenView.remove();
                        }
                    }, 500);
            });
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(new InstallReferrerService(new MethodChannel(
                        flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL), this));
    }
}
