/*
 * Exercises the settings area and the account screens around it end to end: each test builds real
 * activities with Robolectric, taps their views, and checks the started intents, toasts, dialogs,
 * saved preferences and the requests the base class server records. Private helpers open a screen,
 * read a TextView from an activity or a row, report what a tap started and log in through the real
 * form, so most tests read as taps followed by checks. Server-side effects are confirmed both by
 * the logged request and by parsing the user's next checkuser answer into SignInInfo.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.SettingsActivity;
import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.example.securonapp.oldViews.NotificationSettings;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class SettingsTest extends AppTestBase {

    /**
     * Tests below set the device token, count a password recovery or switch the night mode; these
     * are static, so without this reset a later test would start with that state, for example a
     * recovery screen that already refuses.
     */
    @After
    public void resetRunState() {
        Globals.DEVICE_TOKEN = "";
        Globals.PASSWORD_RECOVERY_COUNT = 0;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup() runs the lifecycle through resume, so the returned activity has its views
        // inflated and click handlers attached.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private String text(Object holder, int id) {
        // Accepts an activity or a view such as a row; any other holder fails with a
        // ClassCastException, and an id not found fails with a NullPointerException.
        TextView view = holder instanceof Activity ? ((Activity) holder).findViewById(id)
                : ((android.view.View) holder).findViewById(id);
        return view.getText().toString();
    }

    /** What a tap starts: the next started activity's class, or its action and data. */
    private String started(Activity activity) {
        // Taking the next started activity also removes it from the queue, so a second call after
        // the same tap returns null; tests use the null to prove a tap started nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return null;
        // Explicit intents give the class name, implicit ones the action and data, for example
        // android.intent.action.VIEW followed by a link's address.
        return next.getComponent() != null ? next.getComponent().getClassName()
                : next.getAction() + " " + next.getDataString();
    }

    private void awaitToast(String text) throws InterruptedException {
        // The toast can appear after background work, so the wait ends once the latest toast has
        // this text, and the assert reports the text actually shown if it never did.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SECURON", Context.MODE_PRIVATE);
    }

    /** Types into the login form and taps "Войти"; the answer: the next screen or the error. */
    private String logIn(String user, String password) throws Exception {
        // A fresh login screen per call keeps one attempt's fields and error text from leaking
        // into the next.
        LoginTabBar login = open(LoginTabBar.class);
        ((EditText) login.findViewById(R.id.et_main_user)).setText(user);
        ((EditText) login.findViewById(R.id.ed_main_password)).setText(password);
        login.findViewById(R.id.b_main_login).performClick();
        // The answer arrives asynchronously, so the wait ends on either outcome; peek leaves the
        // started intent queued for started() to take.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || !text(login, R.id.tv_main_error).isEmpty());
        String next = started(login);
        // A started screen wins over the error text, so a successful login returns the next
        // screen's class name.
        return next != null ? next : text(login, R.id.tv_main_error);
    }

    private SignInInfo nextCheckUser(String user) {
        // Parses the answer the server would give this user's next checkuser, so stored settings,
        // email or contacts are checked without going through the app.
        return new Gson().fromJson(server.signInInfo(server.user(user)), SignInInfo.class);
    }

    @Test
    public void settingsShowsTheNameAndEachEntryOpensItsScreenOrLink() {
        signIn("ivanov");
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals("Иванов Иван Иванович", text(settings, R.id.settings_full_name));

        int[] entries = {R.id.personal_account_settings, R.id.settings_detalization, R.id.settings_documents,
                R.id.settings_share_object, R.id.settings_alarm_user, R.id.mapbtn,
                R.id.settings_notification_settings, R.id.b_settings_appearance,
                R.id.settings_change_password, R.id.b_settings_send_problem, R.id.settings_sign_out};
        Class<?>[] screens = {PersonalAccountSettings.class, DetalizationFragment.class, PodpislonDocuments.class,
                ShareAccessActivity.class, NewAlarmUser.class, AlarmMapActivity.class,
                NotificationSettings.class, AppearanceSettings.class,
                ChangePasswordActivity.class, ReportAProblemActivity.class, SignOutActivity.class};
        // The two arrays pair by index, so entry i must start screens[i]; a new entry needs its
        // screen at the same position.
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(settings));
        }

        int[] links = {R.id.b_settings_knowledge_base, R.id.vk_link, R.id.whtasapp_link,
                R.id.telegram_social_link, R.id.dzen_link, R.id.telegram_link};
        String[] addresses = {"https://help.example/Knowledgebase/Index", "https://vk.example/securon",
                "https://wa.example/securon", "https://t.example/securon", "https://zen.example/securon",
                "https://t.me/example_channel"};
        // Same pairing for external links: each tap starts ACTION_VIEW with the matching address
        // as data.
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            assertEquals(Intent.ACTION_VIEW + " " + addresses[i], started(settings));
        }

        // Calling the operator asks for the permission first and calls once it is granted.
        settings.findViewById(R.id.telephone_call_link).performClick();
        // Without the permission the tap starts the system request, seen as an implicit intent
        // whose action contains REQUEST_PERMISSIONS.
        assertTrue(started(settings).contains("REQUEST_PERMISSIONS"));
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        settings.findViewById(R.id.telephone_call_link).performClick();
        assertEquals(Intent.ACTION_CALL + " tel:+70000000100", started(settings));
    }

    @Test
    public void settingsWithoutValidSignInDataOpenTheLoginEachTime() {
        // Nothing has been signed in here, so the screen starts the login and finishes itself.
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals(LoginTabBar.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
        // Saved data that parses but carries ErrorCode 1 counts as invalid too; the loop opens
        // settings twice to show the redirect happens on every open.
        prefs().edit().putString("SECURON_APP_DATA", "{\"ErrorCode\":1}").commit();
        for (int i = 0; i < 2; i++)
            assertEquals(LoginTabBar.class.getName(), started(open(SettingsActivity.class)));
    }

    @Test
    public void closedScreensLetGoOfTheirReceiversAndACodeBeforeTheDialogIsIgnored() {
        signIn("ivanov");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // a code confirmed elsewhere reaches the registration before it has shown its own dialog
        broadcasts.sendBroadcast(new Intent("sendDataBroadcaster"));
        // Draining the main looper delivers the broadcast now, while the registration has shown no
        // dialog yet; the test goes on only if that delivery does not throw.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<ShareAccessActivity> share = Robolectric.buildActivity(ShareAccessActivity.class).setup();
        ActivityController<SignOutActivity> signOut = Robolectric.buildActivity(SignOutActivity.class).setup();
        // Destroying all three screens must unregister every receiver they registered, which
        // noReceiversLeft checks.
        registration.destroy();
        share.destroy();
        signOut.destroy();
        assertTrue(noReceiversLeft());
    }

    @Test
    public void userNamesStartingWithAFindDetalizationDocumentsAndSharingClosed() {
        signIn("a1001");
        SettingsActivity settings = open(SettingsActivity.class);
        // For this account each of the three entries starts nothing and shows the Недоступно toast
        // instead.
        for (int id : new int[]{R.id.settings_detalization, R.id.settings_documents, R.id.settings_share_object}) {
            settings.findViewById(id).performClick();
            assertNull(started(settings));
            assertEquals("Недоступно", ShadowToast.getTextOfLatestToast());
        }
        // The alarm-user entry stays open for such accounts.
        settings.findViewById(R.id.settings_alarm_user).performClick();
        assertEquals(NewAlarmUser.class.getName(), started(settings));
    }

    private String submitPasswords(ChangePasswordActivity screen, String old, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.change_password_old)).setText(old);
        ((EditText) screen.findViewById(R.id.change_password_new)).setText(fresh);
        ((EditText) screen.findViewById(R.id.change_password_confirm)).setText(confirm);
        // The error label is read right after the tap, so local checks answer synchronously; a
        // server answer needs a wait, as in the tests below.
        screen.findViewById(R.id.change_password_submit).performClick();
        return text(screen, R.id.change_password_error_text);
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        signIn("ivanov");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        // The saved password is secret1, so each of these three submissions breaks one rule: wrong
        // old password, mismatched confirmation, then a new password equal to the old.
        assertEquals("Старый пароль указан не верно!", submitPasswords(screen, "secret", "new-1", "new-1"));
        assertEquals("Новый пароль и подтверждение не совпадают!", submitPasswords(screen, "secret1", "new-1", "new-2"));
        assertEquals("Новый пароль не может совпадать со старым!", submitPasswords(screen, "secret1", "secret1", "secret1"));
        // None of the refused submissions reaches the server.
        assertFalse(loggedAny("ResetPassword"));

        // A valid change sends the user back to login and drops the saved password from
        // preferences.
        submitPasswords(screen, "secret1", "new&1", "new&1");
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginTabBar.class.getName(), started(screen));
        assertTrue(logged("ResetPassword?account=ivanov&newPassword=new&1&oldPassword=secret1"));
        assertFalse(prefs().contains("SECURON_APP_PASSWORD"));

        // After the change the old password is refused and the new one opens the objects list.
        assertEquals("Неверное имя пользователя или пароль", logIn("ivanov", "secret1"));
        assertEquals(AllObjectsActivity.class.getName(), logIn("ivanov", "new&1"));
    }

    @Test
    public void oldPasswordTheServerRefusesKeepsTheSession() throws Exception {
        signIn("ivanov");
        // The server now holds another password, so it refuses the change even though the local
        // checks pass with secret1.
        server.user("ivanov").addProperty("Password", "changed-elsewhere");
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        submitPasswords(screen, "secret1", "new-1", "new-1");
        idleUntil(() -> text(screen, R.id.change_password_error_text).startsWith("Не удалось изменить пароль"));
        assertTrue(text(screen, R.id.change_password_error_text).startsWith("Не удалось изменить пароль"));
        // A refused change starts no screen and keeps the saved password, so the session stays.
        assertNull(started(screen));
        assertEquals("secret1", prefs().getString("SECURON_APP_PASSWORD", ""));
        assertEquals("changed-elsewhere", server.user("ivanov").get("Password").getAsString());
    }

    @Test
    public void signOutAsksFirstThenForgetsTheTokenAndTheSavedData() throws Exception {
        signIn("ivanov");
        Globals.DEVICE_TOKEN = "device-1";
        server.user("ivanov").addProperty("DeviceToken", "device-1");
        SignOutActivity screen = open(SignOutActivity.class);

        screen.findViewById(R.id.sign_out_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Подтвердите действие", shadowOf(dialog).getTitle().toString());
        // The positive button only closes the dialog; no Logoff is sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(loggedAny("Logoff"));

        screen.findViewById(R.id.sign_out_button).performClick();
        // Signing out is the negative button, labelled Выйти.
        Button signOut = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Выйти", signOut.getText().toString());
        signOut.performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(LoginTabBar.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
        // Sign-out sends Logoff with the device token, the server drops the user's token, and
        // every saved preference is cleared.
        assertTrue(logged("Logoff?token=device-1"));
        assertFalse(server.user("ivanov").has("DeviceToken"));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void problemReportIsSentWithTheUserNameAndAnEmptyOneIsRefused() throws Exception {
        signIn("ivanov");
        ReportAProblemActivity screen = open(ReportAProblemActivity.class);
        // An empty report is refused locally with a toast.
        screen.findViewById(R.id.b_problem_submit).performClick();
        assertEquals("Опишите проблему", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_problem_text)).setText("Не приходят уведомления & звонки");
        screen.findViewById(R.id.b_problem_submit).performClick();
        awaitToast("Сообщение отправлено. Спасибо!");
        // The text goes out with the signed-in user name; the server then holds one report and the
        // field is cleared.
        assertTrue(logged("SendProblemReport?text=Не приходят уведомления & звонки&user=ivanov"));
        assertEquals(1, server.state.getAsJsonArray("problemReports").size());
        assertEquals("", text(screen, R.id.et_problem_text));
    }

    @Test
    public void pushSwitchesArePerObjectAndAChangeIsSavedAndConfirmed() throws Exception {
        signIn("ivanov");
        NotificationSettings screen = open(NotificationSettings.class);
        LinearLayout rows = screen.findViewById(R.id.notification_main_container);
        // Two rows; row 1 belongs to object 1002 and starts with its arm/disarm switch off.
        assertEquals(2, rows.getChildCount());
        assertEquals("1002", text(rows.getChildAt(1), R.id.notification_setting_row_account));
        SwitchCompat armDisarm = rows.getChildAt(1).findViewById(R.id.ns_armdisarm_switch);
        assertFalse(armDisarm.isChecked());
        // Building the screen sends no request.
        assertTrue(server.log.isEmpty());

        armDisarm.performClick();
        awaitToast("Настройка применена");
        assertTrue(logged("UpdatePushSetting?account=1002&eventType=3&token=&value=true"));
        // The change is kept on the server: the next checkuser has ArmDisarm true at index 1, and
        // a reopened screen shows the switch checked.
        assertTrue(nextCheckUser("ivanov").NotificationSettingsList.get(1).ArmDisarm);
        LinearLayout reopened = open(NotificationSettings.class).findViewById(R.id.notification_main_container);
        assertTrue(((SwitchCompat) reopened.getChildAt(1).findViewById(R.id.ns_armdisarm_switch)).isChecked());
    }

    @Test
    public void appearanceIsKeptAppliedAndUsedAtTheNextStart() {
        AppearanceSettings screen = open(AppearanceSettings.class);
        // Index 2 of getCompoundDrawables is the right-hand drawable, used as the check mark; with
        // nothing saved the system option is marked.
        assertNotNull(((Button) screen.findViewById(R.id.appearance_system)).getCompoundDrawables()[2]);
        // Choosing dark saves dark, applies MODE_NIGHT_YES at once and closes the screen.
        screen.findViewById(R.id.appearance_dark).performClick();
        assertEquals("dark", prefs().getString("SECURON_THEME", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(screen.isFinishing());

        AppearanceSettings again = open(AppearanceSettings.class);
        // Reopened, the mark follows the saved choice: only dark has it.
        assertNotNull(((Button) again.findViewById(R.id.appearance_dark)).getCompoundDrawables()[2]);
        assertNull(((Button) again.findViewById(R.id.appearance_system)).getCompoundDrawables()[2]);

        again.findViewById(R.id.appearance_light).performClick();
        // Resetting the mode by hand before opening login shows the login screen applies the saved
        // light choice at start, giving MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        open(LoginTabBar.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void personalAccountShowsTheTariffPerObjectAndChangesTheEmail() throws Exception {
        signIn("ivanov");
        PersonalAccountSettings screen = open(PersonalAccountSettings.class);
        assertEquals("Иванов Иван Иванович", text(screen, R.id.full_name));
        assertEquals("Лицевой счет № ivanov", text(screen, R.id.personal_account_number));
        assertEquals("Тариф 900 ₽ / месяц", text(screen, R.id.personal_account_settings_tarif_amount));
        // One tariff row per object: two rows, the first for object 1001 at 700 with two lines in
        // its tarif_layout.
        LinearLayout tariffs = screen.findViewById(R.id.personal_account_settings_tarif_container);
        assertEquals(2, tariffs.getChildCount());
        assertEquals("Объект № 1001", text(tariffs.getChildAt(0), R.id.reuse_tarif_account_number));
        assertEquals("700₽ / месяц", text(tariffs.getChildAt(0), R.id.reuse_tarif_amount_text));
        assertEquals(2, ((LinearLayout) tariffs.getChildAt(0).findViewById(R.id.tarif_layout)).getChildCount());

        LinearLayout contacts = screen.findViewById(R.id.personal_account_settings_contacts_container);
        // Three contact rows; row 0 holds the email, whose edit dialog opens with the current
        // address.
        assertEquals(3, contacts.getChildCount());
        contacts.getChildAt(0).findViewById(R.id.contact_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.modal_change_email_edit);
        assertEquals("ivanov@example.com", email.getText().toString());
        email.setText("ivan@example.org");
        dialog.findViewById(R.id.modal_change_email_button).performClick();
        // The dialog closes only after the server answers, so the wait ends on that.
        idleUntil(() -> !dialog.isShowing());

        assertTrue(logged("ChangeEmail?account=ivanov&newEmail=ivan@example.org"));
        assertEquals("ivan@example.org", nextCheckUser("ivanov").Email);
        // The new address shows in row 0 of a reopened screen as well as in the next checkuser.
        assertEquals("ivan@example.org", text(contacts().getChildAt(0), R.id.contact_header));
    }

    private LinearLayout contacts() {
        // A new screen per call, so the rows reflect data reloaded after the last change.
        return open(PersonalAccountSettings.class).findViewById(R.id.personal_account_settings_contacts_container);
    }

    @Test
    public void phoneContactsAreAddedEditedAndDeleted() throws Exception {
        signIn("ivanov");
        PersonalAccountSettings screen = open(PersonalAccountSettings.class);
        screen.findViewById(R.id.add_new_contact).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Save checks the name, then the number; no request is sent until both are filled.
        add.findViewById(R.id.modal_add_phone_save_button).performClick();
        assertEquals("Укажите имя контакта", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.modal_add_phone_name)).setText("Сосед");
        add.findViewById(R.id.modal_add_phone_save_button).performClick();
        assertEquals("Укажите номер телефона", ShadowToast.getTextOfLatestToast());
        assertTrue(server.log.isEmpty());
        ((EditText) add.findViewById(R.id.modal_add_phone_number)).setText("+70000000009");
        // After the server accepts, the dialog closes and the new number is OtherContacts index 1.
        add.findViewById(R.id.modal_add_phone_save_button).performClick();
        idleUntil(() -> !add.isShowing());
        assertTrue(logged("AddNewPhoneNumber?account=ivanov&newName=Сосед&newNumber=+70000000009"));
        assertEquals("+70000000009", nextCheckUser("ivanov").OtherContacts.get(1).ValueText);

        LinearLayout rows = contacts();
        // Reopened, four rows: the earlier phone contact is row 2 and the one just added row 3.
        assertEquals(4, rows.getChildCount());
        // Editing row 2 pre-fills its name; only the number changes, and the request carries the
        // new and the old name and number.
        rows.getChildAt(2).findViewById(R.id.contact_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Иванова Мария",
                ((EditText) edit.findViewById(R.id.modal_change_phone_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.modal_change_phone_number)).setText("+70000000022");
        edit.findViewById(R.id.modal_change_phone_save_button).performClick();
        idleUntil(() -> !edit.isShowing());
        assertTrue(logged("ChangePhoneNumber?account=ivanov&newName=Иванова Мария&newNumber=+70000000022"
                + "&oldName=Иванова Мария&oldNumber=+70000000002"));
        assertEquals("+70000000022", nextCheckUser("ivanov").OtherContacts.get(0).ValueText);

        rows = contacts();
        assertEquals("+70000000022", text(rows.getChildAt(2), R.id.contact_value));
        // Deleting row 3, the contact added above, asks in a second dialog whose positive button
        // confirms.
        rows.getChildAt(3).findViewById(R.id.contact_edit).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.modal_change_phone_delete_button).performClick();
        androidx.appcompat.app.AlertDialog confirm =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !delete.isShowing());
        assertTrue(logged("RemovePhoneNumber?account=ivanov&number=+70000000009"));
        // One phone contact and three rows remain.
        assertEquals(1, nextCheckUser("ivanov").OtherContacts.size());
        assertEquals(3, contacts().getChildCount());
    }

    @Test
    public void passwordRecoveryNamesTheMailOnceAndRefusesAnUnknownUser() throws Exception {
        LoginTabBar login = open(LoginTabBar.class);
        login.findViewById(R.id.main_view_recovery_access_label).performClick();
        assertEquals(RecoveryAccess.class.getName(), started(login));

        RecoveryAccess screen = open(RecoveryAccess.class);
        Button recover = screen.findViewById(R.id.recovery_access_recovery_button);
        // An empty account field gets a toast and no request.
        recover.performClick();
        assertEquals("Введите номер договора", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.recovery_access_account)).setText("nobody");
        // An unknown account gets the error text and the button stays enabled for another try.
        recover.performClick();
        idleUntil(() -> text(screen, R.id.recovery_access_hint_label).startsWith("Произошла ошибка"));
        assertTrue(text(screen, R.id.recovery_access_hint_label).startsWith("Произошла ошибка"));
        assertTrue(recover.isEnabled());

        ((EditText) screen.findViewById(R.id.recovery_access_account)).setText("ivanov");
        recover.performClick();
        // Success disables the button and names the account's mail in the hint.
        idleUntil(() -> !recover.isEnabled());
        assertTrue(text(screen, R.id.recovery_access_hint_label)
                .startsWith("Пароль успешно сброшен и отправлен на почту ivanov@example.com."));
        assertFalse(recover.isEnabled());
        assertTrue(logged("PasswordRecovery?userName=ivanov"));
        String password = server.user("ivanov").get("Password").getAsString();
        // The server mails the new password it generated, and logging in with it works.
        assertEquals("Ваш новый пароль: " + password, server.user("ivanov").get("LastMail").getAsString());
        assertEquals(AllObjectsActivity.class.getName(), logIn("ivanov", password));

        // A second open says recovery was already done and keeps the button disabled, which is why
        // the teardown resets the recovery count.
        RecoveryAccess again = open(RecoveryAccess.class);
        assertTrue(text(again, R.id.recovery_access_hint_label).startsWith("Вы уже восстанавливали пароль"));
        assertFalse(again.findViewById(R.id.recovery_access_recovery_button).isEnabled());
    }

    /** Fills the rest of the form, taps "Продолжить", types a wrong code, then the right one. */
    private AlertDialog registerWithOtp(RegistrationActivity screen) throws Exception {
        // The masked phone text is read first because the server keys the sent code by that
        // formatted string.
        String masked = text(screen, R.id.reg_phone);
        ((EditText) screen.findViewById(R.id.reg_fullName)).setText("Сидоров Семён");
        ((EditText) screen.findViewById(R.id.reg_email)).setText("sidorov@example.com");
        screen.findViewById(R.id.continue_btn).performClick();
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until the server has issued a code for this phone.
        idleUntil(() -> server.state.has("OtpCodes") && server.state.getAsJsonObject("OtpCodes").has(masked));
        String code = server.state.getAsJsonObject("OtpCodes").get(masked).getAsString();
        EditText first = otp.findViewById(R.id.first);
        // Picks a code sure to differ from the real one: 2222 when the real code is 1111,
        // otherwise 1111.
        first.setText(code.equals("1111") ? "2222" : "1111");
        int red = app.getColor(R.color.dark_red);
        // A wrong code turns the field dark red and leaves the dialog open.
        idleUntil(() -> first.getCurrentTextColor() == red);
        assertEquals(red, first.getCurrentTextColor());
        assertTrue(otp.isShowing());
        first.setText(code);
        // The right code replaces the code dialog with the answer dialog, which is returned.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != otp);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registrationChecksTheFormConfirmsThePhoneAndTheNewAccountLogsIn() throws Exception {
        LoginTabBar login = open(LoginTabBar.class);
        login.findViewById(R.id.main_view_new_client_button).performClick();
        assertEquals(RegistrationActivity.class.getName(), started(login));

        RegistrationActivity screen = open(RegistrationActivity.class);
        String[] messages = {"Введите номер телефона", "Введите имя", "Введите электронную почту"};
        int[] fields = {R.id.reg_phone, R.id.reg_fullName, R.id.reg_email};
        // Each tap with one more field filled gives the next message: phone, then name, then
        // email; after the loop every field holds x.
        for (int i = 0; i < fields.length; i++) {
            screen.findViewById(R.id.continue_btn).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            ((EditText) screen.findViewById(fields[i])).setText("x");
        }
        ((EditText) screen.findViewById(R.id.reg_phone)).setText("");
        ((EditText) screen.findViewById(R.id.reg_phone)).setText("89991234567");
        assertEquals("+7 (999) 123 45 67", text(screen, R.id.reg_phone));

        AlertDialog answer = registerWithOtp(screen);
        assertTrue(logged("CreateNewAccount?email=sidorov@example.com&fullName=Сидоров Семён"
                + "&phoneNumber=+7 (999) 123 45 67"));
        assertEquals("Аккаунт успешно создан", shadowOf(answer).getMessage().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // The new user is stored under the same digits with 7 in front, and the login form comes
        // back filled with them and the new password.
        String password = server.user("79991234567").get("Password").getAsString();
        assertEquals("79991234567", text(login, R.id.et_main_user));
        assertEquals(password, text(login, R.id.ed_main_password));
        login.findViewById(R.id.b_main_login).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Logging in with those values opens the objects list with the new full name.
        assertEquals(AllObjectsActivity.class.getName(), started(login));
        assertEquals("Сидоров Семён", Globals.signInInfo.FullName);
    }

    @Test
    public void aPhoneAlreadyRegisteredIsRefusedAndTheFormStays() throws Exception {
        RegistrationActivity screen = open(RegistrationActivity.class);
        ((EditText) screen.findViewById(R.id.reg_phone)).setText("+70000000003");
        // The phone is already registered, so the answer dialog refuses it.
        AlertDialog answer = registerWithOtp(screen);
        assertEquals("Пользователь с этим номером уже зарегистрирован", shadowOf(answer).getMessage().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.isShowing());
        // Confirming keeps the form open, and the server still holds three users.
        assertFalse(screen.isFinishing());
        assertEquals(3, server.users().size());
    }
}
