/*
 * Receives Firebase push messages, records each one in a local SQLite database and posts it as a
 * coloured Android notification. handleIntent rebuilds a RemoteMessage from the raw intent extras
 * and passes it to onMessageReceived. That method merges the settings NotificationPlugin stored
 * (colours, sound, vibration, the multiple-notification flag) with the message's data, downloads
 * optional images, and builds the notification with tap and action intents aimed at
 * NotificationActivityHandler. One static database field is opened lazily by both this service and
 * the plugin through getDBInstance or openDatabase, so whichever runs first creates the tables.
 * After posting, a "receive" event goes to JavaScript if the plugin has registered its callback.
 */
package com.torvinor.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.dalralor.tribe.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {
    /**
     * Passed to SQLiteOpenHelper. onUpgrade only logs, so table definitions in onCreate never
     * reach databases that already exist.
     */
    private static final int DB_VERSION = 2;
    private static final String LOG_TAG = "zzNotification";
    /**
     * One connection shared by every caller in the process, including NotificationPlugin. It is
     * never closed in this code.
     */
    private static SQLiteDatabase database;
    SharedPreferences pref;
    public static NotificationService instance;

    private class NotificationStyle {

    }

    private class MyStyle extends NotificationCompat.InboxStyle {
        public MyStyle() {
            super();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        Log.d(LOG_TAG, "handleIntent");
        RemoteMessage.Builder messageBuilder = new RemoteMessage.Builder("NotificationService");

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        for (String key : extras.keySet()) {
            // Every extra becomes string data via toString, including Firebase's own keys.
            messageBuilder.addData(key, extras.get(key).toString());
        }

        // Only intents carrying a message id or the notification-payload key are delivered. All
        // others are dropped.
        if (extras.containsKey("google.message_id")
                || extras.containsKey("gcm.notification.e")) {
            onMessageReceived(messageBuilder.build());
        }
    }

    /**
     * Lazy accessor. openDatabase checks the same field, so either entry point yields the shared
     * connection.
     */
    public static SQLiteDatabase getDBInstance(Context context) {
        if (database != null) {
            return database;
        }

        Log.d(LOG_TAG, "getting new DB instance");

        openDatabase(context);

        return database;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(LOG_TAG, "gotMessage");

        // Settings are read again from the database for every message, so changes made through the
        // plugin apply to the next notification.
        HashMap<String, String> styleSettings = getStyle(getApplication());
        HashMap<String, String> config = getConfig(getApplication());

        boolean forceNotificationSound = false;
        boolean forceNotificationVibration = false;

        if (config.containsKey("forceNotificationSound")) {
            // Any stored value other than exactly "0" turns the option on.
            forceNotificationSound = !config.get("forceNotificationSound").equals("0");
        }

        if (config.containsKey("forceNotificationVibration")) {
            forceNotificationVibration = !config.get("forceNotificationVibration").equals("0");
        }

        pref = getSharedPreferences("style", MODE_PRIVATE);
        Map<String, ?> all = pref.getAll();

        for (String k : all.keySet()) {
            Log.d(LOG_TAG, k + ": " + all.get(k));
        }

        String backgroundColor = pref.getString("backgroundColor", "#dd33dd");
        // Colours fall back to fixed defaults when setStyle has stored no titleColor or bodyColor
        // row.
        String titleColor = getOrDefault(styleSettings, "titleColor", "#ff00ff");
        String bodyColor = getOrDefault(styleSettings, "bodyColor", "#00ffff");

        if (database == null) {
            openDatabase(this);
        }

        // A JSON copy of the data payload is stored in the data column of the history row.
        Map<String, String> data = message.getData();
        JSONObject dataObject = new JSONObject();

        for (String key : data.keySet()) {
            try {
                dataObject.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RemoteMessage.Notification notification = message.getNotification();
        String channelId = null;

        if (notification != null) {
            channelId = notification.getChannelId();
        }

        // Channel precedence: the notification payload's channel, then data "channelId", then
        // "default". For example, data {"channelId":"news"} with no payload channel gives "news".
        if (channelId == null) {
            channelId = "default";

            if (data.containsKey("channelId")) {
                channelId = data.get("channelId");
            }
        }

        // Title and body from the data payload take precedence. Otherwise they come from the
        // notification payload, or are empty when there is none.
        String notificationTitle = getOrDefault(data, "title", null);

        if (notificationTitle == null) {
            notificationTitle = "";

            if (notification != null) {
                notificationTitle = notification.getTitle();
            }
        }

        String notificationBody = getOrDefault(data, "body", null);
        if (notificationBody == null) {
            notificationBody = "";

            if (notification != null) {
                notificationBody = notification.getBody();
            }
        }

        // CUSTOM WEBENGAGE

        String notificationImage = getOrDefault(data, "image", "");

        // For WebEngage messages, title, body and image come from the JSON in message_data and
        // override the values above. If expandableDetails is missing, getJSONObject throws after
        // title and body are set, so only the image is skipped.
        if (data.containsKey("source") && "webengage".equals(data.get("source")) && data.containsKey("message_data")) {
            String messageDataJson = getOrDefault(data, "message_data", "");

            try {
                JSONObject messageDataObj = new JSONObject(messageDataJson);

                if (messageDataObj.has("title")) {
                    notificationTitle = messageDataObj.getString("title");
                }

                if (messageDataObj.has("message")) {
                    notificationBody = messageDataObj.getString("message");
                }

                JSONObject expandableDetails = messageDataObj.getJSONObject("expandableDetails");

                if (expandableDetails.has("image")) {
                    notificationImage = expandableDetails.getString("image");
                }
            } catch (JSONException e) {
            }

        }

        // CUSTOM WEBENGAGE

        ContentValues values = new ContentValues();
        // The row is keyed by message id. With CONFLICT_REPLACE, a redelivered message overwrites
        // its stored row instead of failing.
        values.put("id", message.getMessageId());
        values.put("date", message.getSentTime());
        values.put("data", dataObject.toString());
        values.put("senderId", message.getSenderId());
        values.put("messageType", message.getMessageType());
        values.put("sentFrom", message.getFrom());
        values.put("sentTo", message.getTo());
        values.put("priority", message.getPriority());
        values.put("ttl", message.getTtl());
        values.put("title", notificationTitle);
        values.put("body", notificationBody);
        values.put("channelId", channelId);

        database.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Bitmap senderImage = null;

        if (data.containsKey("imgUrl")) {
            // Downloaded synchronously on the service thread. A failure is printed and leaves the
            // notification without a large icon.
            try (InputStream stream = new URL(data.get("imgUrl")).openConnection().getInputStream()) {
                senderImage = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                System.out.println(e);
            }
        }

        NotificationCompat.Style notificationStyle = null;

        // WebEngage messages use the image URL resolved above. Other messages treat the "source"
        // value itself as the picture URL. On IOException the style stays null and a plain
        // notification is shown.
        if (data.containsKey("source") && "webengage".equals(data.get("source"))) {

            // CUSTOM WEBENGAGE

            if (data.containsKey("message_data")) {
                // When no image was found the URL is "", and new URL throws MalformedURLException,
                // an IOException, so the catch keeps the plain style.
                try (InputStream stream = new URL(notificationImage).openConnection().getInputStream()) {
                    Bitmap image = BitmapFactory.decodeStream(stream);
                    notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(image);
                } catch (IOException e) {
                    System.out.println(e);
                }
            }

            // CUSTOM WEBENGAGE
        } else {
            if (data.containsKey("source")) {
                try (InputStream stream = new URL(data.get("source")).openConnection().getInputStream()) {
                    Bitmap image = BitmapFactory.decodeStream(stream);
                    notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(image);
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }

        // Title and body are wrapped in HTML with the configured colours and parsed to Spanned
        // text. For example, with titleColor "#ff00ff" the title is wrapped in <font
        // color="#ff00ff">. The text is inserted unescaped, so markup inside it is rendered.
        Spanned spannedTitle = Html.fromHtml(String.format("<font color=\"%s\" background=\"blue\">%s</font>", titleColor, notificationTitle), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        Spanned spannedBody = Html.fromHtml(String.format("<span style=\"color:%s;\" background=\"orange\">%s</span>", bodyColor, notificationBody), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_OPTION_USE_CSS_COLORS);

        // The default notification sound is always set. forceNotificationSound below replaces it
        // with the RingtoneManager default.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(spannedTitle)
                .setContentText(spannedBody)
                .setStyle(notificationStyle)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);

        if (senderImage != null) {
            notificationBuilder.setLargeIcon(senderImage);
        }

        if (forceNotificationSound) {
            notificationBuilder = notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (forceNotificationVibration) {
            Log.d(LOG_TAG, "vibrate!!!");

            try {
                // The stored string is parsed as comma-separated milliseconds: "0,300,200,300"
                // becomes {0,300,200,300}. A non-numeric entry throws NumberFormatException, which
                // is caught, and no pattern is set.
                String[] vibpatterns = config.get("forceNotificationVibration").split(",");
                long[] patternArray = new long[vibpatterns.length];

                for (int i = 0; i < vibpatterns.length; i++) {
                    patternArray[i] = Long.parseLong(vibpatterns[i]);
                }

                if (patternArray.length > 0) {
                    notificationBuilder = notificationBuilder.setVibrate(patternArray);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "vibration error");
                e.printStackTrace();
            }
        }

        // The message id in the data URI makes each message's intent distinct, so PendingIntents
        // for different messages are not merged even though they share request code 0.
        Uri messageUri = Uri.parse("messageId:" + message.getMessageId());
        Intent intent = new Intent(this, NotificationActivityHandler.class);
        intent.setData(messageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "click");
        intent.putExtra("messageId", message.getMessageId());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        if (data.containsKey("action_1")) {
            Intent action1_intent = new Intent(this, NotificationActivityHandler.class);
            action1_intent.setData(messageUri);
            action1_intent.putExtra("action", "action_1");
            action1_intent.putExtra("messageId", message.getMessageId());
            // Request codes 1 and 2 keep the action PendingIntents apart from the tap intent,
            // which has the same data URI. Differing extras alone would not.
            PendingIntent action1_pendingIntent = PendingIntent.getActivity(this, 1, action1_intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = notificationBuilder.addAction(R.mipmap.ic_launcher, data.get("action_1"), action1_pendingIntent);
        }

        if (data.containsKey("action_2")) {
            Intent action2_intent = new Intent(this, NotificationActivityHandler.class);
            action2_intent.setData(messageUri);
            action2_intent.putExtra("action", "action_2");
            action2_intent.putExtra("messageId", message.getMessageId());
            PendingIntent action2_pendingIntent = PendingIntent.getActivity(this, 2, action2_intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = notificationBuilder.addAction(R.mipmap.ic_launcher, data.get("action_2"), action2_pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs for every message. Re-creating an existing channel id only updates its name and
        // leaves the user's chosen importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // notify identifies a notification by tag and id. The tag is the message id. The id is 0
        // unless showMultiple is "1", so a repeated message id replaces its notification unless a
        // random id is drawn.
        boolean showMultiple = config.containsKey("showMultiple") && config.get("showMultiple").equals("1");
        int notificationId = 0;

        if (showMultiple) {
            notificationId = new Random().nextInt();
        }

        notificationManager.notify(message.getMessageId(), notificationId, notificationBuilder.build());

        // Forwarded only after registerEvents. keepCallback keeps the plugin's JavaScript callback
        // open for later events.
        if (NotificationPlugin.instance != null) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("type", "receive");
                obj.put("messageId", message.getMessageId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginresults = new PluginResult(PluginResult.Status.OK, obj);
            pluginresults.setKeepCallback(true);
            NotificationPlugin.instance.onClickActionCB.sendPluginResult(pluginresults);
        }
    }

    /**
     * A key that is present returns its mapped value even when that value is null.
     */
    private static String getOrDefault(Map<String, String> data, String name, String defaultString) {
        if (data.containsKey(name)) {
            return data.get(name);
        } else {
            return defaultString;
        }
    }

    /**
     * Returns name-to-value pairs for one category, or an empty map when it has none. name is the
     * primary key, so each name appears at most once.
     */
    public static HashMap<String, String> getSettings(Context context, String category) {
        SQLiteDatabase db = NotificationService.getDBInstance(context);

        Cursor c = db.query("settings", new String[]{"name", "value"}, "category = ?", new String[]{category}, null, null, null);
        HashMap<String, String> result = new HashMap<String, String>();

        if (c.moveToFirst()) {
            do {
                result.put(c.getString(0), c.getString(1));
                Log.d(LOG_TAG, "getStyle: " + c.getString(0) + " = " + c.getString(1));
            } while (c.moveToNext());
        }

        c.close();
        return result;
    }

    public static HashMap<String, String> getStyle(Context context) {
        return getSettings(context, "style");
    }

    public static HashMap<String, String> getConfig(Context context) {
        return getSettings(context, "general");
    }

    /**
     * Opens or creates the database file "notifications". The helper's onCreate runs only when the
     * file is new.
     */
    static SQLiteDatabase openDatabase(Context context) {
        if (NotificationService.database != null) {
            return NotificationService.database;
        }

        NotificationService.database = new SQLiteOpenHelper(context, "notifications", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                // One history row per message, keyed by message id.
                sqLiteDatabase.execSQL(
                        "CREATE TABLE notifications"+
                                " (id VARCHAR(128) PRIMARY KEY" +
                                ",date INT" +
                                ",data TEXT" +
                                ",senderId VARCAR(128)" +
                                ",messageType VARCAR(128)" +
                                ",sentFrom VARCAR(128)" +
                                ",sentTo VARCAR(128)" +
                                ",priority INT" +
                                ",ttl INT" +
                                ",title VARCAR(128)" +
                                ",body TEXT" +
                                ",channelId VARCAR(128)" +
                                ")");

                // Keyed by name alone, so a name can exist in only one category at a time.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS settings" +
                        " (name VARCHAR(128) PRIMARY KEY" +
                        ",category VARCHAR(128)" +
                        ",value TEXT" +
                        ")");

                // NotificationPlugin reads these columns by position (id, eventType, timestamp),
                // so their order matters.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS pendingNotifications" +
                        " (id VARCHAR(128) PRIMARY KEY" +
                        ",eventType VARCHAR(128)" +
                        ",timestamp INT" +
                        ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                Log.d(LOG_TAG, "onUpgrade");
            }
        }.getWritableDatabase();

        return NotificationService.database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
