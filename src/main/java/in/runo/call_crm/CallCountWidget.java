/*
 * Draws a home-screen widget of call counts from the preferences that the home widget plugin
 * passes to onUpdate, and handles the widget's own button broadcasts. onUpdate picks a layout by
 * statusCode: 3 shows the counts and registers click handlers, and the other codes show a message
 * layout that opens MainActivity. Counts read in onUpdate are kept in static fields, so that
 * onReceive can redraw the labels, counts and tab colours with a partial update when the inbound
 * or outbound tab is tapped. A refresh tap shows a loading state and sends a background broadcast
 * to the Dart side. onEnabled and onDisabled keep an enabled flag in the same preferences.
 */
package in.runo.call_crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import es.antonborri.home_widget.HomeWidgetBackgroundIntent;
import es.antonborri.home_widget.HomeWidgetLaunchIntent;
import es.antonborri.home_widget.HomeWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */

public class CallCountWidget extends HomeWidgetProvider {
    private static final String TAG = "CallCountWidget";
    /**
     * Counts from the latest qualified onUpdate, static so every instance in the process shares
     * them. A tab tap reaches onReceive on its own call, which redraws from these fields rather
     * than rereading the preferences. Not contacted, contacted and outgoing personal belong to the
     * outbound view, and missed, answered and incoming personal to the inbound view. The two
     * totals are the divisors for their percentages.
     */
    static int notContacted;
    static int contacted;
    static int outgoingPersonal;
    static int missed;
    static int answered;
    static int incomingPersonal;
    static int totalInboundCount;
    static int totalOutboundCount;
    /**
     * Custom actions set on the button intents in onUpdate and matched by equality in onReceive.
     * The three intents differ only by action, so they still give three distinct PendingIntents
     * although all use request code 0.
     */
    static String inboundActionButtonEvent = "in.runo.call_crm.widget.INBOUND_BTN_CLICK";
    static String outboundActionButtonEvent = "in.runo.call_crm.widget.OUTBOUND_BTN_CLICK";
    static String refreshActionButtonEvent = "in.runo.call_crm.widget.REFRESH_BTN_ACTION_NAME";
    /**
     * Selects which tab updateButtonBackground draws. onReceive sets it just before calling that
     * method, so the value is read within the same call.
     */
    boolean isOutboundView = true;
    /**
     * Guards the click-handler block in onUpdate, so that one object runs it at most once.
     */
    private boolean isSetupCompleted = false;

    /* Marks the widget as enabled in the shared preferences and starts the periodic background task
    * */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "Widget Placed on home screen");
        // apply() writes the flag asynchronously, and onDisabled clears the same key.
        SharedPreferences prefs = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAndroidWidgetEnabled", true);
        editor.apply();
        Uri backgroundUrl = Uri.parse("CallCountWidget://startperiodictask");
        PendingIntent backgroundIntent = HomeWidgetBackgroundIntent.INSTANCE.getBroadcast(context, backgroundUrl);
        // send() throws CanceledException if the PendingIntent was cancelled. It is only logged,
        // so the enabled flag stays set either way.
        try {
            backgroundIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, String.valueOf(e));
        }
    }

    /**
     * Sends the callDartMethod background broadcast. The refresh tap in onReceive calls it, and
     * the same URI is attached to the launch intent set up in onUpdate.
     */
    public void callDartMethod(Context context) {
        Uri backgroundUrl = Uri.parse("CallCountWidget://callDartMethod");
        PendingIntent backgroundIntent = HomeWidgetBackgroundIntent.INSTANCE.getBroadcast(context, backgroundUrl);
        try {
            backgroundIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, String.valueOf(e));
        }
    }

    /* Called when the last widget is removed from the home screen; sets a flag that indicates the widget
    is no longer active.
    * */
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "All Widgets removed from home Screen");
        SharedPreferences prefs = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAndroidWidgetEnabled", false);
        editor.apply();
    }


    /**
     * Builds one RemoteViews and applies it to every id in appWidgetIds, so all placed widgets
     * show the same state. statusCode defaults to 0 and processType to "both" when the key is
     * absent. resetViewValues runs first, so each full update starts from the outbound tab with
     * both buttons and the refresh button visible and the loading bar hidden. This undoes the
     * refresh state that onReceive sets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {
        Log.d(TAG, "onUpdate method called CallCountWidget");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.call_count_widget);
        int statusCode = widgetData.getInt("statusCode", 0);
        String processType = widgetData.getString("processType", "both");
        resetViewValues(views);
        // Handle widget status
        if(statusCode == 3){
            // Handle widget qualified status
            // Extract the data from the widget data
            views.setTextViewText(R.id.lastUpdatedTime, widgetData.getString("lastUpdatedTime", getFormattedDateTime()));
            // The handlers are attached only to the RemoteViews of the call that runs this block.
            // The inbound, outbound and refresh intents come back to this provider's onReceive,
            // and a tap elsewhere on the widget opens MainActivity.
            if (!isSetupCompleted) {
                isSetupCompleted = true;
                Log.d(TAG,"Registering click events");
                Intent inboundIntent = new Intent(context,CallCountWidget.class);
                Intent outboundIntent = new Intent(context,CallCountWidget.class);
                Intent refreshIntent = new Intent(context,CallCountWidget.class);
                inboundIntent.setAction(inboundActionButtonEvent);
                outboundIntent.setAction(outboundActionButtonEvent);
                refreshIntent.setAction(refreshActionButtonEvent);
                PendingIntent inboundBtnIntent = PendingIntent.getBroadcast(context,0,inboundIntent,PendingIntent.FLAG_IMMUTABLE);
                PendingIntent outboundBtnIntent = PendingIntent.getBroadcast(context,0,outboundIntent,PendingIntent.FLAG_IMMUTABLE);
                Uri backgroundUrl = Uri.parse("CallCountWidget://callDartMethod");
                PendingIntent refreshBtnIntent = PendingIntent.getBroadcast(context,0,refreshIntent,PendingIntent.FLAG_IMMUTABLE);
                // The launch intent carries the callDartMethod URI as its data, so the activity
                // opened from the widget body receives it.
                PendingIntent pendingIntent = HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class, backgroundUrl);
                views.setOnClickPendingIntent(R.id.refreshButton,refreshBtnIntent);
                views.setOnClickPendingIntent(R.id.inboundButton,inboundBtnIntent);
                views.setOnClickPendingIntent(R.id.outboundButton,outboundBtnIntent);
                views.setOnClickPendingIntent(R.id.widgetParentElement,pendingIntent);
            }
            // Missing keys read as 0, and getPercentage turns a zero total into "0%".
            notContacted = widgetData.getInt("notContacted", 0);
            contacted = widgetData.getInt("contacted", 0);
            outgoingPersonal = widgetData.getInt("outgoingPersonal", 0);
            missed = widgetData.getInt("missed", 0);
            answered = widgetData.getInt("answered", 0);
            incomingPersonal = widgetData.getInt("incomingPersonal", 0);
            totalInboundCount = widgetData.getInt("totalInboundCount", 0);
            totalOutboundCount = widgetData.getInt("totalOutboundCount", 0);
            // The inbound type hides the outbound button and narrows the switch to 72sp, so only
            // the inbound tab shows. That tab is styled as selected and shows the inbound counts,
            // with percentages over totalInboundCount.
            if (processType.equals("inbound")) {
                // setViewLayoutWidth exists only from API 31. Older versions keep the layout's
                // wrap-content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setViewLayoutWidth(R.id.switch_button, 72, TypedValue.COMPLEX_UNIT_SP);
                }
                views.setViewVisibility(R.id.outboundButton, View.GONE);
                views.setViewPadding(R.id.switch_button, 8, 0, 11, 0);
                views.setTextViewText(R.id.unansweredCallLabel, "Missed");
                views.setTextViewText(R.id.answeredCallLabel, "Answered");
                views.setInt(R.id.inboundButton, "setBackgroundResource", R.drawable.call_count_widget_btn_bg_shape);
                views.setTextColor(R.id.inboundButton, Color.WHITE);
                views.setTextViewText(R.id.unansweredCallCount, Integer.toString(missed));
                views.setTextViewText(R.id.unansweredCallPercentage, getPercentage(missed, totalInboundCount));
                views.setTextViewText(R.id.answeredCallCount, Integer.toString(answered));
                views.setTextViewText(R.id.answeredCallPercentage, getPercentage(answered, totalInboundCount));
                views.setTextViewText(R.id.personalCallCount, Integer.toString(incomingPersonal));
                views.setTextViewText(R.id.personalCallPercentage, getPercentage(incomingPersonal, totalInboundCount));
            } else {
                // "outbound", "both" and any other value show the outbound counts, with the labels
                // that resetViewValues set. Only "outbound" hides the inbound button.
                if (processType.equals("outbound")) {
                    views.setViewVisibility(R.id.inboundButton, View.GONE);
                    views.setViewPadding(R.id.switch_button, 6, 0, 11, 0);
                }
                // For example, notContacted 1 and totalOutboundCount 3 show "1" and "33%".
                views.setTextViewText(R.id.unansweredCallCount, Integer.toString(notContacted));
                views.setTextViewText(R.id.unansweredCallPercentage, getPercentage(notContacted, totalOutboundCount));
                views.setTextViewText(R.id.answeredCallCount, Integer.toString(contacted));
                views.setTextViewText(R.id.answeredCallPercentage, getPercentage(contacted, totalOutboundCount));
                views.setTextViewText(R.id.personalCallCount, Integer.toString(outgoingPersonal));
                views.setTextViewText(R.id.personalCallPercentage, getPercentage(outgoingPersonal, totalOutboundCount));
            }
        }else {
            // handle unqualified widget
            views = new RemoteViews(context.getPackageName(), R.layout.call_count_widget_data_not_available_view);
            // With a null URI the tap only opens MainActivity. This message layout replaces the
            // one prepared above, so none of the count views or button handlers apply here.
            PendingIntent pendingIntent = HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class,null);
            views.setOnClickPendingIntent(R.id.logged_out_layout, pendingIntent);
            // Codes other than 0 to 3 leave statusCodeMessage with the layout's own text.
            if(statusCode == 2){
                views.setTextViewText(R.id.statusCodeMessage, "You need to have access to the user module");
            }
            else if(statusCode == 1){
                views.setTextViewText(R.id.statusCodeMessage, "Please select the process in Runo Call CRM");
            }
            else if(statusCode == 0){
                views.setTextViewText(R.id.statusCodeMessage, "Please login into Runo Call CRM to fetch the call analytics");
            }
        }
        // Update widget contents
        for (int appWidgetId : appWidgetIds) {
            // A full update replaces each widget's previous RemoteViews. That is why
            // resetViewValues must restore every view that the partial updates change.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    // Helper function to update button backgrounds and text color
    private void updateButtonBackground(Context context, RemoteViews views, int selectedColor, int notSelected) {
        Log.d(TAG, "updateButtonBackground method called");
        if (isOutboundView) {
            views.setTextViewText(R.id.unansweredCallLabel, "Not Contacted");
            views.setTextViewText(R.id.answeredCallLabel, "Contacted");
            views.setTextViewText(R.id.unansweredCallCount, Integer.toString(notContacted));
            views.setTextViewText(R.id.unansweredCallPercentage, getPercentage(notContacted, totalOutboundCount));
            views.setTextViewText(R.id.answeredCallCount, Integer.toString(contacted));
            views.setTextViewText(R.id.answeredCallPercentage, getPercentage(contacted, totalOutboundCount));
            views.setTextViewText(R.id.personalCallCount, Integer.toString(outgoingPersonal));
            views.setTextViewText(R.id.personalCallPercentage, getPercentage(outgoingPersonal, totalOutboundCount));
            Log.d(TAG, "updateButtonBackground method, Outbound button");
            views.setInt(R.id.outboundButton, "setBackgroundResource", R.drawable.call_count_widget_btn_bg_shape);
            views.setInt(R.id.inboundButton, "setBackgroundColor", Color.TRANSPARENT);
            views.setTextColor(R.id.inboundButton, selectedColor);
            views.setTextColor(R.id.outboundButton, notSelected);
        } else {
            Log.d(TAG, "updateButtonBackground method, Inbound button");
            views.setTextViewText(R.id.unansweredCallLabel, "Missed");
            views.setTextViewText(R.id.answeredCallLabel, "Answered");
            views.setTextViewText(R.id.unansweredCallCount, Integer.toString(missed));
            views.setTextViewText(R.id.unansweredCallPercentage, getPercentage(missed, totalInboundCount));
            views.setTextViewText(R.id.answeredCallCount, Integer.toString(answered));
            views.setTextViewText(R.id.answeredCallPercentage, getPercentage(answered, totalInboundCount));
            views.setTextViewText(R.id.personalCallCount, Integer.toString(incomingPersonal));
            views.setTextViewText(R.id.personalCallPercentage, getPercentage(incomingPersonal, totalInboundCount));
            views.setInt(R.id.inboundButton, "setBackgroundResource", R.drawable.call_count_widget_btn_bg_shape);
            views.setInt(R.id.outboundButton, "setBackgroundColor", Color.TRANSPARENT);
            views.setTextColor(R.id.outboundButton, selectedColor);
            views.setTextColor(R.id.inboundButton, notSelected);
        }
        // A partial update changes only these views; the click handlers and the rest stay.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The same change is pushed to every widget of this provider.
        ComponentName thisWidget = new ComponentName(context, CallCountWidget.class);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }


    /**
     * Puts the views back into the default outbound state that onUpdate builds on. It only changes
     * the RemoteViews passed in and pushes no update itself.
     */
    public void resetViewValues(RemoteViews views) {
        views.setViewVisibility(R.id.inboundButton, View.VISIBLE);
        views.setViewVisibility(R.id.outboundButton, View.VISIBLE);
        views.setViewVisibility(R.id.refreshButton, View.VISIBLE);
        views.setViewVisibility(R.id.loadingBar, View.INVISIBLE);
        // Below API 31 the layout's wrap-content width stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutWidth(R.id.switch_button, 140, TypedValue.COMPLEX_UNIT_SP);
        }
        views.setViewPadding(R.id.switch_button, 0, 0, 0, 0);
        views.setTextViewText(R.id.unansweredCallLabel, "Not Contacted");
        views.setTextViewText(R.id.answeredCallLabel, "Contacted");
        views.setInt(R.id.outboundButton, "setBackgroundResource", R.drawable.call_count_widget_btn_bg_shape);
        views.setInt(R.id.inboundButton, "setBackgroundColor", Color.TRANSPARENT);
        // Orange text on the transparent inbound tab and white on the highlighted outbound tab,
        // matching what updateButtonBackground draws for the outbound view.
        views.setTextColor(R.id.inboundButton, Color.parseColor("#FD681C"));
        views.setTextColor(R.id.outboundButton, Color.WHITE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as update, enabled and
        // disabled, to the callbacks above. The checks below match only this class's custom
        // actions, and any other action does nothing more here.
        super.onReceive(context, intent);
        int selectedColor = Color.parseColor("#FD681C");
        Log.d(TAG, "OnReceive method");
        String intentName = intent.getAction();
        Log.d(TAG, "Intent name is " + intentName);
        // This fresh RemoteViews holds only the changes made below. Each branch pushes it with
        // partiallyUpdateAppWidget, so the rest of the widget is kept.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.call_count_widget);
        if (outboundActionButtonEvent.equals(intentName)) {
            isOutboundView = true;
            Log.d(TAG, "outbound button");
            updateButtonBackground(context, views, selectedColor, Color.WHITE);
        } else if (inboundActionButtonEvent.equals(intentName)) {
            isOutboundView = false;
            Log.d(TAG, "inbound button");
            updateButtonBackground(context, views, selectedColor, Color.WHITE);
        } else if (refreshActionButtonEvent.equals(intentName)) {
            // The loading state is shown before callDartMethod asks the Dart side to refresh. The
            // next onUpdate restores the refresh button and hides the loading bar through
            // resetViewValues.
            views.setTextViewText(R.id.lastUpdatedTime, "Updating...");
            views.setViewVisibility(R.id.refreshButton, View.INVISIBLE);
            views.setViewVisibility(R.id.loadingBar, View.VISIBLE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(context, CallCountWidget.class));
            for (int appWidgetId : appWidgets) {
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }
            callDartMethod(context);
        }
    }

    /**
     * Rounds count as a share of totalCount to a whole percent. For 2 of 3, 2/3*100 = 66.67 rounds
     * to 67 and gives "67%". A zero total returns "0%" and skips the division.
     */
    public static String getPercentage(int count, int totalCount) {
        if (totalCount == 0) {
            return "0%";
        }
        return Math.round((((float) count) / totalCount) * 100) + "%";
    }

    /**
     * Formats the current time as two-digit day, month and year with 24-hour hours and minutes, in
     * the default time zone. onUpdate uses it when widgetData has no lastUpdatedTime.
     */
    public static String getFormattedDateTime() {
        // Get the current date and time
        Date currentDate = new Date();
        // Create a SimpleDateFormat object with the desired format
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
        // Format the current date and return the result as a string
        return sdf.format(currentDate);
    }
}
