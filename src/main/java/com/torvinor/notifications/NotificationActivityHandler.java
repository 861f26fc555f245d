/*
 * Receives a tap on a notification or one of its buttons, started by that notification's
 * PendingIntent, and passes the tap's action and message id on. When NotificationPlugin.instance
 * is set, the tap goes at once to the plug-in's click callback. Otherwise it is saved in the
 * pendingNotifications table for later delivery. Either way the app's launch activity is then
 * brought up, and this activity finishes without showing anything.
 */
package com.torvinor.notifications;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivityHandler extends Activity {
    private static final String LOG_TAG = "zzNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getStringExtra("action");
        String messageId = getIntent().getStringExtra("messageId");
        Log.d(LOG_TAG, "notification " + action + ": " + messageId);

        if (NotificationPlugin.instance != null) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("type", action);
                obj.put("messageId", messageId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginresults = new PluginResult(PluginResult.Status.OK, obj);
            // Keeping the callback open lets the same registered callback receive every later tap,
            // not just this one.
            pluginresults.setKeepCallback(true);
            NotificationPlugin.instance.onClickActionCB.sendPluginResult(pluginresults);
        } else {
            ContentValues values = new ContentValues();
            values.put("id", messageId);
            values.put("eventType", action);
            // Seconds, not milliseconds: 5000123 ms is stored as 5000.
            values.put("timestamp", System.currentTimeMillis() / 1000);
            NotificationService.getDBInstance(this).insertWithOnConflict("pendingNotifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (launchIntent != null) {
            startActivity(launchIntent);
        }

        finish();
    }
}
