// Stand-in for the home_widget plugin (es.antonborri.home_widget), which is not served here:
// written from the calls of the app's widget.
package es.antonborri.home_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * An app-widget provider whose updates come with the widget data that the Dart side saved.
 */
public abstract class HomeWidgetProvider extends AppWidgetProvider {
    static final String PREFERENCES = "HomeWidgetPreferences";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        onUpdate(context, appWidgetManager, appWidgetIds, context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData);
}
