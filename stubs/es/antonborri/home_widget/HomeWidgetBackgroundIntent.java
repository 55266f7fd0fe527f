// Stand-in for the home_widget plugin (es.antonborri.home_widget), which is not served here.
package es.antonborri.home_widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Broadcasts a URI within the app, for the Dart side's background handler.
 */
public final class HomeWidgetBackgroundIntent {
    public static final HomeWidgetBackgroundIntent INSTANCE = new HomeWidgetBackgroundIntent();
    private static final String ACTION = "es.antonborri.home_widget.action.BACKGROUND";

    private HomeWidgetBackgroundIntent() {
    }

    public PendingIntent getBroadcast(Context context, Uri uri) {
        Intent intent = new Intent(ACTION, uri).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
