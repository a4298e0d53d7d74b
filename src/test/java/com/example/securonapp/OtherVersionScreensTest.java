/*
 * Robolectric tests for screens that no navigation path reaches, each started directly with the
 * extras it reads. A shared helper builds an activity from an intent with at most one String or
 * int extra, takes it to the resumed state and drains the main looper. With the executor override
 * in setup, a request a screen starts on creation has been answered by the time the helper
 * returns. Assertions then read the views and toasts, the request strings recorded in server.log,
 * and the JSON in server.state, which the requests change.
 */
package com.example.securonapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.securonapp.helpers.Globals;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** More screens of other versions that no route opens, each started directly with its extras. */
public class OtherVersionScreensTest extends AppTestBase {

    @Before
    public void runTasksAtOnce() {
        // Their AsyncTasks' background part runs at once, so the answer is in when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the screen from an intent with at most one extra: a String value goes in as a String
     * extra and an Integer as an int, while null or any other type adds nothing, as
     * NotificationSettings uses below. setup() runs create, start and resume, and the idle that
     * follows runs work posted to the main looper, so a request started on creation is answered
     * before the activity is returned.
     */
    private <T extends Activity> T start(Class<T> type, String name, Object value) {
        Intent intent = new Intent(app, type);
        if (value instanceof String) intent.putExtra(name, (String) value);
        if (value instanceof Integer) intent.putExtra(name, (int) value);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads one subsystem of object 1001 straight from server.state, so a test can set a flag
     * before a request and read what the request left behind.
     */
    private JsonObject subSystem(int index) {
        return server.state.getAsJsonObject("hikvision").getAsJsonObject("1001").getAsJsonArray("SubSystems")
                .get(index).getAsJsonObject().getAsJsonObject("SubSys");
    }

    /**
     * Both keyfob classes, the current one and the old one, must turn a server answer of False
     * into the connection-error toast after a long press on the alarm button.
     */
    @Test
    public void keyfobAlarmThatTheServerRefusesIsReportedAsFailed() {
        signIn("ivanov");
        server.handle("SendAlarmButton", request -> "False");
        for (Class<? extends Activity> type : List.of(HikvisionKeyfobActivity.class,
                com.example.securonapp.oldViews.HikvisionKeyfobActivity.class)) {
            // Cleared on each pass so the second class cannot pass on the toast the first one
            // left.
            ShadowToast.reset();
            start(type, "POSITION", "0").findViewById(R.id.hikvisionapi_alarm).performLongClick();
            // The long press starts a request, and idling delivers its result before the toast is
            // read.
            shadowOf(getMainLooper()).idle();
            assertEquals("Произошла ошибка при выполнении запроса. Проверьте интернет подключение и повторите попытку",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Opens each screen once and checks both what it shows and the request string it leaves in
     * server.log.
     */
    @Test
    public void eachScreenShowsAndItsCallReachesTheStandIn() throws Exception {
        signIn("ivanov");

        // The payment page: the portal's address is fixed in the code, with the account and amount.
        SberWebView sber = start(SberWebView.class, "AMOUNT_TO_PAY", "1250");
        // The account in the loaded address is the signed-in login, ivanov, not an object number,
        // and the amount is the AMOUNT_TO_PAY extra, 1250.
        assertEquals("Оплата", sber.getSupportActionBar().getTitle());
        assertEquals("https://my.payportal.example/payments/pay?account=ivanov&amount=1250",
                shadowOf((WebView) sber.findViewById(R.id.sber_web_view)).getLastLoadedUrl());
        // its links open in the page, not in the browser
        assertNotNull(shadowOf((WebView) sber.findViewById(R.id.sber_web_view)).getWebViewClient());

        // Both keyfobs arm object 1001 through the gateway; the old one also clears its alarms.
        for (Class<? extends Activity> type : List.of(HikvisionKeyfobActivity.class,
                com.example.securonapp.oldViews.HikvisionKeyfobActivity.class)) {
            // The log is cleared on each pass so the exact-list check sees only this class's
            // requests. The panel is set back to disarm so that an armed value afterwards can only
            // come from this click.
            server.log.clear();
            server.object("1001").addProperty("HikvisionPanelState", "disarm");
            // Its devices are its own object's, whichever object was tapped before.
            Globals.CURRENT_OBJECT_SELECTED = Globals.signInInfo.AccountInfos.get(1);
            // POSITION "0" is a String extra and picks object 1001, while the global selection
            // above is a different entry, index 1 of the account list.
            Activity keyfob = start(type, "POSITION", "0");
            // Object 1001 has a usable alarm button, so the button for ordering an alarm stays
            // hidden.
            assertTrue(keyfob.findViewById(R.id.hikvisionapi_alarm).isEnabled());
            assertEquals(View.GONE, keyfob.findViewById(R.id.hikvisionapi_enable_alarm_button).getVisibility());
            keyfob.findViewById(R.id.hikvisionapi_arm).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of("API/ArmDevice?account=1001"), server.log);
            assertEquals("armed", server.object("1001").get("HikvisionPanelState").getAsString());
            keyfob.findViewById(R.id.hikvision_api_go_to_devices_list).performClick();
            // The devices list is built from the intent the keyfob started, so it gets its account
            // from the keyfob. Its request is second in the log, after the arm call at index 0.
            Robolectric.buildActivity(HikvisionApiDevicesList.class, shadowOf(keyfob).getNextStartedActivity()).setup();
            shadowOf(getMainLooper()).idle();
            assertEquals("API/GetAllDevices?account=1001", server.log.get(1));
        }
        server.log.clear();
        // The alarm flag on subsystem 1 is set first, so reading false after the click shows that
        // the clear request changed it.
        subSystem(1).addProperty("alarm", true);
        Activity oldKeyfob = start(com.example.securonapp.oldViews.HikvisionKeyfobActivity.class, "POSITION", "0");
        oldKeyfob.findViewById(R.id.hikvision_api_clear_alarms).performClick();
        // Waits for the success toast rather than a single idle before the log and the flag are
        // checked.
        idleUntil(() -> "Запрос успешно отправлен!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("API/ClearAlarms?account=1001"), server.log);
        assertFalse(subSystem(1).get("alarm").getAsBoolean());
        // Object 1002 has no alarm button: its alarm is off and the button to order one shows.
        Activity noAlarm = start(HikvisionKeyfobActivity.class, "POSITION", "1");
        assertFalse(noAlarm.findViewById(R.id.hikvisionapi_alarm).isEnabled());
        assertEquals(View.VISIBLE, noAlarm.findViewById(R.id.hikvisionapi_enable_alarm_button).getVisibility());

        // Push settings: a switch sends its category for this device's token.
        server.log.clear();
        // The token is set both on the server user and in Globals. The finally block clears the
        // global one so that a failed assertion cannot leave it set for later tests.
        server.user("ivanov").addProperty("DeviceToken", "device-1");
        Globals.DEVICE_TOKEN = "device-1";
        try {
            // With a null name and value, the intent carries no extra.
            NotificationSettings settings = start(NotificationSettings.class, null, null);
            SwitchCompat events = settings.findViewById(R.id.ns_events_switch);
            assertTrue(events.isShown());
            assertTrue(((SwitchCompat) settings.findViewById(R.id.ns_alarms_switch)).isChecked());
            // This user starts with alarms on and events off, so the click turns events on.
            assertFalse(events.isChecked());
            events.performClick();
            shadowOf(getMainLooper()).idle();
            // A second, fresh screen reads the settings back, so a checked switch here shows the
            // change was stored, not only toggled in the view.
            assertTrue(((SwitchCompat) start(NotificationSettings.class, null, null).findViewById(R.id.ns_events_switch)).isChecked());
        } finally {
            Globals.DEVICE_TOKEN = "";
        }
        // Only one entry is logged: loading the settings screen twice adds nothing beside the
        // change request.
        assertEquals(List.of("ChangeNotificationPush?notificationType=2&state=true&token=device-1"), server.log);
        assertTrue(server.user("ivanov").getAsJsonObject("NotificationSettings").get("Events").getAsBoolean());
        assertEquals("Настройка применена", ShadowToast.getTextOfLatestToast());

        // The video plays from the stand-in's address; the pictures are loaded from it.
        String video = server.base() + "media/video-1002-1.mp4";
        Activity player = start(com.example.securonapp.oldViews.ViewVideo.class, "VIDEO_URL", video);
        // The VideoView must hold exactly the string passed in VIDEO_URL.
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.view_video)).getVideoURIString());
        // POSITION goes in as an int here, unlike the String the keyfob screens read, and all
        // three image views must end up with a drawable.
        Activity pictures = start(com.example.securonapp.oldViews.ViewPimaPics.class, "POSITION", 1);
        for (int id : new int[] {R.id.pima_pic_1, R.id.pima_pic_2, R.id.pima_pic_3})
            assertNotNull(((ImageView) pictures.findViewById(id)).getDrawable());

        // The payments list, a fragment, in a plain host.
        server.log.clear();
        // A plain FragmentActivity hosts the fragment in the content frame. commitNow attaches it
        // at once, and the idle lets its request finish.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DetalizationActivity()).commitNow();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("GetPaymentsTable?account=ivanov"), server.log);
        ListView list = host.findViewById(android.R.id.list);
        // Four rows come back for ivanov, and the first row's sum has the ruble sign with no
        // space.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Сумма: 900₽", ((TextView) row.findViewById(R.id.detalization_sum)).getText().toString());
        // a page that is not the list leaves it empty
        server.handle("GetPaymentsTable", request -> "<html>Ошибка</html>");
        // replace puts in a fresh fragment, which makes a new request and gets the HTML answer set
        // just above.
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new DetalizationActivity()).commitNow();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ((ListView) host.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
