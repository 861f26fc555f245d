/*
 * Stands in for Cordova and Android around the plug-in. exec builds the plug-in from config.xml on
 * first use and collects what it sends back. push starts NotificationService with an intent. tap
 * fires a shown notification's PendingIntent and creates the activity it starts. Each of these
 * ends by draining the main looper, so posted work is done before anything is checked. Make one
 * Host per test, because its constructor resets static state these classes share.
 */
package com.torvinor.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part under Robolectric: Cordova for the plug-in, Android for the service and the taps. */
class Host {
    final Context app = RuntimeEnvironment.getApplication();
    /** Every PluginResult that came back through a callback context, kept ones too. */
    final List<PluginResult> results = new ArrayList<>();
    private CordovaPlugin plugin;

    /** Robolectric keeps static fields between runs: the database and the registered plug-in start anew. */
    Host() throws Exception {
        Field database = NotificationService.class.getDeclaredField("database");
        database.setAccessible(true);
        // The open connection is closed before the reference is dropped, so no earlier run's
        // handle stays open.
        if (database.get(null) != null) {
            ((SQLiteDatabase) database.get(null)).close();
        }
        database.set(null, null);
        // While this is null, NotificationActivityHandler writes taps to the database instead of
        // sending them.
        NotificationPlugin.instance = null;
    }

    /** What cordova.exec does: the plug-in registered as "NotificationPlugin" in config.xml, created once. */
    boolean exec(String action, JSONArray args) throws Exception {
        if (plugin == null) {
            // This activity is built but never created: it only serves as the Context for reading
            // config.xml and as the activity behind CordovaInterfaceImpl.
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(activity);
            // If no entry is named NotificationPlugin, plugin stays null and the execute call
            // below throws NullPointerException.
            for (PluginEntry entry : parser.getPluginEntries()) {
                if (entry.service.equals("NotificationPlugin")) {
                    plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
                    plugin.privateInitialize(entry.service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
                }
            }
        }
        // Overriding sendPluginResult catches every answer, because the success and error helpers
        // of CallbackContext all end there; the null web view is never reached.
        boolean handled = plugin.execute(action, args, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        idle();
        return handled;
    }

    /** A push, delivered as Android does: NotificationService started with an intent carrying the extras. */
    void push(JSONObject extras) {
        Intent intent = new Intent(app, NotificationService.class);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns every value into text, the way FCM data arrives: 1000 becomes
            // "1000", and a nested object becomes its JSON.
            intent.putExtra(key, extras.optString(key));
        }
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Fires the content ("click") or button PendingIntent of the notification shown with that tag. */
    void tap(String messageId, String action) throws Exception {
        Notification notification = shown(messageId).getNotification();
        // Starts from the content intent, so "click", or any name that no button carries, fires
        // the notification body.
        PendingIntent pendingIntent = notification.contentIntent;
        if (notification.actions != null) {
            for (Notification.Action button : notification.actions) {
                if (action.equals(shadowOf(button.actionIntent).getSavedIntent().getStringExtra("action"))) {
                    pendingIntent = button.actionIntent;
                }
            }
        }
        pendingIntent.send();
        // Robolectric only records the activity start; the intent is taken here and the activity's
        // onCreate is run by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> activity = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, started).create();
        idle();
    }

    StatusBarNotification shown(String tag) {
        for (StatusBarNotification notification : manager().getActiveNotifications()) {
            if (tag.equals(notification.getTag())) {
                return notification;
            }
        }
        return null;
    }

    NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
