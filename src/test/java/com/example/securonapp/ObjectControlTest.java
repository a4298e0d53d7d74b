/*
 * Drives the two object-control screens, ObjectWithoutApi and ObjectWithApi, and the screens their
 * tiles open, under Robolectric against the backend that AppTestBase exposes as server. Each test
 * selects one of ivanov's objects, builds a screen, taps views, and then checks one action from
 * several sides: the toast or started intent, the query recorded in server.log, the field held by
 * the server, and the copy kept in Globals. Requests finish off the main thread, so taps that send
 * one go through tapForToast or idleUntil before anything is asserted. selectObject is always
 * called before a screen is built, because the screens show whatever object is selected then.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;



import com.example.PaymentScreen;
import com.example.SettingsActivity;
import com.example.securonapp.helpers.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ObjectControlTest extends AppTestBase {

    /** Selects ivanov's object at that index as the objects list does, then opens the screen. */
    private <T extends Activity> T open(Class<T> screen, int index) {
        selectObject(index);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView (or subclass) that is
     * present under view; otherwise the cast or getText fails.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes the controller instead of an activity and calls get() on each use, so the status is
     * read from whichever screen instance the controller currently holds.
     */
    private static String status(ActivityController<? extends Activity> screen) {
        return text(screen.get().findViewById(R.id.main_layout), R.id.object_status_text);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees only
     * the intent of its own click; if the click started nothing, the chained getComponent call
     * throws.
     */
    private static String started(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps the view and waits for the toast that ends the request; returns its text. */
    private String tapForToast(Activity activity, int id) throws InterruptedException {
        // The count is taken before the click so that a toast left by an earlier step is not
        // mistaken for this request's answer.
        int before = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        // Repeats the wait condition as an assertion, so a wait that gave up fails here instead of
        // returning the text of an older toast.
        assertTrue(ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the field from the server's JSON record for that account, not from app state, so a
     * match shows the request reached the backend.
     */
    private String panelState(String account, String field) {
        return server.object(account).get(field).getAsString();
    }

    @Test
    public void objectWithoutApiDisarmsAndArmsThroughTheBackend() throws Exception {
        selectObject(1);
        // each change recreates the screen: the controller holds the current one
        ActivityController<ObjectWithoutApi> activity = Robolectric.buildActivity(ObjectWithoutApi.class).setup();
        View screen = activity.get().findViewById(R.id.main_layout);
        assertEquals("Дача", text(screen, R.id.object_alias));
        assertEquals("№ 1002", text(screen, R.id.object_number));
        assertEquals("пос. Сосновый, д. 12", text(screen, R.id.object_address));
        assertEquals("-350 ₽", text(screen, R.id.object_balance));
        assertEquals("Под охраной", text(screen, R.id.object_status_text));

        // Disarming is checked from four sides in order: the toast, the exact query with
        // arm=false, the server's PanelState, and the status text of the current screen.
        assertEquals("Объект снят с охраны", tapForToast(activity.get(), R.id.object_disarm));
        assertTrue(logged("ManipulateWPanel?account=1002&arm=false"));
        assertEquals("disarmed", panelState("1002", "PanelState"));
        assertEquals("Снят с охраны", status(activity));

        assertEquals("Объект поставлен под охрану", tapForToast(activity.get(), R.id.object_arm));
        assertTrue(logged("ManipulateWPanel?account=1002&arm=true"));
        assertEquals("armed", panelState("1002", "PanelState"));
        assertEquals("Под охраной", status(activity));

        // the pull-to-refresh reloads the session: the stand-in's state is what the screen shows
        server.object("1002").addProperty("PanelState", "disarmed");
        // Calls the reload directly instead of performing the swipe, then waits, because the
        // session is fetched asynchronously and the status only changes once it arrives.
        Globals.updateGlobalData(activity.get());
        idleUntil(() -> status(activity).equals("Снят с охраны"));
        assertEquals("Снят с охраны", status(activity));
        // Index 1 of AccountInfos is object 1002, the same index selectObject(1) used, so the
        // reloaded session holds the server's state.
        assertEquals("disarmed", Globals.signInInfo.AccountInfos.get(1).PanelState);
    }

    @Test
    public void objectWithoutApiTilesOpenTheirScreens() {
        ObjectWithoutApi activity = open(ObjectWithoutApi.class, 1);
        // Each started call drains one intent, so every tile is matched to its own target
        // regardless of what an earlier tile opened.
        assertEquals(ObjectZonesActivity.class.getName(), started(activity, R.id.object_devices));
        assertEquals(OnlyOneObjectEventsList.class.getName(), started(activity, R.id.object_events));
        assertEquals(AlarmButtonDisabled.class.getName(), started(activity, R.id.object_alarm_button));
        assertEquals(SettingsActivity.class.getName(), started(activity, R.id.object_settings));
        assertEquals(PaymentScreen.class.getName(), started(activity, R.id.object_pay));

        // The card tile opens an external viewer with ACTION_VIEW and a URL carrying the account
        // number 1002, not one of the app's activities, so it is checked by action and data
        // instead of by class name.
        activity.findViewById(R.id.object_card).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("https://cards.vendor.example/PdfCard/GetClientPdf?account=1002", card.getDataString());
    }

    @Test
    public void closedObjectScreensLetGoAndUnusableDataSendsThemToTheLogin() {
        // Builds and destroys one screen of each kind, for objects 1001 and 1002, so that
        // noReceiversLeft checks both screens after teardown.
        selectObject(0);
        Robolectric.buildActivity(ObjectWithApi.class).setup().destroy();
        selectObject(1);
        Robolectric.buildActivity(ObjectWithoutApi.class).setup().destroy();
        assertTrue(noReceiversLeft());

        // an object without a panel state
        Globals.CURRENT_OBJECT_SELECTED.PanelState = null;
        // The selection is still object 1002 from the previous step; only its PanelState is
        // cleared, and the screen then finishes and starts LoginTabBar.
        ObjectWithoutApi plain = Robolectric.buildActivity(ObjectWithoutApi.class).setup().get();
        assertTrue(plain.isFinishing());
        assertEquals(LoginTabBar.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        // no saved session
        Globals.signInInfo = null;
        // Clears the SECURON preferences as well as the in-memory session, so neither source of a
        // session remains; both screens are then checked against the same outcome.
        app.getSharedPreferences("SECURON", Context.MODE_PRIVATE).edit().clear().commit();
        for (Class<? extends Activity> screen : List.of(ObjectWithoutApi.class, ObjectWithApi.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(LoginTabBar.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aliasIsRenamedWithinSixteenCharacters() throws Exception {
        ObjectWithoutApi activity = open(ObjectWithoutApi.class, 1);

        // saving an emptied field just closes the dialog
        activity.findViewById(R.id.edit_alias).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is prefilled with the current alias, and the counter reads 4/16 because "Дача"
        // has four characters.
        EditText field = dialog.findViewById(R.id.modal_change_alias);
        assertEquals("Дача", field.getText().toString());
        assertEquals("4/16", ((TextView) dialog.findViewById(R.id.modal_edit_alias_chars_count)).getText().toString());
        // Saving an empty field sends nothing; the count of exactly one CreateAccountAlias query
        // at the end depends on this.
        field.setText("");
        dialog.findViewById(R.id.modal_save_alias).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.edit_alias).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        EditText alias = second.findViewById(R.id.modal_change_alias);
        alias.setText("Дача у озера");
        assertEquals("12/16", ((TextView) second.findViewById(R.id.modal_edit_alias_chars_count)).getText().toString());
        // The 18-character text is over the 16 limit, so the whole edit is refused and the field
        // keeps the previous 12-character text rather than a 16-character cut.
        alias.setText("Дача у озера Белое");
        assertEquals("Дача у озера", alias.getText().toString());
        second.findViewById(R.id.modal_save_alias).performClick();
        // Waits for the dialog to close because it closes only after the rename request completes.
        idleUntil(() -> !second.isShowing());

        assertTrue(logged("CreateAccountAlias?account=1002&alias=Дача у озера"));
        assertEquals(1, server.log.stream().filter(e -> e.startsWith("CreateAccountAlias")).count());
        assertEquals("Дача у озера", server.object("1002").get("Alias").getAsString());
        // The new alias must reach both the selected object and its entry in the session list, so
        // either view of the data shows it.
        assertEquals("Дача у озера", Globals.CURRENT_OBJECT_SELECTED.Alias);
        assertEquals("Дача у озера", Globals.signInInfo.AccountInfos.get(1).Alias);
    }

    @Test
    public void zonesAreListedWithTheirPicturesAndKeptForTheNextVisit() throws Exception {
        open(ObjectWithoutApi.class, 1);
        // Opening ObjectWithoutApi first only serves to select object 1002; the zones screen loads
        // the zones of the selected object.
        ObjectZonesActivity zones = Robolectric.buildActivity(ObjectZonesActivity.class).setup().get();
        ListView list = zones.findViewById(R.id.object_zones_list_view);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertTrue(logged("GetObjectZones?account=1002"));
        // the stand-in leaves out the deleted zone
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the second zone the server returns, the one whose name, product and maker are
        // checked.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Холл", text(row, R.id.devices_list_device_name));
        assertEquals("MotionProtect", text(row, R.id.device_product_name));
        assertEquals("Ajax", text(row, R.id.device_manufaturer));
        ImageView picture = row.findViewById(R.id.devices_list_device_image);
        idleUntil(() -> picture.getDrawable() != null);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        // a recycled row drops the other zone's picture; the rows share one request queue
        long dispatchers = volleyThreads();
        // i % 2 alternates positions 0,1,0,1,0,1, so the row is rebound six times and last to
        // position 1; right after the loop the picture is empty until the image for position 1
        // arrives, and the thread count shows no new dispatcher threads were started.
        for (int i = 0; i < 6; i++) list.getAdapter().getView(i % 2, row, list);
        assertNull(picture.getDrawable());
        assertTrue(volleyThreads() <= dispatchers);
        idleUntil(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());

        // the next visit shows the saved list at once, before the stand-in answers
        ObjectZonesActivity again = Robolectric.buildActivity(ObjectZonesActivity.class).create().get();
        assertEquals(2, ((ListView) again.findViewById(R.id.object_zones_list_view)).getAdapter().getCount());
    }

    @Test
    public void objectWithApiArmsNightArmsAndDisarmsThroughTheGateway() throws Exception {
        selectObject(0);
        ActivityController<ObjectWithApi> activity = Robolectric.buildActivity(ObjectWithApi.class).setup();
        assertEquals("Квартира", text(activity.get().findViewById(R.id.main_layout), R.id.object_alias));
        assertEquals("Снят с охраны", status(activity));

        // Object 1001 goes through the API endpoints: arming moves HikvisionPanelState to armed
        // and the status follows.
        assertEquals("Сигнал отправлен", tapForToast(activity.get(), R.id.object_arm));
        assertTrue(logged("API/ArmDevice?account=1001"));
        assertEquals("armed", panelState("1001", "HikvisionPanelState"));
        assertEquals("Под охраной", status(activity));

        // The toast texts of night arm and disarm are not compared, but tapForToast still waits
        // for the request to end before the log is checked.
        tapForToast(activity.get(), R.id.night_mode_arm);
        assertTrue(logged("API/NightModeArm?account=1001"));
        assertEquals("partiallyArmed", panelState("1001", "HikvisionPanelState"));
        assertEquals("Частично под охраной", status(activity));

        tapForToast(activity.get(), R.id.object_disarm);
        assertTrue(logged("API/DisarmDevice?account=1001"));
        // The disarm check reads PanelState, while the arm and night-arm checks read
        // HikvisionPanelState.
        assertEquals("disarmed", panelState("1001", "PanelState"));
        assertEquals("Снят с охраны", status(activity));
    }

    @Test
    public void objectWithApiTilesOpenTheirScreens() {
        ObjectWithApi activity = open(ObjectWithApi.class, 0);
        // This screen has no pay or card tile; the tiles checked here also include zones and the
        // scheduler, which ObjectWithoutApi lacks.
        assertEquals(HikvisionApiDevicesList.class.getName(), started(activity, R.id.object_devices));
        assertEquals(HikvisionSubSystemControl.class.getName(), started(activity, R.id.object_zones));
        assertEquals(SchedullerActivity.class.getName(), started(activity, R.id.arm_disarm_scheduller));
        assertEquals(AlarmButtonEnabled.class.getName(), started(activity, R.id.object_alarm_button));
        assertEquals(OnlyOneObjectEventsList.class.getName(), started(activity, R.id.object_events));
        assertEquals(SettingsActivity.class.getName(), started(activity, R.id.object_settings));
    }

    @Test
    public void aDebtAboveTheTariffLocksTheControls() throws Exception {
        // A balance of -901 is one below -900, the tariff figure given by the last step, so
        // controls are locked.
        server.user("ivanov").addProperty("Balance", -901);
        ObjectWithoutApi plain = open(ObjectWithoutApi.class, 1);
        // The locked toast is read right after the click without waiting, so it is shown before
        // any request could be sent.
        plain.findViewById(R.id.object_arm).performClick();
        assertEquals("Функции управления ограничены", ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentScreen.class.getName(), started(plain, R.id.debt_pay_button));

        ObjectWithApi api = open(ObjectWithApi.class, 0);
        assertNotNull(api.findViewById(R.id.debt_pay_button));
        // On the API screen night arm and the zones tile neither start a screen nor send a
        // request; the log is still empty after the looper gets a pass.
        api.findViewById(R.id.night_mode_arm).performClick();
        api.findViewById(R.id.object_zones).performClick();
        assertNull(shadowOf(api).getNextStartedActivity());
        idleUntil(() -> true);
        assertTrue(server.log.isEmpty());

        // a debt equal to the tariff leaves them free
        server.user("ivanov").addProperty("Balance", -900);
        // At -900 the debt equals the tariff, so the layout holds no debt_pay_button.
        assertNull(open(ObjectWithoutApi.class, 1).findViewById(R.id.debt_pay_button));
    }

    @Test
    public void anObjectWithoutTheToolboxApiHasNoArmButtons() {
        // the session of an object that doesn't say ToolboxApiAvailable leaves it at its default
        server.object("1003").remove("ToolboxApiAvailable");
        ObjectWithoutApi activity = open(ObjectWithoutApi.class, 2);
        assertEquals("Офис", text(activity.findViewById(R.id.main_layout), R.id.object_alias));
        // With ToolboxApiAvailable left out, the arm/disarm container has zero children, so
        // neither button is shown.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.arm_disarm_layout)).getChildCount());
    }

    @Test
    public void aStoppedStandInShowsTheErrorAndKeepsTheState() throws Exception {
        ObjectWithoutApi activity = open(ObjectWithoutApi.class, 1);
        // so does a refusal
        server.object("1002").addProperty("ToolboxApiAvailable", false);
        // The refusal comes back from the server as a message toast, and the selected object keeps
        // armed.
        assertEquals("Управление объектом из приложения недоступно", tapForToast(activity, R.id.object_disarm));
        assertEquals("armed", Globals.CURRENT_OBJECT_SELECTED.PanelState);
        // With the server stopped, the request fails and the generic failure toast is shown, while
        // the status text and PanelState stay armed.
        server.stop();
        assertEquals("Не удалось отправить запрос, повторите попытку позже", tapForToast(activity, R.id.object_disarm));
        assertEquals("Под охраной", text(activity.findViewById(R.id.main_layout), R.id.object_status_text));
        assertEquals("armed", Globals.CURRENT_OBJECT_SELECTED.PanelState);

        ObjectWithApi api = open(ObjectWithApi.class, 0);
        // The API screen reports the same failure message for its arm request.
        assertEquals("Не удалось отправить запрос, повторите попытку позже", tapForToast(api, R.id.object_arm));

        // The count is taken before setup, because the zones screen starts its request during
        // setup and its failure toast could otherwise be missed.
        int before = ShadowToast.shownToastCount();
        Robolectric.buildActivity(ObjectZonesActivity.class).setup();
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        assertTrue(ShadowToast.shownToastCount() > before);
        assertEquals("Не удалось отправить запрос, повторите попытку позже", ShadowToast.getTextOfLatestToast());
    }
}
