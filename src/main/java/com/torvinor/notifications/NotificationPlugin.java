/*
 * Bridges JavaScript calls from the Cordova web layer to native notification features by
 * dispatching on the action string in execute. Most actions read or write the SQLite database that
 * NotificationService opens lazily and shares through a static field. They use its settings table,
 * whose rows are keyed by name and tagged with category "style" or "general", its notifications
 * history and its pendingNotifications queue. The registerEvents action publishes this plugin in a
 * static field and keeps its callback open, so that the service can push "receive" events to it
 * and so that queued events are replayed once and then deleted. Token retrieval also passes the
 * Firebase token to WebEngage before returning it to JavaScript.
 */
package com.torvinor.notifications;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.webengage.sdk.android.WebEngage;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "zzNotification";
    /**
     * Assigned only by registerEvents. NotificationService checks it for null before forwarding a
     * received message, so no receive events reach JavaScript until registerEvents has run.
     */
    public static NotificationPlugin instance;
    /**
     * A callback held open with keepCallback. Each registerEvents call replaces it, so only the
     * latest registration receives events.
     */
    public CallbackContext onClickActionCB;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("getFCMToken")) {
            // The token arrives asynchronously, so execute returns true before the callback is
            // answered.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                    new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            WebEngage.get().setRegistrationID(s);
                            callbackContext.success(s);
                        }
                    }
            );
            return true;
        } else if (action.equals("setStyle")) {
            // Each key/value pair of the first argument becomes one settings row with category
            // "style". Values are read with getString, so numbers or booleans are stored as their
            // text.
            JSONObject style = args.getJSONObject(0);
            Iterator<String> keys = style.keys();

            SQLiteDatabase db = NotificationService.getDBInstance(cordova.getContext());

            while (keys.hasNext()) {
                String key = keys.next();
                ContentValues values = new ContentValues();
                values.put("name", key);
                values.put("value", style.getString(key));
                values.put("category", "style");
                // name is the settings primary key, so CONFLICT_REPLACE overwrites an existing row
                // of that name, including its category. For example, {"titleColor":"#112233"}
                // replaces any earlier titleColor row.
                long rowId = db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Log.d(LOG_TAG, "inserted " + rowId);
            }

            return true;
        } else if (action.equals("getStyle")) {
            JSONObject obj = new JSONObject();
            // The reply holds every settings row whose category is "style", as name/value pairs.
            HashMap<String, String> style = NotificationService.getStyle(cordova.getContext());

            for (String key : style.keySet()) {
                obj.put(key, style.get(key));
            }

            callbackContext.success(obj);
            return true;
        } else if (action.equals("setEnableMultipleNotifications")) {
            NotificationService.getConfig(cordova.getContext());
            SQLiteDatabase db = NotificationService.getDBInstance(cordova.getContext());

            String where = "name = ? AND category = ?";
            String[] whereArgs = {
                    "showMultiple",
                    "general"
            };

            // The old row is deleted first because a plain insert does not replace a row whose
            // name primary key already exists.
            db.delete("settings", where, whereArgs);

            ContentValues values = new ContentValues();
            values.put("category", "general");
            values.put("name", "showMultiple");
            // Stored as "1" or "0". The service shows multiple notifications only when the value
            // is exactly "1".
            values.put("value", args.getBoolean(0) ? "1" : "0");
            db.insert("settings", null, values);
            // Echoes the flag back as the string "true" or "false".
            callbackContext.success("" + args.getBoolean(0));

            return true;
        } else if (action.equals("queryNotifications")) {
            SQLiteDatabase db = NotificationService.getDBInstance(cordova.getContext());
            // The optional second argument is used as the raw WHERE clause. Without it, "1 = 1"
            // matches every row. Rows come newest first by sent time.
            Cursor result = db.query("notifications", null, args.optString(1, "1 = 1"), null, null, null, "date DESC");
            JSONArray jsonResult = new JSONArray();

            if (result.moveToFirst()) {
                int nCols = result.getColumnCount();
                do {
                    JSONObject obj = new JSONObject();
                    for (int i = 0; i < nCols; i++) {
                        // Every column is read as a string, so numeric columns such as date and
                        // ttl reach JavaScript as text. A SQL NULL gives a null string, which
                        // JSONObject.put treats as removing the key, so that column is omitted.
                        obj.put(result.getColumnName(i), result.getString(i));
                    }
                    jsonResult.put(obj);
                } while (result.moveToNext());
            }
            result.close();
            callbackContext.success(jsonResult);
            return true;
        } else if (action.equals("getRecent")) {
            // Always answers with an empty array.
            callbackContext.success(new JSONArray());
            return true;
        } else if (action.equals("getNotifications")) {
            NotificationManager nManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            JSONArray notifications = new JSONArray();

            // Lists only this app's notifications that are still shown.
            for (StatusBarNotification notification : nManager.getActiveNotifications()) {
                JSONObject obj = new JSONObject();
                obj.put("id", notification.getId());
                // Post time in milliseconds since the epoch, reported under the key "pastTime".
                obj.put("pastTime", notification.getPostTime());
                obj.put("key", notification.getKey());
                obj.put("tag", notification.getTag());
                notifications.put(obj);
            }

            callbackContext.success(notifications);
            return true;
        } else if (action.equals("clearNotification")) {
            NotificationManager nManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // The first argument is used both as a tag string here and as an int id below. The
                // service posts each notification with its message id as the tag.
                String tag = args.getString(0);
                StatusBarNotification notifications[] = nManager.getActiveNotifications();

                for (StatusBarNotification notification : notifications) {
                    if (notification.getTag().equals(tag)) {
                        // Every active notification with a matching tag is cancelled by its own
                        // id, because with showMultiple a notification's id is random.
                        nManager.cancel(tag, notification.getId());
                    }
                }

                // Also cancels the untagged notification with the numeric id. A non-numeric
                // argument makes getInt throw, and the empty catch ends the branch there.
                nManager.cancel(args.getInt(0));
            } catch (Exception e) {

            }

            // Success is reported even when cancelling failed, because all exceptions are
            // swallowed above.
            callbackContext.success(0);
            return true;
        } else if (action.equals("registerEvents")) {
            Log.d(LOG_TAG, "registerEvents");
            // Publishing this instance lets NotificationService send "receive" events through
            // onClickActionCB.
            instance = this;
            onClickActionCB = callbackContext;
            SQLiteDatabase db = NotificationService.getDBInstance(cordova.getContext());
            Cursor c = null;

            try {
                // An empty selection reads every queued row. Columns are then read by position:
                // id, eventType, timestamp.
                c = db.query("pendingNotifications", null, "", null, null, null, null);
            } catch (Exception e) {
                Log.d(LOG_TAG, "could not open table");
            }

            // Ids are collected so the rows can be deleted after the cursor is closed. The array
            // has length 0 when the query failed.
            String ids[] = new String[c != null ? c.getCount() : 0];

            if (c != null && c.moveToFirst()) {
                int i = 0;

                do {
                    JSONObject obj = new JSONObject();
                    ids[i] = c.getString(0);
                    obj.put("messageId", c.getString(0));
                    obj.put("type", c.getString(1));
                    obj.put("timestamp", c.getInt(2));

                    // Each queued event is sent as a separate result with keepCallback, so the
                    // same JavaScript callback receives all of them and stays open for later
                    // events.
                    PluginResult pluginresults = new PluginResult(PluginResult.Status.OK, obj);
                    pluginresults.setKeepCallback(true);
                    onClickActionCB.sendPluginResult(pluginresults);

                    i++;
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }

            // Each replayed row is deleted by id so that it is delivered only once.
            for (int i = 0; i < ids.length; i++) {
                String where = "id = ? ";
                String[] whereArgs = {
                        ids[i]
                };
                int d = db.delete("pendingNotifications", where, whereArgs);
                Log.d(LOG_TAG, "deleted: " + d);
            }

            return true;
        } else if (action.equals("setNotificationSettings")) {
            // The boolean is stored as 1 or 0. The service treats any stored value other than "0"
            // as on.
            int forceNotificationSound = args.getBoolean(0) ? 1 : 0;

            SQLiteDatabase db = NotificationService.getDBInstance(cordova.getContext());

            ContentValues values = new ContentValues();
            values.put("name", "forceNotificationSound");
            values.put("value", forceNotificationSound);
            values.put("category", "general");
            db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues values1 = new ContentValues();
            values1.put("name", "forceNotificationVibration");

            // Stored as text. When it is not "0", the service splits it on commas into a vibration
            // pattern in milliseconds, such as "0,300,200,300".
            values1.put("value", args.getString(1));
            values1.put("category", "general");
            db.insertWithOnConflict("settings", null, values1, SQLiteDatabase.CONFLICT_REPLACE);

            callbackContext.success("OK");
            return true;
        }

        return false;
    }
}
