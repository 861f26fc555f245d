/*
 * Checks both ways NotificationActivityHandler passes on a tap. setUp pushes two notifications
 * with two buttons each. With a callback registered, the taps reach it in order; with nothing
 * registered, they land in pendingNotifications.
 */
package com.torvinor.notifications;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityHandlerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.push(new JSONObject("{'google.message_id': 'm1', 'title': 'a', 'action_1': 'Yes', 'action_2': 'No'}"));
        host.push(new JSONObject("{'google.message_id': 'm2', 'title': 'b', 'action_1': 'Yes', 'action_2': 'No'}"));
    }

    @Test
    public void eachTapReachesTheRegisteredCallbackWithItsOwnMessage() throws Exception {
        // Registering first is what sends the taps below to the callback rather than to the table.
        host.exec("registerEvents", new JSONArray());
        host.tap("m1", "click");
        host.tap("m2", "click");
        host.tap("m2", "action_1");
        host.tap("m1", "action_2");
        // Results arrive in tap order, and each JSON keeps the type-then-messageId order in which
        // the handler put the keys.
        assertEquals("{\"type\":\"click\",\"messageId\":\"m1\"}", host.results.get(0).getMessage());
        assertEquals("{\"type\":\"click\",\"messageId\":\"m2\"}", host.results.get(1).getMessage());
        assertEquals("{\"type\":\"action_1\",\"messageId\":\"m2\"}", host.results.get(2).getMessage());
        assertEquals("{\"type\":\"action_2\",\"messageId\":\"m1\"}", host.results.get(3).getMessage());
    }

    @Test
    public void aTapWithNoCallbackIsStored() throws Exception {
        host.tap("m2", "action_1");
        Cursor c = NotificationService.getDBInstance(host.app).query("pendingNotifications", null, null, null, null, null, null);
        c.moveToFirst();
        // One row for the one tap; columns 0 and 1 hold the id and eventType the handler wrote.
        assertEquals(1, c.getCount());
        assertEquals("m2", c.getString(0));
        assertEquals("action_1", c.getString(1));
        c.close();
    }
}
