/*
 * Robolectric tests drive the family-alarm, add-object and share-access screens through their
 * views and dialogs, then check the JSON state and request log of the test server inherited from
 * AppTestBase. Each test signs in first, builds the activity under test, clicks views and waits
 * with idleUntil for asynchronous replies before asserting. Small helpers read a view's text, the
 * class of the next started activity and an AlertDialog's message. typeOtp waits until the server
 * has issued a code for the user, then enters either that code or a value sure to differ from it.
 * Two tests also check that destroying screens removes their LocalBroadcastManager receivers.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.helpers.Globals;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class FamilyAlarmTest extends AppTestBase {

    /**
     * Casts whatever the id finds to TextView, so an id missing from the view fails with a
     * NullPointerException rather than returning an empty string.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next intent from the shadow's queue, so two calls in a row report two
     * successive starts; returns null when nothing more was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Reads the message the shadow recorded for the dialog; a dialog built without a message makes
     * the toString call fail.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Types the stand-in's code (or a wrong one) into the OTP dialog's first field, as a paste. */
    private void typeOtp(AlertDialog otp, String userName, boolean right) throws Exception {
        // The code request runs asynchronously, so reading OtpCodes before the server stores the
        // user's entry would fail on a missing key.
        idleUntil(() -> server.state.has("OtpCodes") && server.state.getAsJsonObject("OtpCodes").has(userName));
        // The wrong value is picked so it can never equal the real code: a real "0000" gets
        // "1111", and any other code gets "0000".
        String code = server.state.getAsJsonObject("OtpCodes").get(userName).getAsString();
        ((EditText) otp.findViewById(R.id.first)).setText(right ? code : code.equals("0000") ? "1111" : "0000");
    }

    /**
     * Walks the form's checks in order, then an OTP that is first wrong and then right, ending
     * with the created child account and its object on the server.
     */
    @Test
    public void addFamilyAlarmUserWithWrongThenRightOtp() throws Exception {
        signIn("ivanov");
        NewAlarmUser activity = Robolectric.buildActivity(NewAlarmUser.class).setup().get();
        activity.findViewById(R.id.continue_button).performClick();
        // With every field empty, the first click reports only the missing name; each later click
        // reports the next failing field, so validation stops at the first failure.
        assertEquals("Пожалуйста, введите имя ребенка близкого человека",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        ((EditText) activity.findViewById(R.id.new_user_name)).setText("Иванов Петя");
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals("Пожалуйста, введите корректный номер телефона ребенка близкого человека",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        EditText phone = activity.findViewById(R.id.new_user_phone);
        phone.setText("89001112233");
        // The phone field reformats as it is filled: "89001112233" has its leading 8 replaced by
        // +7 and is grouped as "+7 (900) 111 22 33".
        assertEquals("+7 (900) 111 22 33", phone.getText().toString());
        activity.findViewById(R.id.continue_button).performClick();
        // With both the name and the child's phone valid, the next refusal concerns main_phone,
        // which is then filled with "70000000001".
        assertEquals("Пожалуйста, проверьте корректность вашего номера",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        ((EditText) activity.findViewById(R.id.main_phone)).setText("70000000001");

        activity.findViewById(R.id.licence_href).performClick();
        // The licence link starts a view intent whose data ends in the PDF's file name; reading it
        // here also removes it from the started queue.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("child_alarm_licence.pdf"));

        activity.findViewById(R.id.continue_button).performClick();
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        typeOtp(otp, "ivanov", false);
        EditText fourth = otp.findViewById(R.id.fourth);
        // A wrong code is reported asynchronously by turning the fourth field dark red, while the
        // dialog stays open and no CreateChildAccount request is logged.
        idleUntil(() -> fourth.getCurrentTextColor() == activity.getColor(R.color.dark_red));
        assertEquals(activity.getColor(R.color.dark_red), fourth.getCurrentTextColor());
        assertTrue(otp.isShowing());
        assertFalse(loggedAny("CreateChildAccount"));
        // "Отправить код повторно" asks for a new code
        server.state.getAsJsonObject("OtpCodes").remove("ivanov");
        // Clearing earlier toasts lets the wait match only a toast shown by this resend.
        ShadowToast.reset();
        otp.findViewById(R.id.resend_button).performClick();
        idleUntil(() -> "Код отправлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Код отправлен", ShadowToast.getTextOfLatestToast());

        typeOtp(otp, "ivanov", true);
        // Success replaces the OTP dialog with a new one, so the test waits first for a different
        // latest dialog and then for it to be showing.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != otp);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        idleUntil(() -> done.isShowing());
        assertFalse(otp.isShowing());
        assertEquals("Успех", shadowOf(done).getTitle().toString());
        // The child's login is the digits of "+7 (900) 111 22 33", i.e. "79001112233", while
        // MainPhoneNumber is stored in its formatted form.
        JsonObject child = server.user("79001112233");
        assertTrue(message(done).contains("Логин: 79001112233, пароль: " + child.get("Password").getAsString()));
        assertTrue(child.get("AlarmAccount").getAsBoolean());
        assertEquals("+7 (000) 000 00 01", child.get("MainPhoneNumber").getAsString());
        JsonObject object = server.object("79001112233");
        assertTrue(object.get("AlarmUser").getAsBoolean());
        assertEquals("Иванов Петя", object.get("Alias").getAsString());
        // The new object's owner on the server is the signed-in user who created it.
        assertEquals(server.user("ivanov"), server.ownerOf("79001112233"));
    }

    /**
     * Covers the alarm button's three outcomes (missing permission, unknown place, sent alarm),
     * then the call and sign-out buttons.
     */
    @Test
    public void alarmAccountSendsItsPlaceCallsAndSignsOut() throws Exception {
        signIn("a1001");
        AlarmUserActivity activity = Robolectric.buildActivity(AlarmUserActivity.class).setup().get();
        View button = activity.findViewById(R.id.imageView);
        // no location permission yet: it is asked for, nothing is sent
        button.performClick();
        // Without permission, the click only requests ACCESS_FINE_LOCATION, and nothing is sent.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // CALL_PHONE is granted here too because call_layout uses it at the end of the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // no known place
        button.performClick();
        // With permission but no last known location, the click shows this title instead of
        // sending.
        assertEquals("Не удалось определить местоположение", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(55.1);
        place.setLongitude(37.2);
        // Enabling GPS and setting its last known location lets the next click find 55.1, 37.2.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        button.performClick();
        idleUntil(() -> "Тревога отправлена".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Тревога отправлена", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The server's FamilyAlarms list already holds one entry, so the alarm just sent is at
        // index 1.
        JsonObject alarm = server.state.getAsJsonArray("FamilyAlarms").get(1).getAsJsonObject();
        // The alarm is stored for AlarmUserId 1, with its coordinates as strings under the keys
        // Latitute and Longitute, and with Seen false.
        assertEquals(1, alarm.get("AlarmUserId").getAsInt());
        assertEquals("55.1", alarm.get("Latitute").getAsString());
        assertEquals("37.2", alarm.get("Longitute").getAsString());
        assertFalse(alarm.get("Seen").getAsBoolean());
        // Sending an alarm also sets the object's HikvisionApiAvailable flag to true.
        assertTrue(server.object("a1001").get("HikvisionApiAvailable").getAsBoolean());

        activity.findViewById(R.id.call_layout).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses ACTION_CALL, which needs the CALL_PHONE permission granted above, and
        // dials +70000000001.
        assertEquals("tel:+70000000001", call.getDataString());
        activity.findViewById(R.id.signout).performClick();
        assertEquals(SignOutActivity.class.getName(), started(activity));
    }

    @Test
    public void unseenAlarmIsOpenedOnItsMapAndThenListedSeen() throws Exception {
        // Entry 3 of the user's AccountInfos is the alarm user; it becomes CURRENT_OBJECT_SELECTED
        // so the list and map screens read that user's alarms.
        AccountInfo alarmUser = signIn("ivanov").AccountInfos.get(3);
        // An unseen alarm with Id 2 is added next to the server's existing seen alarm, giving the
        // list two rows.
        JsonObject unseen = new JsonObject();
        unseen.addProperty("AlarmUserId", 1);
        unseen.addProperty("Id", 2);
        unseen.addProperty("Latitute", "55.1");
        unseen.addProperty("Longitute", "37.2");
        unseen.addProperty("Date", "17.12.2026 09:30");
        unseen.addProperty("Seen", false);
        server.state.getAsJsonArray("FamilyAlarms").add(unseen);
        // The flag starts out true so that the later assertion shows that viewing the alarm clears
        // it.
        server.object("a1001").addProperty("HikvisionApiAvailable", true);
        Globals.CURRENT_OBJECT_SELECTED = alarmUser;

        FamilyAlarmsListActivity list = Robolectric.buildActivity(FamilyAlarmsListActivity.class).setup().get();
        ListView alarms = list.findViewById(R.id.alarms_list);
        // The new unseen alarm is listed at position 0 and the older seen one at position 1.
        idleUntil(() -> alarms.getAdapter().getCount() == 2);
        View row = alarms.getAdapter().getView(0, null, alarms);
        assertEquals("17.12.2026 09:30", text(row, R.id.alarm_date));
        assertEquals("Не просмотрено", text(row, R.id.status_label));
        // The row shows the stored strings joined as "55.1, 37.2", while the map view at the end
        // shows the parsed numbers with six decimals, "55.100000, 37.200000".
        assertEquals("55.1, 37.2", text(row, R.id.localtion_label));
        assertEquals("Просмотрено", text(alarms.getAdapter().getView(1, null, alarms), R.id.status_label));

        alarms.getAdapter().getView(1, null, alarms).performClick();
        // The seen alarm's row starts a screen without an alarmId extra; only the unseen row
        // passes its Id, here 2.
        assertFalse(shadowOf(list).getNextStartedActivity().hasExtra("alarmId"));
        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("alarmId", 0));
        // Built from the captured intent, the map shows the object's name a1001 and the
        // coordinates of alarm 2.
        AlarmMapActivity map = Robolectric.buildActivity(AlarmMapActivity.class, open).setup().get();
        assertEquals("a1001", text(map.getWindow().getDecorView(), R.id.alarm_map_name));
        assertEquals("55.1, 37.2", text(map.getWindow().getDecorView(), R.id.alarm_map_address));
        assertEquals("55.100000, 37.200000", text(map.getWindow().getDecorView(), R.id.alarm_map_view));

        // Opening the map marks the alarm seen on the server, and the list, still open, updates
        // row 0 asynchronously.
        idleUntil(() -> "Просмотрено".equals(text(alarms.getAdapter().getView(0, null, alarms), R.id.status_label)));
        assertEquals("Просмотрено", text(alarms.getAdapter().getView(0, null, alarms), R.id.status_label));
        assertTrue(unseen.get("Seen").getAsBoolean());
        // Viewing the alarm also sets the object's HikvisionApiAvailable back to false.
        assertFalse(server.object("a1001").get("HikvisionApiAvailable").getAsBoolean());

        // with no extras (the settings' map button) it shows no alarm and reports nothing
        AlarmMapActivity empty = Robolectric.buildActivity(AlarmMapActivity.class).setup().get();
        // Without an alarmId, both labels stay empty.
        assertEquals("", text(empty.getWindow().getDecorView(), R.id.alarm_map_name));
        assertEquals("", text(empty.getWindow().getDecorView(), R.id.alarm_map_view));
    }

    @Test
    public void closedScreensStopListening() {
        Globals.CURRENT_OBJECT_SELECTED = signIn("ivanov").AccountInfos.get(3);
        ActivityController<FamilyAlarmsListActivity> alarms =
                Robolectric.buildActivity(FamilyAlarmsListActivity.class).setup();
        ActivityController<NewAlarmUser> newUser = Robolectric.buildActivity(NewAlarmUser.class).setup();
        // mActions is the manager's live map from each registered action to its receivers, so
        // later checks see removals without reading it again.
        Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        // Both actions are registered while the two screens are alive, and neither is left once
        // both are destroyed.
        assertTrue(actions.containsKey("someAlarmSeen") && actions.containsKey("sendDataBroadcaster"));
        alarms.destroy();
        newUser.destroy();
        assertFalse(actions.containsKey("someAlarmSeen"));
        assertFalse(actions.containsKey("sendDataBroadcaster"));
    }

    /** The confirm and answer dialogs of the add-object form are custom_alert_view dialogs. */
    private static View dialogButton(int index) {
        // Uses the latest Dialog of any kind, since the custom dialogs are not AlertDialogs; index
        // 0 is the first child of buttons_container.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((LinearLayout) dialog.findViewById(R.id.buttons_container)).getChildAt(index);
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null when the latest dialog lacks the id, so an idleUntil predicate can keep
        // polling while a different dialog is on top.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void addedObjectIsListedConnectingAfterTheRefresh() throws Exception {
        signIn("ivanov");
        AddNewObjectSelectionActivity selection = Robolectric.buildActivity(AddNewObjectSelectionActivity.class).setup().get();
        // Each entry starts its own screen; started consumes each intent, so the second assertion
        // sees only the second start.
        selection.findViewById(R.id.add_family_alarm).performClick();
        assertEquals(NewAlarmUser.class.getName(), started(selection));
        selection.findViewById(R.id.add_new_object).performClick();
        assertEquals(AddNewMobileAppObjectActivity.class.getName(), started(selection));

        AddNewMobileAppObjectActivity form = Robolectric.buildActivity(AddNewMobileAppObjectActivity.class).setup().get();
        // The phone field is prefilled with the signed-in account's main phone, already formatted.
        assertEquals("+7 (000) 000 00 01", ((EditText) form.findViewById(R.id.new_object_phone)).getText().toString());
        ((NumberPicker) form.findViewById(R.id.new_object_picker)).setValue(1);
        // an empty address is refused; "Повторить" only closes the answer
        form.findViewById(R.id.new_object_continue).performClick();
        // The first button of the confirmation dialog sends the request; the server refuses the
        // empty address, and the answer's first button reads "Повторить".
        dialogButton(0).performClick();
        idleUntil(() -> "Что-то пошло не так...".equals(dialogText(R.id.custom_alarm_title)));
        assertEquals("Повторить", text(dialogButton(0), R.id.option_text));

        ((EditText) form.findViewById(R.id.new_object_address)).setText("ул. Новая, 5");
        form.findViewById(R.id.new_object_continue).performClick();
        // Picker value 1 is shown as "Квартира" in the confirmation and is stored as ObjectType
        // "appartment".
        assertTrue(dialogText(R.id.custom_alarm_text).contains("Тип объекта: Квартира"));
        dialogButton(0).performClick();
        idleUntil(() -> "Заявка отправлена".equals(dialogText(R.id.custom_alarm_title)));
        // Closing the success answer reloads the sign-in info, so the user's four objects grow to
        // five.
        dialogButton(0).findViewById(R.id.option_text).performClick();
        idleUntil(() -> Globals.signInInfo.AccountInfos.size() == 5);

        AccountInfo added = Globals.signInInfo.AccountInfos.get(4);
        assertEquals("ул. Новая, 5", added.Address);
        assertEquals("appartment", added.ObjectType);
        // The new object is still connecting, so its row has no account number yet.
        assertTrue(added.ConnectingStage);
        AllObjectsActivity objects = Robolectric.buildActivity(AllObjectsActivity.class).setup().get();
        ListView list = objects.findViewById(R.id.object_view_list);
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("ул. Новая, 5", text(row, R.id.new_object_cell_address_text_view));
        assertEquals("Номер аккаунта еще не присвоен", text(row, R.id.new_object_cell_account));
    }

    @Test
    public void shareAccessChecksItsFieldsAndCreatesASharedAccount() throws Exception {
        signIn("ivanov");
        ShareAccessActivity activity = Robolectric.buildActivity(ShareAccessActivity.class).setup().get();
        View continueButton = activity.findViewById(R.id.continue_button);
        ((EditText) activity.findViewById(R.id.fullName_textEdit)).setText("  ");
        continueButton.performClick();
        assertEquals("Поле ФИО не может быть пустым", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) activity.findViewById(R.id.fullName_textEdit)).setText("Сидоров Сидор");
        continueButton.performClick();
        assertEquals("Поле Номер телефона не может быть пустым", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) activity.findViewById(R.id.phoneNumber_textEdit)).setText("+7 900 555 44 33");
        continueButton.performClick();
        assertEquals("Выберите хотя бы один объект для передачи", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ListView objects = activity.findViewById(R.id.shareObjects_listView);
        // Row 1 is account 1002; clicking it marks its checkbox, which is then fully opaque.
        View row = objects.getAdapter().getView(1, null, objects);
        assertEquals("1002", text(row, R.id.share_object_row_account));
        row.performClick();
        CheckBox box = row.findViewById(R.id.share_object_row_checked);
        assertEquals(1f, box.getAlpha(), 0f);
        // The row's view, bound to another object and back as on scrolling, shows each one's own choice.
        objects.getAdapter().getView(0, row, objects);
        assertFalse(box.isChecked());
        objects.getAdapter().getView(1, row, objects);
        assertEquals(1f, box.getAlpha(), 0f);
        continueButton.performClick();
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        // Sharing is confirmed with an OTP sent to the signed-in user, just like adding a family
        // alarm user.
        typeOtp(otp, "ivanov", true);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != otp);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Успех", shadowOf(done).getTitle().toString());

        // The shared login is the digits of "+7 900 555 44 33", and the account holds only the
        // chosen object 1002.
        JsonObject shared = server.user("79005554433");
        assertNotNull(shared);
        assertTrue(shared.get("SharedAccount").getAsBoolean());
        assertEquals(1, shared.getAsJsonArray("AccountInfos").size());
        assertEquals("1002", shared.getAsJsonArray("AccountInfos").get(0).getAsJsonObject().get("Account").getAsString());
        assertTrue(message(done).contains("Логин: 79005554433, пароль: " + shared.get("Password").getAsString()));
    }
}
