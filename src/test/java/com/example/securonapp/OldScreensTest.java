/*
 * Exercises the older activities by building each one directly with Robolectric against the same
 * test server that ObjectControlTest uses. Before each test the AsyncTask executor is replaced
 * with Runnable::run, so background work finishes inside the call that starts it and the start and
 * click helpers only need to idle the main looper once before reading results. Tests sign in a
 * seeded user where a screen needs a session, then compare view texts, started intents, toasts and
 * the exact list of queries in server.log. The two copies of HomeScreenActivity and of
 * NotificationScreen, in the root package and in oldViews, are run through the same assertions in
 * loops.
 */
package com.example.securonapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.PaymentScreen;
import com.example.SettingsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** The screens of older versions that no route opens, each started directly. */
public class OldScreensTest extends AppTestBase {

    @Before
    public void runTasksAtOnce() {
        // These screens load with AsyncTask: its background part runs at once, so every answer
        // has arrived when the main looper next idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * POSITION is put as a String extra, the form AccountDetails and EnableAlarmButton receive it
     * in; null adds no extra. The looper is idled after setup so results posted by the screen's
     * load are applied before the test reads views.
     */
    private <T extends Activity> T start(Class<T> type, String position) {
        Intent intent = new Intent(app, type);
        if (position != null) intent.putExtra("POSITION", position);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window from the decor view, so ids anywhere in the window are found,
     * while the View overload is used for list rows.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Clicks the view and answers the class name of the activity it started. */
    private static String click(Activity activity, int id) {
        // Idles the main looper after the click so that work posted by the handler runs before the
        // started intent is read.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newClientSendsPhoneAndNameButNotAnEmptyPhone() {
        NewClientActivity activity = start(NewClientActivity.class, null);
        // An empty phone is refused with a toast and no request; server.log later holds exactly
        // one query.
        activity.findViewById(R.id.new_client_send_button).performClick();
        assertEquals("Пожалуйста, введите ваш номер телефона", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.new_client_phone_number_editText)).setText("+79990001122");
        ((EditText) activity.findViewById(R.id.new_client_name_editText)).setText("Сидоров");
        activity.findViewById(R.id.new_client_send_button).performClick();
        shadowOf(getMainLooper()).idle();

        // The address and object type fields were left empty and are sent as empty values next to
        // the name and phone.
        assertEquals(List.of("SendNewClientData?address=&name=Сидоров&objectType=&phone=+79990001122"), server.log);
        assertEquals(1, server.state.getAsJsonArray("newClients").size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Данные успешно отправлены"));

        // The handler is replaced so the next send is answered with "False", which the screen
        // reports as an error.
        server.handle("SendNewClientData", request -> "False");
        activity.findViewById(R.id.new_client_send_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Произошла ошибка"));
    }

    @Test
    public void oneTimePasswordMovesThroughItsFourFields() {
        OneTimePasswordActivity activity = start(OneTimePasswordActivity.class, null);
        EditText first = activity.findViewById(R.id.first);
        EditText third = activity.findViewById(R.id.third);
        EditText fourth = activity.findViewById(R.id.fourth);
        assertTrue(first.isFocused());

        // Each digit moves focus to the next field; after the fourth digit focus stays on the
        // fourth field.
        first.setText("1");
        ((EditText) activity.findViewById(R.id.second)).setText("2");
        third.setText("3");
        assertTrue(fourth.isFocused());
        fourth.setText("4");
        assertTrue(fourth.isFocused());

        // The fourth field is emptied first, so the delete key on an empty field moves focus back
        // to the third.
        fourth.setText("");
        fourth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(third.isFocused());

        // A pasted code is spread over the fields, and a field can be edited again afterwards.
        first.setText("5678");
        // "5678" typed into the first field is spread one digit per field; the first and fourth
        // are checked, and setting "9" afterwards shows the field is not locked.
        assertEquals("5", first.getText().toString());
        assertEquals("8", fourth.getText().toString());
        first.setText("9");
        assertEquals("9", first.getText().toString());
    }

    @Test
    public void saleBannerOpensItsConditionsSharesTheReferralLinkAndCloses() {
        signIn("ivanov");
        SaleBanner activity = start(SaleBanner.class, null);
        assertEquals("Участвуйте в розыгрыше призов", text(activity, R.id.sale_banner_header_text));

        activity.findViewById(R.id.sale_banner_conditions_text).performClick();
        assertEquals("https://news.example/82", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.sale_banner_share_button).performClick();
        // The share button starts a chooser, so the share text is read from the intent wrapped in
        // EXTRA_INTENT; it ends with ivanov's referral path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("referral/ivanov!"));

        activity.findViewById(R.id.sale_banner_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeScreensShowTheCountsAndTheBadgeAndOpenTheHostingActivities() {
        signIn("ivanov");
        for (Class<? extends Activity> type : List.of(HomeScreenActivity.class,
                com.example.securonapp.oldViews.HomeScreenActivity.class)) {
            // The log is cleared on each pass so that each home screen's queries are checked on
            // their own: exactly one GetDischarges query.
            server.log.clear();
            Activity activity = start(type, null);
            assertEquals("Под охраной: 4", text(activity, R.id.main_screen_objects_count_text));
            assertEquals("Всего фиксаций: 3", text(activity, R.id.main_screen_videos_count_text));
            assertEquals("Последнее: 16.12.2026 19:02", text(activity, R.id.main_screen_last_event_date_text));
            assertEquals(List.of("GetDischarges?account=ivanov"), server.log);
            // An alpha of 1 means the badge is shown for ivanov, who has malfunctions; petrov's
            // test expects 0.
            assertEquals(1f, activity.findViewById(R.id.main_screen_notification_badge).getAlpha(), 0f);

            String allObjects = AllObjectsActivity.class.getName();
            assertEquals(allObjects, click(activity, R.id.main_screen_objects_button));
            assertEquals(allObjects, click(activity, R.id.main_screen_videos_button));
            assertEquals(allObjects, click(activity, R.id.main_screen_events_button));
            assertEquals(PaymentScreen.class.getName(), click(activity, R.id.main_screen_balance_button));
            assertEquals(SettingsActivity.class.getName(), click(activity, R.id.main_screen_settings_button));
            // Each home screen opens the NotificationScreen of its own package, so the expected
            // name is built from the screen's package.
            assertEquals(type.getPackage().getName() + ".NotificationScreen",
                    click(activity, R.id.main_screen_notification_button));
        }
    }

    @Test
    public void homeScreensRefreshSendsTheStoredPasswordOutsideTheAddress() {
        signIn("ivanov");
        for (Class<? extends Activity> type : List.of(HomeScreenActivity.class,
                com.example.securonapp.oldViews.HomeScreenActivity.class)) {
            server.log.clear();
            // The isNeedToUpdate extra makes the screen sign in again with the stored password.
            Robolectric.buildActivity(type, new Intent(app, type).putExtra("isNeedToUpdate", true)).setup();
            shadowOf(getMainLooper()).idle();
            assertTrue(logged("checkuser?deviceToken=null&password=secret1&platform=android&userName=ivanov"));
        }
        // The logged line carries password=secret1, yet no entry of server.queries contains
        // "password", so the password never appears in a query string.
        assertTrue(server.queries.stream().noneMatch(query -> query.contains("password")));
    }

    @Test
    public void homeScreenWithoutMalfunctionsOrEventsShowsNoBadge() {
        signIn("petrov");
        HomeScreenActivity activity = start(HomeScreenActivity.class, null);
        // petrov has no events, so the last-event line shows the no-events text and the badge
        // stays hidden at alpha 0.
        assertEquals("1 800 ₽", text(activity, R.id.main_screen_balance_text));
        assertEquals("Событий пока еще нет", text(activity, R.id.main_screen_last_event_date_text));
        assertEquals(List.of("GetDischarges?account=petrov"), server.log);
        assertEquals(0f, activity.findViewById(R.id.main_screen_notification_badge).getAlpha(), 0f);
    }

    @Test
    public void notificationScreensListTheMalfunctionsOfEachObject() {
        // The saved sign-in data does not hold object 1003 yet.
        signIn("ivanov").AccountInfos.remove(2);
        for (Class<? extends Activity> type : List.of(NotificationScreen.class,
                com.example.securonapp.oldViews.NotificationScreen.class)) {
            server.log.clear();
            Activity activity = start(type, null);
            assertEquals(List.of("GetDischarges?account=ivanov"), server.log);
            ListView list = activity.findViewById(R.id.notification_list);
            // Three rows are listed even though the saved session lacks object 1003; its row shows
            // account 1003 with an empty address, since the session holds no address for it.
            assertEquals(3, list.getAdapter().getCount());

            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Разряд в устройстве", text(row, R.id.notification_row_malfunction));
            assertEquals("Датчик двери", text(row, R.id.notification_row_zone));
            assertEquals("ул. Ленина, 1, кв. 5", text(row, R.id.notification_row_address));
            row = list.getAdapter().getView(2, null, list);
            assertEquals("1003", text(row, R.id.notification_row_account));
            assertEquals("Неисправностей не найдено", text(row, R.id.notification_row_malfunction));
            assertEquals("", text(row, R.id.notification_row_address));
            // A row that hid its empty zone, recycled, shows the next one's zone.
            row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
            assertTrue(((TextView) row.findViewById(R.id.notification_row_zone)).getTextSize() > 0);

            activity.findViewById(R.id.notification_screen_back_button).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void bottomMenuShowsTheObjectsEventsAndGalleryTabs() {
        signIn("ivanov");
        BottomMenuMain activity = start(BottomMenuMain.class, null);
        assertEquals("Иванов Иван Иванович", text(activity, R.id.home_full_name));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // The objects tab passes the row index as the String "0" in POSITION to AccountDetails.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("0", details.getStringExtra("POSITION"));
        // Object 1003 is still being connected: its row opens nothing.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(PaymentScreen.class.getName(), click(activity, R.id.home_pay_button));

        BottomNavigationView menu = activity.findViewById(R.id.nav_view);
        menu.setSelectedItemId(R.id.navigation_events);
        shadowOf(getMainLooper()).idle();
        assertEquals("События", activity.getSupportActionBar().getTitle().toString());
        // Each tab replaces the list under android.R.id.list, so it is looked up again after every
        // switch: five events, then three gallery rows.
        assertEquals(5, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        menu.setSelectedItemId(R.id.navigation_gallery);
        shadowOf(getMainLooper()).idle();
        ListView gallery = activity.findViewById(android.R.id.list);
        assertEquals(3, gallery.getAdapter().getCount());
        // A video row opens its video, a picture row its own pictures.
        gallery.performItemClick(null, 0, 0);
        assertEquals(server.base() + "media/video-1002-1.mp4",
                shadowOf(activity).getNextStartedActivity().getStringExtra("VIDEO_URL"));
        gallery.performItemClick(null, 1, 1);
        // A picture row passes POSITION as an int, unlike the String the objects tab sends.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("POSITION", -1));
        // The settings tab starts SettingsActivity directly; no idle is needed before reading the
        // intent.
        menu.setSelectedItemId(R.id.navigation_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountDetailsSendsTheAlarmOnALongPress() {
        signIn("ivanov");
        // Position "0" is object 1001, which has the alarm button, so the enable button is absent
        // and the alarm image is present.
        AccountDetails activity = start(AccountDetails.class, "0");
        assertEquals("1001", activity.getSupportActionBar().getTitle());
        assertEquals("Тревожная кнопка подключена", text(activity, R.id.is_alarm_button_enabled_text));
        assertNull(activity.findViewById(R.id.enable_alarm_button));

        // A long press sends the alarm, the server records it as the newest event at index 0, and
        // the screen returns to BottomMenuMain.
        activity.findViewById(R.id.alarm_button_image).performLongClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("SendAlarmButton?account=1001"), server.log);
        assertEquals("Тревожная кнопка", server.user("ivanov").getAsJsonArray("Events").get(0)
                .getAsJsonObject().get("EventString").getAsString());
        assertEquals(BottomMenuMain.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheStandInTheAlarmAndTheRequestSayTheyFailed() {
        signIn("ivanov");
        server.stop();
        AccountDetails details = start(AccountDetails.class, "0");
        details.findViewById(R.id.alarm_button_image).performLongClick();
        shadowOf(getMainLooper()).idle();
        // With the server stopped, the long press starts nothing and shows the generic failure
        // toast.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals("Не удалось отправить запрос, повторите попытку позже", ShadowToast.getTextOfLatestToast());

        // Toasts are reset so that the next assertion reads the second screen's toast, not the
        // first one's.
        ShadowToast.reset();
        EnableAlarmButton activity = start(EnableAlarmButton.class, "1"); // no price came
        activity.findViewById(R.id.request_to_enable_alarm_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Не удалось отправить запрос, повторите попытку позже", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmButtonIsRequestedFromTheDateChosenWhereItCanBe() {
        signIn("ivanov");
        // Position "1" is object 1002, without the alarm button, so only the enable button is
        // shown and it passes POSITION on unchanged.
        AccountDetails details = start(AccountDetails.class, "1");
        assertEquals("Тревожная кнопка не подключена", text(details, R.id.is_alarm_button_enabled_text));
        assertNull(details.findViewById(R.id.alarm_button_image));
        details.findViewById(R.id.enable_alarm_button).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("POSITION"));

        EnableAlarmButton activity = Robolectric.buildActivity(EnableAlarmButton.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("150 руб.", text(activity, R.id.enable_alarm_button_amount));
        // The request is sent with the fetched price of 150 and today's date in dd.MM.yyyy, then
        // the screen starts LoginTabBar.
        assertEquals(LoginTabBar.class.getName(), click(activity, R.id.request_to_enable_alarm_button));
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(List.of("GetAmountOfAlarmButton?account=1002",
                "SendRequestToEnableAlarmButton?account=1002&amount=150&dateFrom=" + today), server.log);
        assertEquals(1, server.state.getAsJsonArray("alarmButtonRequests").size());

        // Object 1003 can't have the option: its price is 0 and the request can't be sent.
        EnableAlarmButton none = start(EnableAlarmButton.class, "2");
        Button send = none.findViewById(R.id.request_to_enable_alarm_button);
        assertEquals("0 руб.", text(none, R.id.enable_alarm_button_amount));
        // With a price of 0 the send button is disabled and relabelled, so no request can be made.
        assertFalse(send.isEnabled());
        assertEquals("Невозможно подключить опцию", send.getText().toString());
    }
}
