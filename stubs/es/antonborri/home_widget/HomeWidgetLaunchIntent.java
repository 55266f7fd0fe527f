// Stand-in for the home_widget plugin (es.antonborri.home_widget), which is not served here.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an activity of the app with a URI.
 */
public final class HomeWidgetLaunchIntent {
    public static final HomeWidgetLaunchIntent INSTANCE = new HomeWidgetLaunchIntent();
    private static final String ACTION = "es.antonborri.home_widget.action.LAUNCH";

    private HomeWidgetLaunchIntent() {
    }

    public <T extends Activity> PendingIntent getActivity(Context context, Class<T> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass).setAction(ACTION).setData(uri);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
