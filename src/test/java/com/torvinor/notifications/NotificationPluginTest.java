/*
 * Calls each plug-in action as Cordova would, through Host.exec. It checks both the answer sent to
 * the callback and what the action left behind: the stored style and config, the notifications
 * table, the shown notifications and the registered event callback.
 */
package com.torvinor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.webengage.sdk.android.WebEngage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private String answer(String action, String args) throws Exception {
        assertTrue(host.exec(action, new JSONArray(args)));
        // Takes and removes only the last result. An action that answered nothing gives null, and
        // earlier results stay in the list.
        return host.results.isEmpty() ? null : host.results.remove(host.results.size() - 1).getMessage();
    }

    @Test
    public void getFCMTokenAnswersTheTokenAndHandsItToWebEngage() throws Exception {
        // This Task is already complete, so getResult returns the token without waiting.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // A string answer comes back as JSON text, hence the quotes: token abc arrives as "abc".
        assertEquals("\"" + token + "\"", answer("getFCMToken", "[]"));
        assertEquals(token, WebEngage.get().getRegistrationID());
    }

    @Test
    public void setStyleStoresWhatGetStyleAnswers() throws Exception {
        assertEquals(null, answer("setStyle", "[{'titleColor': '#111111', 'bodyColor': '#222222'}]"));
        // Only titleColor is sent, yet bodyColor #222222 from the first call survives, because
        // setStyle merges into the stored style.
        answer("setStyle", "[{'titleColor': '#333333'}]");
        assertEquals("#333333", NotificationService.getStyle(host.app).get("titleColor"));
        JSONObject style = new JSONObject(answer("getStyle", "[]"));
        assertEquals("#333333", style.getString("titleColor"));
        assertEquals("#222222", style.getString("bodyColor"));
    }

    @Test
    public void setEnableMultipleNotificationsStoresShowMultiple() throws Exception {
        assertEquals("\"true\"", answer("setEnableMultipleNotifications", "[true]"));
        assertEquals("\"false\"", answer("setEnableMultipleNotifications", "[false]"));
        // The false flag is stored as the text "0", not as a boolean.
        assertEquals("0", NotificationService.getConfig(host.app).get("showMultiple"));
    }

    @Test
    public void setNotificationSettingsStoresSoundAndVibration() throws Exception {
        assertEquals("\"OK\"", answer("setNotificationSettings", "[true, '0,100']"));
        // true is stored as "1", and the vibration pattern is stored as given.
        assertEquals("1", NotificationService.getConfig(host.app).get("forceNotificationSound"));
        assertEquals("0,100", NotificationService.getConfig(host.app).get("forceNotificationVibration"));
    }

    @Test
    public void queryNotificationsListsNewestFirstAndFilters() throws Exception {
        host.push(new JSONObject("{'google.message_id': 'old', 'google.sent_time': '1000', 'title': 'a'}"));
        host.push(new JSONObject("{'google.message_id': 'new', 'google.sent_time': '2000', 'title': 'b'}"));
        JSONArray all = new JSONArray(answer("queryNotifications", "[]"));
        assertEquals(2, all.length());
        // sent_time 2000 against 1000 puts "new" first.
        assertEquals("new", all.getJSONObject(0).getString("id"));
        assertEquals("old", all.getJSONObject(1).getString("id"));
        // A null first argument, then a SQL condition on the stored columns; only the row titled a
        // matches.
        JSONArray filtered = new JSONArray(answer("queryNotifications", "[null, \"title = 'a'\"]"));
        assertEquals(1, filtered.length());
        assertEquals("old", filtered.getJSONObject(0).getString("id"));
    }

    @Test
    public void getNotificationsListsTheShownOnes() throws Exception {
        host.push(new JSONObject("{'google.message_id': 'm1', 'title': 'a'}"));
        JSONArray shown = new JSONArray(answer("getNotifications", "[]"));
        assertEquals(1, shown.length());
        assertEquals("m1", shown.getJSONObject(0).getString("tag"));
        // The message id becomes the tag, and the numeric id is 0.
        assertEquals(0, shown.getJSONObject(0).getInt("id"));
    }

    @Test
    public void clearNotificationCancelsThoseWithTheTag() throws Exception {
        host.push(new JSONObject("{'google.message_id': 'm1', 'title': 'a'}"));
        host.push(new JSONObject("{'google.message_id': 'm2', 'title': 'b'}"));
        // The answer is "0", and m2, which has another tag, stays shown.
        assertEquals("0", answer("clearNotification", "['m1']"));
        assertEquals(null, host.shown("m1"));
        assertTrue(host.shown("m2") != null);
    }

    @Test
    public void registerEventsDeliversStoredTapsOnceThenPushes() throws Exception {
        host.push(new JSONObject("{'google.message_id': 'm1', 'title': 'a'}"));
        // before and after bracket the tap in whole seconds, the unit the handler stamps it in.
        long before = System.currentTimeMillis() / 1000;
        host.tap("m1", "click");
        long after = System.currentTimeMillis() / 1000;
        assertTrue(host.exec("registerEvents", new JSONArray()));
        // The tap stored while nothing was registered is the only result, and it is sent with the
        // callback kept open.
        assertEquals(1, host.results.size());
        assertTrue(host.results.get(0).getKeepCallback());
        JSONObject tap = new JSONObject(host.results.remove(0).getMessage());
        assertEquals("m1", tap.getString("messageId"));
        assertEquals("click", tap.getString("type"));
        assertTrue(tap.getLong("timestamp") >= before && tap.getLong("timestamp") <= after);

        // A second registration answers nothing, because the stored tap is not sent again.
        assertEquals(null, answer("registerEvents", "[]"));
        host.push(new JSONObject("{'google.message_id': 'm2', 'title': 'b'}"));
        // Once registered, a new push arrives on the callback as a receive event with its message
        // id.
        assertEquals("{\"type\":\"receive\",\"messageId\":\"m2\"}", host.results.get(0).getMessage());
    }
}
