/*
 * Exercises AllObjectsActivity, the objects screen opened after login, under Robolectric: rows
 * built by its list adapter, the bottom tabs, search filtering, row taps, refresh by button and by
 * pull, shake detection and the family alarm offer dialog. Most tests start from open, which signs
 * a user in through AppTestBase and builds a set-up activity. Helpers then read rows straight from
 * the adapter and consume started intents from the activity's shadow. Server objects are changed
 * between actions to produce new panel states, and checkUsers counts the checkuser requests the
 * server logged.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.securonapp.helpers.Globals;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class MainScreenTest extends AppTestBase {

    /**
     * Signs in first so the activity finds a session during setup; the controller is returned so
     * tests can pause, resume or destroy it.
     */
    private ActivityController<AllObjectsActivity> open(String user) {
        signIn(user);
        return Robolectric.buildActivity(AllObjectsActivity.class).setup();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.object_view_list);
    }

    /** The objects list's row at that position, as its adapter makes it. */
    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Passing null as convertView makes the adapter build a fresh row rather than reuse one.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // Identifies the icon by the resource id its shadow says it was created from, not by
        // comparing images.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // if nothing was started the chained call fails with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private long checkUsers() {
        synchronized (server.log) {
            // The prefix with "?" counts only checkuser requests that carry a query string.
            return server.log.stream().filter(l -> l.startsWith("checkuser?")).count();
        }
    }

    private static long daysFromNow(int days) {
        // Computed from the test's own clock, so callers compare with a one-minute tolerance
        // rather than exactly.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    @Test
    public void afterLoginTheObjectsTabListsEveryKindOfObject() throws Exception {
        LoginTabBar login = Robolectric.buildActivity(LoginTabBar.class).setup().get();
        ((EditText) login.findViewById(R.id.et_main_user)).setText("ivanov");
        ((EditText) login.findViewById(R.id.ed_main_password)).setText("secret1");
        login.findViewById(R.id.b_main_login).performClick();
        // Login answers later, so wait for the start it queues and reuse that intent to build the
        // objects screen.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        AllObjectsActivity activity = Robolectric.buildActivity(AllObjectsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.all_objects_bottom_menu)).getMenu();
        assertEquals(4, tabs.size());
        assertTrue(tabs.findItem(R.id.objectsActivity).isChecked());
        assertTrue(tabs.findItem(R.id.payment_page).isVisible());

        // Five rows: two objects, a connecting object, an alarm user and a last row that opens the
        // add-object flow.
        assertEquals(5, list(activity).getAdapter().getCount());
        View api = row(activity, 0);
        assertEquals("1001", text(api, R.id.object_account));
        assertEquals("Квартира", text(api, R.id.object_alias));
        assertEquals("ул. Ленина, 1, кв. 5", text(api, R.id.object_list_item_address));
        assertEquals("Статус объекта: Активен", text(api, R.id.object_agreement_status));
        assertEquals("Снят с охраны", text(api, R.id.object_list_item_status));
        // Disarmed status is shown in dark green together with the open-lock icon.
        assertEquals(activity.getColor(R.color.dark_green_color),
                ((TextView) api.findViewById(R.id.object_list_item_status)).getCurrentTextColor());
        assertEquals(R.drawable.lock_open_fill, icon(api, R.id.object_panel_state_image));
        assertEquals(R.drawable.building_2_crop_circle_fill, icon(api, R.id.object_type_image));
        assertEquals("Под охраной", text(row(activity, 1), R.id.object_list_item_status));
        assertEquals(R.drawable.lock_fill, icon(row(activity, 1), R.id.object_panel_state_image));

        View connecting = row(activity, 2);
        assertEquals("Офис", text(connecting, R.id.new_object_cell_title_text_view));
        assertEquals("Подключение", text(connecting, R.id.new_object_cell_status));
        assertEquals("1003", text(connecting, R.id.new_object_cell_account));
        View alarmUser = row(activity, 3);
        assertEquals("a1001", text(alarmUser, R.id.alarm_user_name_label));
        assertEquals("Новых тревог нет", text(alarmUser, R.id.alarm_user_status_label));
        // the debt banner sits above the list
        LinearLayout main = activity.findViewById(R.id.objects_activity_main_layout);
        // The debt banner is the first child of the main layout, with the list below it.
        assertTrue(main.getChildAt(0).findViewById(R.id.debt_pay_button) != null);
    }

    @Test
    public void aClosedObjectsTabLetsGoAndWithoutASessionItOpensTheLogin() {
        // Destroying the screen must unregister every receiver it registered.
        open("ivanov").destroy();
        assertTrue(noReceiversLeft());

        // With no in-memory session and cleared preferences the screen has no session to use.
        Globals.signInInfo = null;
        prefs().edit().clear().commit();
        AllObjectsActivity activity = Robolectric.buildActivity(AllObjectsActivity.class).setup().get();
        assertEquals(LoginTabBar.class.getName(), started(activity));
        // The list view is absent, so the objects layout was never inflated before the screen went
        // on to login.
        assertNull(activity.findViewById(R.id.object_view_list));
    }

    @Test
    public void alarmUsersHaveNoPaymentTabAndNoDebtBanner() {
        AllObjectsActivity activity = open("a1001").get();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.all_objects_bottom_menu)).getMenu();
        assertFalse(tabs.findItem(R.id.payment_page).isVisible());
        assertFalse(tabs.findItem(R.id.payment_page).isEnabled());
        assertTrue(tabs.findItem(R.id.eventsScreen).isVisible());
        assertNull(activity.findViewById(R.id.debt_pay_button));
        // An alarm user's list holds a single row.
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void searchFiltersByAccountNumber() {
        AllObjectsActivity activity = open("ivanov").get();
        EditText search = activity.findViewById(R.id.objects_search_bar);
        search.setText("1002");
        // "1002" leaves two rows, with the matching object first.
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("Дача", text(row(activity, 0), R.id.object_alias));
        search.setText("a");
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("a1001", text(row(activity, 0), R.id.alarm_user_name_label));
        search.setText("9");
        assertEquals(1, list(activity).getAdapter().getCount());
        search.setText("");
        // Clearing the text restores all five rows.
        assertEquals(5, list(activity).getAdapter().getCount());
    }

    @Test
    public void tappingRowsOpensTheirScreens() {
        AllObjectsActivity activity = open("ivanov").get();
        row(activity, 0).performClick();
        assertEquals(ObjectWithApi.class.getName(), started(activity));
        // The tapped object is stored in Globals before its screen starts.
        assertEquals("1001", Globals.CURRENT_OBJECT_SELECTED.Account);
        row(activity, 3).performClick();
        assertEquals(FamilyAlarmsListActivity.class.getName(), started(activity));
        row(activity, 4).performClick();
        assertEquals(AddNewObjectSelectionActivity.class.getName(), started(activity));
        activity.findViewById(R.id.debt_pay_button).performClick();
        assertEquals(com.example.PaymentScreen.class.getName(), started(activity));

        // in a filtered list the object keeps its index in the whole list
        ((EditText) activity.findViewById(R.id.objects_search_bar)).setText("1002");
        row(activity, 0).performClick();
        assertEquals(ObjectWithoutApi.class.getName(), started(activity));
        // Here the first filtered row resolves to index 1 of the whole list, which is saved both
        // in Globals and in the LAST_INDEX_SELECTED preference.
        assertEquals(1, Globals.CURRENT_OBJECT_INDEX_SELECTED);
        assertEquals(1, prefs().getInt("LAST_INDEX_SELECTED", -1));

        // a connecting object only tells that it is not ready yet
        ((EditText) activity.findViewById(R.id.objects_search_bar)).setText("1003");
        row(activity, 0).performClick();
        // A connecting row starts nothing and shows a dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Работаем над этим", text(dialog.getWindow().getDecorView(), R.id.custom_alarm_title));
    }

    @Test
    public void updateButtonAndPullToRefreshShowTheNewState() throws Exception {
        ActivityController<AllObjectsActivity> controller = open("ivanov");
        server.object("1001").addProperty("HikvisionPanelState", "armed");
        server.object("1002").addProperty("PanelState", "partiallyArmed");
        // The update button reloads data from the server, so wait until row 0 shows the new armed
        // state.
        controller.get().findViewById(R.id.all_objects_update_button).performClick();
        idleUntil(() -> "Под охраной".equals(text(row(controller.get(), 0), R.id.object_list_item_status)));

        View api = row(controller.get(), 0);
        assertEquals("Под охраной", text(api, R.id.object_list_item_status));
        // Armed with the API is shown in dark blue.
        assertEquals(controller.get().getColor(R.color.dark_blue_color),
                ((TextView) api.findViewById(R.id.object_list_item_status)).getCurrentTextColor());
        // without the API a partial arming keeps the open-lock colour
        TextView partial = row(controller.get(), 1).findViewById(R.id.object_list_item_status);
        assertEquals("Частично под охраной", partial.getText().toString());
        assertEquals(controller.get().getColor(R.color.dark_green_color), partial.getCurrentTextColor());
        // The button sent exactly one checkuser request, built from the stored credentials with an
        // empty device token.
        assertEquals(1, checkUsers());
        assertTrue(server.log.contains("checkuser?deviceToken=&password=secret1&platform=android&userName=ivanov"));

        server.object("1002").addProperty("PanelState", "armed");
        SwipeRefreshLayout pull = controller.get().findViewById(R.id.refreshControl);
        // Reads the layout's private listener by reflection and calls onRefresh directly, as a
        // pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // The spinner is already off right after onRefresh, while the new data still arrives
        // later.
        assertFalse(pull.isRefreshing());
        idleUntil(() -> "Под охраной".equals(text(row(controller.get(), 1), R.id.object_list_item_status)));
        assertEquals("Под охраной", text(row(controller.get(), 1), R.id.object_list_item_status));
        // The pull sent a second checkuser request.
        assertEquals(2, checkUsers());
    }

    @Test
    public void refreshRefusedOrFailedIsReported() throws Exception {
        AllObjectsActivity activity = open("ivanov").get();
        // A changed stored password makes the server refuse the refresh, which sends the user back
        // to login and marks the session as corrupt.
        prefs().edit().putString("SECURON_APP_PASSWORD", "changed").commit();
        activity.findViewById(R.id.all_objects_update_button).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginTabBar.class.getName(), started(activity));
        assertTrue(Globals.SIGNININFO_CORRUPT);

        AllObjectsActivity other = open("ivanov").get();
        // Port 1 on the local host accepts no request here, so the refresh fails with a toast and
        // no navigation.
        Globals.MAIN_DOMAIN = "http://127.0.0.1:1/mobileapp/";
        other.findViewById(R.id.all_objects_update_button).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось обновить данные, повторите попытку позже", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void settingsButtonAndShakeOpenTheirScreens() {
        ActivityController<AllObjectsActivity> controller = open("ivanov");
        AllObjectsActivity activity = controller.get();
        activity.findViewById(R.id.all_objects_settings_button).performClick();
        assertEquals(com.example.SettingsActivity.class.getName(), started(activity));

        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Pausing and resuming after the accelerometer is added gives the activity the chance to
        // register its listener with that sensor.
        sensors.addSensor(accelerometer);
        controller.pause().resume();
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 0, SensorManager.GRAVITY_EARTH}).build();
        for (int i = 0; i < 3; i++) sensors.sendSensorEventToListeners(event);
        assertNull("the phone lying still is no shake", shadowOf(activity).getNextStartedActivity());

        // With x at 4 g the magnitude becomes sqrt(16 + 1), about 4.12 g, and three such events
        // open the shake alarm screen.
        event.values[0] = 4 * SensorManager.GRAVITY_EARTH;
        for (int i = 0; i < 3; i++) sensors.sendSensorEventToListeners(event);
        assertEquals(ShakeAlarmButtonActivity.class.getName(), started(activity));
    }

    @Test
    public void familyAlarmOfferShowsFromTheSecondOpenAndSavesTheNextDate() {
        open("ivanov");
        // On the first open the offer is not shown.
        assertNull("not on the first open", ShadowDialog.getLatestDialog());

        // An opened count of 2 makes the next open show the offer.
        prefs().edit().putInt("app_opened_count", 2).commit();
        AllObjectsActivity activity = open("ivanov").get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.getWindow().getDecorView();
        assertEquals("А у нас новая функция!", text(view, R.id.custom_alarm_title));
        LinearLayout options = view.findViewById(R.id.buttons_container);
        assertEquals(4, options.getChildCount());
        // The dialog has four options; index 2 reminds in a month.
        assertEquals("Напомнить через месяц", text(options.getChildAt(2), R.id.option_text));

        options.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        long saved = prefs().getLong("next_family_alarm_popup_date", 0);
        // The saved date is within one minute (60 000 ms) of now plus 30 days.
        assertTrue(Math.abs(saved - daysFromNow(30)) < 60_000);

        open("ivanov");
        // The latest dialog is still the old one, so no new offer was shown before the saved date.
        assertSame("not before the saved date", dialog, ShadowDialog.getLatestDialog());

        // Removing the saved date allows the offer again.
        prefs().edit().remove("next_family_alarm_popup_date").commit();
        activity = open("ivanov").get();
        options = ShadowDialog.getLatestDialog().findViewById(R.id.buttons_container);
        options.getChildAt(3).performClick();
        // Option 3 postpones by 3650 days and option 1 by one day; clicks reach the options even
        // after an earlier click has closed the dialog.
        assertTrue(Math.abs(prefs().getLong("next_family_alarm_popup_date", 0) - daysFromNow(3650)) < 60_000);
        options.getChildAt(1).performClick();
        assertTrue(Math.abs(prefs().getLong("next_family_alarm_popup_date", 0) - daysFromNow(1)) < 60_000);
        options.getChildAt(0).performClick();
        // Option 0 opens the screen for adding a new alarm user.
        assertEquals(NewAlarmUser.class.getName(), started(activity));

        prefs().edit().remove("next_family_alarm_popup_date").commit();
        open("ivanov");
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing without a choice saves a date one day ahead, and only after the main looper
        // has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Math.abs(prefs().getLong("next_family_alarm_popup_date", 0) - daysFromNow(1)) < 60_000);
    }
}
