/*
 * Pushes data through NotificationService via Host and checks what it shows and what it stores.
 * The cases cover title and body sources, buttons, channel, forced vibration,
 * multiple-notification mode and the notifications row. The push helper finds the shown
 * notification by its tag, the google.message_id, so it throws when nothing was shown with that
 * tag.
 */
package com.torvinor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private Notification push(String extras) throws Exception {
        JSONObject message = new JSONObject(extras);
        host.push(message);
        return host.shown(message.optString("google.message_id")).getNotification();
    }

    private static void assertShows(String title, String body, Notification notification) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushIsStoredAndShown() throws Exception {
        Notification shown = push("{'google.message_id': 'm1', 'google.sent_time': '5000', 'from': 'sender',"
                + " 'google.ttl': '60', 'title': 'Hello', 'body': 'World', 'action_1': 'Yes', 'action_2': 'No'}");
        assertShows("Hello", "World", shown);
        assertEquals("Yes", shown.actions[0].title.toString());
        assertEquals("No", shown.actions[1].title.toString());

        // google.sent_time becomes date, from becomes sentFrom, google.ttl becomes ttl, and data
        // holds the data keys as JSON, here action_1.
        Cursor row = NotificationService.getDBInstance(host.app).rawQuery(
                "SELECT date, sentFrom, ttl, title, body, data FROM notifications WHERE id = ?", new String[]{"m1"});
        row.moveToFirst();
        assertEquals(5000, row.getLong(0));
        assertEquals("sender", row.getString(1));
        assertEquals(60, row.getInt(2));
        assertEquals("Hello", row.getString(3));
        assertEquals("World", row.getString(4));
        assertEquals("Yes", new JSONObject(row.getString(5)).getString("action_1"));
        row.close();

        host.manager().cancelAll();
        // Pushing m1 again after cancelAll shows it anew, while the table still has one row, so a
        // repeated id adds no row.
        assertShows("Hello", "World", push("{'google.message_id': 'm1', 'title': 'Hello', 'body': 'World'}"));
        assertEquals(1, DatabaseUtils.queryNumEntries(NotificationService.getDBInstance(host.app), "notifications"));
    }

    @Test
    public void titleAndBodyComeFromDataThenThePayloadThenWebEngage() throws Exception {
        Notification fromData = push("{'google.message_id': 'd', 'gcm.notification.e': '1',"
                + " 'gcm.notification.title': 'payload', 'title': 'data', 'body': 'data body'}");
        // Both titles are present, and the data title wins.
        assertShows("data", "data body", fromData);

        Notification fromPayload = push("{'google.message_id': 'p', 'gcm.notification.e': '1',"
                + " 'gcm.notification.title': 'payload', 'gcm.notification.body': 'payload body'}");
        // There is no data title here, so the gcm.notification payload supplies the title and
        // body.
        assertShows("payload", "payload body", fromPayload);

        // A file URI of the launcher icon, so the image loads from disk.
        String image = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
        JSONObject messageData = new JSONObject().put("title", "we title").put("message", "we body")
                .put("expandableDetails", new JSONObject().put("image", image));
        host.push(new JSONObject().put("google.message_id", "w").put("source", "webengage").put("title", "data")
                .put("message_data", messageData.toString()).put("imgUrl", image));
        Notification fromWebEngage = host.shown("w").getNotification();
        // With source webengage, title and body come from message_data and beat the data title
        // "data"; the images give both a big picture and a large icon.
        assertShows("we title", "we body", fromWebEngage);
        assertNotNull(fromWebEngage.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(fromWebEngage.getLargeIcon());
    }

    @Test
    public void anIntentWithNeitherMessageIdNorNotificationIsIgnored() throws Exception {
        host.push(new JSONObject());
        // Neither push has a message id or gcm.notification.e, so nothing is shown or stored.
        host.push(new JSONObject("{'title': 'Hello', 'from': 'sender'}"));
        assertEquals(0, host.manager().getActiveNotifications().length);
        assertEquals(0, DatabaseUtils.queryNumEntries(NotificationService.getDBInstance(host.app), "notifications"));
    }

    @Test
    public void theChannelComesFromThePayloadThenDataThenDefault() throws Exception {
        // The payload's channel beats channelId, then channelId is used, then "default"; a named
        // channel is also created on the manager.
        assertEquals("news", push("{'google.message_id': 'p', 'gcm.notification.e': '1',"
                + " 'gcm.notification.android_channel_id': 'news', 'channelId': 'other'}").getChannelId());
        assertEquals("other", push("{'google.message_id': 'd', 'channelId': 'other'}").getChannelId());
        assertEquals("default", push("{'google.message_id': 'n', 'gcm.notification.e': '1'}").getChannelId());
        assertNotNull(host.manager().getNotificationChannel("news"));
    }

    /** From Android 8 the channel rules sound and vibration and NotificationCompat drops them: the log tells. */
    @Test
    public void aForcedVibrationPatternIsAppliedAndZeroLeavesItOff() throws Exception {
        // Pattern "0" with forcing off gives no vibrate log, while forcing on with a real pattern
        // gives one.
        host.exec("setNotificationSettings", new JSONArray("[false, '0']"));
        push("{'google.message_id': 'off'}");
        assertEquals(0, vibrations());
        host.exec("setNotificationSettings", new JSONArray("[true, '0,250,100,250']"));
        push("{'google.message_id': 'on'}");
        assertEquals(1, vibrations());
    }

    private static long vibrations() {
        // ShadowLog is cleared between tests, so this counts only this test's vibrate lines.
        return ShadowLog.getLogsForTag("zzNotification").stream().filter(log -> log.msg.equals("vibrate!!!")).count();
    }

    @Test
    public void showMultipleKeepsEveryNotificationOfTheSameTag() throws Exception {
        // These pushes carry no message id; with showMultiple off, b replaces a, leaving 1.
        host.exec("setEnableMultipleNotifications", new JSONArray("[false]"));
        host.push(new JSONObject("{'gcm.notification.e': '1', 'title': 'a'}"));
        host.push(new JSONObject("{'gcm.notification.e': '1', 'title': 'b'}"));
        assertEquals(1, host.manager().getActiveNotifications().length);

        // Once it is turned on, c and d are both added next to the one left: 1 + 2 = 3.
        host.exec("setEnableMultipleNotifications", new JSONArray("[true]"));
        host.push(new JSONObject("{'gcm.notification.e': '1', 'title': 'c'}"));
        host.push(new JSONObject("{'gcm.notification.e': '1', 'title': 'd'}"));
        assertEquals(3, host.manager().getActiveNotifications().length);
    }
}
