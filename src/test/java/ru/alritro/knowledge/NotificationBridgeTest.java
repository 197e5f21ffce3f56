package ru.alritro.knowledge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.alritro.knowledge.stubs.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    private static final String ORIGIN = "https://company.example";
    private static final String MESSAGE =
            "{\"token\":\"t-1\",\"title\":\"Анна\",\"body\":\"Привет\",\"roomId\":7,\"eventId\":9}";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() {
        controller.setup();
        notifications = shadowOf(controller.get().getSystemService(NotificationManager.class));
    }

    @Test
    public void messageInTheBackgroundBecomesANotification() {
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals("AlritroAndroid", ShadowWebViewCompat.objectName());
        controller.pause().stop();
        assertTrue(ShadowWebViewCompat.postMessage(ORIGIN, true, MESSAGE));
        assertTrue(ShadowWebViewCompat.postMessage("https://www.company.example", true, MESSAGE));
        assertEquals(Arrays.asList("{\"token\":\"t-1\",\"handled\":true}", "{\"token\":\"t-1\",\"handled\":true}"),
                ShadowWebViewCompat.replies());
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getNotification("7:9", 0);
        assertEquals("Анна", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(controller.get().getColor(R.color.alritro_purple), notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(controller.get().getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()) != null);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void inFrontOrWithNotificationsOffNothingIsPostedAndTheReplySaysSo() {
        ShadowWebViewCompat.postMessage(ORIGIN, true, MESSAGE);
        controller.pause();
        notifications.setNotificationsEnabled(false);
        ShadowWebViewCompat.postMessage(ORIGIN, true, MESSAGE);
        assertEquals(Collections.nCopies(2, "{\"token\":\"t-1\",\"handled\":false}"), ShadowWebViewCompat.replies());
        assertEquals(0, notifications.size());
    }

    @Test
    public void refusedMessagesGetNoReplyAndPostNothing() {
        controller.pause().stop();
        ShadowWebViewCompat.postMessage("http://company.example", true, MESSAGE);
        ShadowWebViewCompat.postMessage(ORIGIN, false, MESSAGE);
        StringBuilder large = new StringBuilder();
        while (large.length() <= 8192) large.append("          ");
        for (String data : new String[] {
                "{\"title\":\"Анна\"}", "{\"token\":\"bad token\"}", "not json", null,
                MESSAGE.replace("}", large + "}")}) {
            ShadowWebViewCompat.postMessage(ORIGIN, true, data);
        }
        assertEquals(Collections.emptyList(), ShadowWebViewCompat.replies());
        assertEquals(0, notifications.size());
    }
}
