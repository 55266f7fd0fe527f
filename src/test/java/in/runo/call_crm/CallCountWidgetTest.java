/*
 * Drives the CallCountWidget provider under Robolectric the way the system would. It sends enable,
 * update and disable broadcasts to the provider, writes the counts the provider reads into the
 * HomeWidgetPreferences shared preferences, then reads the rendered widget views back and taps its
 * buttons. A shadow AppWidgetManager makes partial updates reapply only the views they name onto
 * the existing widget, while the @Before step makes full updates recreate the views. That lets
 * each tap show whether the rest of the widget survived. Each helper that delivers a broadcast or
 * a click idles the main looper, so the provider's handling has finished before anything is
 * asserted.
 */
package in.runo.call_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallCountWidgetTest.PartiallyUpdatingAppWidgetManager.class)
public class CallCountWidgetTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(application, CallCountWidget.class);
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
    /**
     * The provider reads its status code, process type and counts from this file and writes its
     * enabled flag to it, so the test seeds and checks the widget through it.
     */
    private final SharedPreferences widgetData = application.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

    @Before
    public void fullUpdatesReplaceTheViews() {
        // With recreation on, a full update throws away the old views, so anything a later partial
        // update leaves untouched must come from the views already on the widget.
        shadowOf(appWidgetManager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * As the system does, a full update replaces a widget's views (Robolectric's shadow recreates them
     * when told to) and a partial one changes the views that it names, which Robolectric's ignores.
     */
    @Implements(AppWidgetManager.class)
    public static class PartiallyUpdatingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply applies only the actions recorded in these RemoteViews onto the widget's
            // current view, so fields set by earlier updates stay as they were.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                partiallyUpdateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * The intent targets the provider explicitly and carries the widget ids, as the system's
     * widget broadcasts do; idling the main looper runs onReceive before this returns.
     */
    private void systemBroadcast(String action, int[] widgetIds) {
        application.sendBroadcast(new Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
        shadowOf(application.getMainLooper()).idle();
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void click(View widget, int id) {
        widget.findViewById(id).performClick();
        shadowOf(application.getMainLooper()).idle();
    }

    /**
     * Background work is started by broadcasts whose data URI host names the task, such as
     * startperiodictask or callDartMethod; this checks every broadcast sent so far, not just the
     * latest.
     */
    private boolean backgroundBroadcastSent(String host) {
        return shadowOf(application).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getData() != null && host.equals(intent.getData().getHost()));
    }

    @Test
    public void showsTheCountsOfEachProcessTypeAndItsButtons() {
        // Binds one widget of this provider with the given layout and returns its id, which every
        // later lookup uses.
        int[] widgetIds = shadowOf(appWidgetManager).createWidgets(CallCountWidget.class, R.layout.call_count_widget, 1);
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widgetIds);
        assertTrue(widgetData.getBoolean("isAndroidWidgetEnabled", false));
        assertTrue(backgroundBroadcastSent("startperiodictask"));

        // Status code 3 is the case that shows counts (0 to 2 show messages, as the next test
        // checks). Worked numbers for outbound: contacted 2 of total 3 gives 67%, notContacted 1
        // of 3 gives 33%, personal 0 gives 0%. For inbound: answered 3 of 4 gives 75% and missed 1
        // of 4 gives 25%.
        widgetData.edit().putInt("statusCode", 3).putString("processType", "both").putString("lastUpdatedTime", "16/12/26 10:00")
                .putInt("notContacted", 1).putInt("contacted", 2).putInt("outgoingPersonal", 0).putInt("totalOutboundCount", 3)
                .putInt("missed", 1).putInt("answered", 3).putInt("incomingPersonal", 0).putInt("totalInboundCount", 4).commit();
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetIds);
        // The view is fetched again after every update or tap, because a full update replaces the
        // view object held before.
        View widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals("16/12/26 10:00", text(widget, R.id.lastUpdatedTime));
        assertEquals("Not Contacted", text(widget, R.id.unansweredCallLabel));
        assertEquals("1", text(widget, R.id.unansweredCallCount));
        assertEquals("33%", text(widget, R.id.unansweredCallPercentage));
        assertEquals("67%", text(widget, R.id.answeredCallPercentage));
        assertEquals("0%", text(widget, R.id.personalCallPercentage));

        // Each tap keeps the rest of the widget, its buttons included.
        click(widget, R.id.inboundButton);
        widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals("Missed", text(widget, R.id.unansweredCallLabel));
        assertEquals("3", text(widget, R.id.answeredCallCount));
        assertEquals("75%", text(widget, R.id.answeredCallPercentage));
        // The last-updated time set by the earlier full update is still shown after the inbound
        // tap.
        assertEquals("16/12/26 10:00", text(widget, R.id.lastUpdatedTime));
        click(widget, R.id.outboundButton);
        widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals("Contacted", text(widget, R.id.answeredCallLabel));

        // Refresh keeps the counts, shows Updating... in place of the time, swaps the refresh
        // button for the loading bar, and asks the background side to run a Dart method.
        click(widget, R.id.refreshButton);
        widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals("1", text(widget, R.id.unansweredCallCount));
        assertEquals("Updating...", text(widget, R.id.lastUpdatedTime));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loadingBar).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.refreshButton).getVisibility());
        assertTrue(backgroundBroadcastSent("callDartMethod"));

        // With only inbound in use, the outbound button is gone and the widget shows inbound
        // figures: missed 1 of 4 gives 25%. This full update also hides the loading bar that
        // refresh showed.
        widgetData.edit().putString("processType", "inbound").commit();
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetIds);
        widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals(View.GONE, widget.findViewById(R.id.outboundButton).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.loadingBar).getVisibility());
        assertEquals("Answered", text(widget, R.id.answeredCallLabel));
        assertEquals("25%", text(widget, R.id.unansweredCallPercentage));

        // With only outbound in use, the inbound button is gone and the answered slot shows
        // contacted, which is 2.
        widgetData.edit().putString("processType", "outbound").commit();
        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetIds);
        widget = shadowOf(appWidgetManager).getViewFor(widgetIds[0]);
        assertEquals(View.GONE, widget.findViewById(R.id.inboundButton).getVisibility());
        assertEquals("2", text(widget, R.id.answeredCallCount));

        systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, widgetIds);
        // The default passed here is true, so the check only passes if disabling stored false
        // explicitly.
        assertEquals(false, widgetData.getBoolean("isAndroidWidgetEnabled", true));
    }

    @Test
    public void withoutCountsTheStatusMessageShows() {
        int[] widgetIds = shadowOf(appWidgetManager).createWidgets(CallCountWidget.class, R.layout.call_count_widget, 1);
        // Each status code indexes its expected message: code 0 is the login prompt, 1 the process
        // prompt and 2 the user-module notice.
        String[] messages = {"Please login into Runo Call CRM to fetch the call analytics",
                "Please select the process in Runo Call CRM", "You need to have access to the user module"};
        for (int statusCode = 0; statusCode < messages.length; statusCode++) {
            // Only the status code changes between passes; no counts are stored in this test.
            widgetData.edit().putInt("statusCode", statusCode).commit();
            systemBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetIds);
            assertEquals(messages[statusCode], text(shadowOf(appWidgetManager).getViewFor(widgetIds[0]), R.id.statusCodeMessage));
        }
    }
}
