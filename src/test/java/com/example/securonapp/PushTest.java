/*
 * Drives the push service through Robolectric and checks what each kind of incoming message leaves
 * behind: a new token saved locally and sent later, refreshed sign-in data, a posted notification
 * with its channel and tap target, and for a critical message an opened map. Every test signs in
 * through the base class, then calls the service methods directly. Notifications are read back
 * from the shadow NotificationManager by id, so ids 1 and 3 tie each test to the kind of message
 * it sends.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.securonapp.helpers.Globals;
import com.example.securonapp.notifications.FirebaseTokenService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTestBase {

    /**
     * Each call builds and creates a new service instance, so no service object is shared between
     * calls; state carries over only through globals, preferences and the server.
     */
    private FirebaseTokenService service() {
        return Robolectric.setupService(FirebaseTokenService.class);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A notification's tap target is a PendingIntent; the Robolectric shadow returns the Intent it
     * was built from, so the screen and extras a tap would open can be checked.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsSentWithTheNextCheckuser() throws Exception {
        signIn("ivanov");
        service().onNewToken("token-7");
        assertEquals("token-7", Globals.DEVICE_TOKEN);
        assertEquals("token-7", app.getSharedPreferences("SECURON", Context.MODE_PRIVATE)
                .getString("SECURON_APP_TOKEN", ""));

        // The token reaches the server with the next data refresh, which this call starts; the
        // wait ends once the server user record holds a DeviceToken field.
        Globals.updateGlobalData(app);
        idleUntil(() -> server.user("ivanov").has("DeviceToken"));
        assertEquals("token-7", server.user("ivanov").get("DeviceToken").getAsString());
    }

    /**
     * Title and body travel as data entries; with no type entry this message is shown as id 1 on
     * channel 01, as the tests below check.
     */
    private static RemoteMessage plainMessage() {
        return new RemoteMessage.Builder("securon@fcm")
                .addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Снятие с охраны")
                .addData("gcm.n.body", "Объект 1002 снят с охраны")
                .build();
    }

    @Test
    public void messageWhileTheServerFailsKeepsTheSignInData() {
        signIn("ivanov");
        // Every checkuser request now throws, so the refresh the message starts fails; the asserts
        // show the earlier data (four accounts, saved JSON with AccountInfos) survives and the
        // notification is still posted.
        server.handle("checkuser", request -> { throw new IllegalStateException("unavailable"); });
        service().onMessageReceived(plainMessage());
        assertEquals(4, Globals.signInInfo.AccountInfos.size());
        assertTrue(app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).getString("SECURON_APP_DATA", "").contains("AccountInfos"));
        assertEquals("Снятие с охраны", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void plainMessageShowsItsNotificationAndTheRefreshedObjects() throws Exception {
        // The app asks for no notification permission: Android asks the user by itself only for a
        // target below 33 (TIRAMISU).
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);
        signIn("ivanov");
        ActivityController<AllObjectsActivity> objects = Robolectric.buildActivity(AllObjectsActivity.class).setup();
        // The object changes on the server only, so the disarmed state at account index 1 can come
        // only from the refresh the message triggers.
        server.object("1002").addProperty("PanelState", "disarmed");

        service().onMessageReceived(plainMessage());

        assertEquals("disarmed", Globals.signInInfo.AccountInfos.get(1).PanelState);
        // The refresh must run without putting a password into any query string.
        assertTrue(server.queries.stream().noneMatch(query -> query.contains("password")));
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("my_channel_id_01", shown.getChannelId());
        assertEquals("Снятие с охраны", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Объект 1002 снят с охраны", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginTabBar.class.getName(), opens(shown).getComponent().getClassName());

        idleUntil(() -> true);
        // The objects screen opened before the message must show the new status in row 1, so its
        // list is rebuilt from the refreshed data.
        ListView list = objects.get().findViewById(R.id.object_view_list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Снят с охраны", ((TextView) row.findViewById(R.id.object_list_item_status)).getText().toString());
    }

    @Test
    public void familyAlarmMessageShowsTheCriticalNotificationOpeningTheMap() throws Exception {
        signIn("ivanov");
        service().onMessageReceived(new RemoteMessage.Builder("securon@fcm")
                .addData("type", "CRITICAL")
                .addData("title", "Семейная КТС")
                .addData("body", "Мария нажала тревожную кнопку")
                .addData("latitude", "55.1")
                .addData("longitute", "37.2")
                .addData("alarmUserName", "a1001")
                .build());

        // A CRITICAL message uses id 3 on channel 03, whose sound URI ends with the id of the raw
        // alarmpush resource.
        Notification shown = shadowOf(notifications()).getNotification(3);
        assertEquals("my_channel_id_03", shown.getChannelId());
        assertEquals("Мария нажала тревожную кнопку", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications().getNotificationChannel("my_channel_id_03").getSound().toString()
                .endsWith("/" + R.raw.alarmpush));
        // The coordinate strings come back as doubles under the keys latitute and longitute; 0 is
        // the default, so a missing extra fails the compare.
        Intent map = opens(shown);
        assertEquals(AlarmMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(55.1, map.getDoubleExtra("latitute", 0), 0);
        assertEquals(37.2, map.getDoubleExtra("longitute", 0), 0);
        assertEquals("a1001", map.getStringExtra("name"));
        // the map is opened at once too
        assertEquals(AlarmMapActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
