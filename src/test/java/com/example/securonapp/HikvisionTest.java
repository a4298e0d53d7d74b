/*
 * Robolectric tests for the gateway screens of object 1001: the device list, partition control and
 * scheduler rules. The screen is tall enough that every device row of the object is laid out at
 * once. Each test selects an object through the inherited selectObject, builds the activity,
 * clicks switches, dialogs and pickers, and waits with idleUntil. It then checks the gateway JSON
 * under the server state key "hikvision"/"1001", the object's SchedullerRules, and the server's
 * request log, counted by line prefix. server.handle replaces a route's reply to feed the screens
 * empty, HTML or empty-array answers.
 */
package com.example.securonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.securonapp.classes.SignInInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** A tall screen, so that every device row of the object is laid out at once. */
@Config(qualifiers = "w360dp-h1000dp")
public class HikvisionTest extends AppTestBase {

    /**
     * Each ZoneList item wraps its data under "Zone"; returns the first zone with the given id, or
     * null, so callers that chain get on a missing id fail with a NullPointerException.
     */
    private JsonObject zone(int id) {
        for (JsonElement item : server.state.getAsJsonObject("hikvision").getAsJsonObject("1001")
                .getAsJsonObject("Zones").getAsJsonArray("ZoneList")) {
            JsonObject zone = item.getAsJsonObject().getAsJsonObject("Zone");
            if (zone.get("id").getAsInt() == id) return zone;
        }
        return null;
    }

    /**
     * Partition numbers start at 1, so partition 1 is SubSystems index 0.
     */
    private String arming(int partition) {
        return server.state.getAsJsonObject("hikvision").getAsJsonObject("1001").getAsJsonArray("SubSystems")
                .get(partition - 1).getAsJsonObject().getAsJsonObject("SubSys").get("arming").getAsString();
    }

    /**
     * The log is read under its own lock because requests are logged by other threads while the
     * test reads. The prefix match is case-sensitive, so "API/..." and "Api/..." routes are
     * counted separately.
     */
    private long loggedCount(String prefix) {
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /**
     * Looks up the object's rule by Id on the server, returning null once it has been removed.
     */
    private JsonObject ruleInState(int id) {
        for (JsonElement rule : server.object("1001").getAsJsonArray("SchedullerRules"))
            if (rule.getAsJsonObject().get("Id").getAsInt() == id) return rule.getAsJsonObject();
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** How visible an icon of the row is: its view alpha times its image alpha. */
    private static float opacity(View row, int id) {
        // Image alpha runs from 0 to 255: a view alpha of 1 with an image alpha of 255 gives 1,
        // and hiding by either one gives 0.
        ImageView icon = row.findViewById(id);
        return icon.getAlpha() * icon.getImageAlpha() / 255f;
    }

    private static void clickOk(AlertDialog dialog) {
        // Idling the main looper runs what the click posted, such as finishing the screen or
        // showing the next dialog, before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog alertSaying(String message) throws Exception {
        // The null check is needed because no AlertDialog may exist yet while the reply is
        // pending.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void devicesListBypassRecoverAndSwitchAnOutput() throws Exception {
        selectObject(0);
        HikvisionApiDevicesList activity = Robolectric.buildActivity(HikvisionApiDevicesList.class).setup().get();
        ListView list = activity.findViewById(R.id.hikvision_api_list_view);
        // Waits until all four device rows are laid out, so getChildAt can reach each of them.
        idleUntil(() -> list.getChildCount() == 4);

        View door = list.getChildAt(0);
        assertEquals("Входная дверь", text(door, R.id.devices_list_device_name));
        assertEquals("Датчик открытия", text(door, R.id.devices_list_device_type));
        // The door is a delayed zone; row 1's case is open, and row 3 is a relay that is switched
        // off.
        assertEquals("Тип зоны: С задержкой", text(door, R.id.devices_list_zone_type));
        assertEquals("Датчик активен", text(door, R.id.devices_list_device_active));
        assertEquals("Корпус датчика открыт", text(list.getChildAt(1), R.id.devices_list_tamper_evident));
        assertEquals("Реле отключено", text(list.getChildAt(3), R.id.devices_list_device_active));
        // A wireless zone shows its pencil, battery and thermometer; the wired relay hides them,
        // and a row recycled from it shows them again.
        for (int icon : new int[] {R.id.editDeviceName, R.id.devices_list_battery_image, R.id.temperature_image})
            assertEquals(1f, opacity(door, icon), 0f);
        assertEquals(0f, opacity(list.getChildAt(3), R.id.devices_list_battery_image), 0f);
        // Row 3's view, passed as convertView, is rebound to the door; its battery icon must be
        // visible again.
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(3, null, list), list);
        assertEquals(1f, opacity(recycled, R.id.devices_list_battery_image), 0f);
        // Nor does the door keep the offline signal of the leak detector or the opened case icon.
        recycled = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
        // A view recycled from row 2 shows no signal drawable once it is bound to the door.
        assertNull(((ImageView) recycled.findViewById(R.id.devices_list_signal_image)).getDrawable());
        recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertNull(((ImageView) recycled.findViewById(R.id.devices_list_tamperEvident_image)).getDrawable());

        SwitchCompat doorSwitch = door.findViewById(R.id.device_switch);
        // A checked switch means the zone is not bypassed; the click sends BypassDevice for
        // deviceId 1 and sets bypassed on the server.
        assertTrue(doorSwitch.isChecked());
        doorSwitch.performClick();
        idleUntil(() -> zone(1).get("bypassed").getAsBoolean());
        assertEquals(1, loggedCount("API/BypassDevice?account=1001&deviceId=1"));
        idleUntil(() -> "Сигнал отправлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Сигнал отправлен", ShadowToast.getTextOfLatestToast());

        // A second click sends BypassRecoverDevice, and bypassed goes back to false.
        doorSwitch.performClick();
        idleUntil(() -> !zone(1).get("bypassed").getAsBoolean());
        assertEquals(1, loggedCount("API/BypassRecoverDevice?account=1001&deviceId=1"));

        ((SwitchCompat) list.getChildAt(3).findViewById(R.id.device_switch)).performClick();
        // Switching the relay sends SendOutputCtrlCommand with switchType=open, and zone 4's
        // status becomes "on".
        idleUntil(() -> zone(4).get("status").getAsString().equals("on"));
        assertEquals(1, loggedCount("API/SendOutputCtrlCommand?account=1001&id=4&switchType=open"));
    }

    @Test
    public void renameAZoneWithinTwentyFourCharacters() throws Exception {
        selectObject(0);
        ActivityController<HikvisionApiDevicesList> controller =
                Robolectric.buildActivity(HikvisionApiDevicesList.class).setup();
        ListView list = controller.get().findViewById(R.id.hikvision_api_list_view);
        idleUntil(() -> list.getChildCount() == 4);
        // The leak detector can't be renamed: its pencil is hidden.
        assertEquals(0f, opacity(list.getChildAt(2), R.id.editDeviceName), 0f);

        list.getChildAt(0).findViewById(R.id.editDeviceName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.change_device_name_text);
        TextView count = dialog.findViewById(R.id.change_device_name_text_chars_count);
        // The counter shows the current name's length over the limit: "Входная дверь" has 13
        // characters.
        assertEquals("13/24", count.getText().toString());
        // Unchanged or empty: the dialog closes without asking the gateway.
        dialog.findViewById(R.id.change_device_name_save).performClick();
        assertFalse(dialog.isShowing());
        list.getChildAt(0).findViewById(R.id.editDeviceName).performClick();
        dialog = ShadowDialog.getLatestDialog();
        name = dialog.findViewById(R.id.change_device_name_text);
        name.setText("");
        dialog.findViewById(R.id.change_device_name_save).performClick();
        assertFalse(dialog.isShowing());
        // Neither the unchanged name nor the empty one produced a RenameZone request.
        assertEquals(0, loggedCount("API/RenameZone"));

        list.getChildAt(0).findViewById(R.id.editDeviceName).performClick();
        dialog = ShadowDialog.getLatestDialog();
        name = dialog.findViewById(R.id.change_device_name_text);
        name.setText("Дверь в прихожей");
        assertEquals("16/24", ((TextView) dialog.findViewById(R.id.change_device_name_text_chars_count))
                .getText().toString());
        name.setText("Дверь в прихожей, главная"); // 25 characters: not taken
        // The text is left unchanged, so the longer text is rejected whole rather than cut to 24
        // characters.
        assertEquals("Дверь в прихожей", name.getText().toString());
        dialog.findViewById(R.id.change_device_name_save).performClick();
        idleUntil(() -> zone(1).get("name").getAsString().equals("Дверь в прихожей"));
        // Exactly one rename request with these parameters was logged.
        assertEquals(1, loggedCount("API/RenameZone?account=1001&deviceId=1&zoneName=Дверь в прихожей"));

        // The screen reloads and shows the new name.
        ListView reloaded = controller.get().findViewById(R.id.hikvision_api_list_view);
        idleUntil(() -> reloaded.getChildCount() == 4
                && text(reloaded.getChildAt(0), R.id.devices_list_device_name).equals("Дверь в прихожей"));
        assertEquals("Дверь в прихожей", text(reloaded.getChildAt(0), R.id.devices_list_device_name));
    }

    @Test
    public void emptyOrFailedDeviceListShowsTheError() throws Exception {
        selectObject(1); // no Hikvision gateway for this object: the gateway refuses
        Robolectric.buildActivity(HikvisionApiDevicesList.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A gateway refusal ends in this toast.
        assertEquals("Произошла ошибка при запросе. Повторите попытку позже", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        selectObject(0);
        // An empty reply body gets the same toast and leaves the list empty.
        server.handle("API/GetAllDevices", request -> "");
        HikvisionApiDevicesList activity = Robolectric.buildActivity(HikvisionApiDevicesList.class).setup().get();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Произошла ошибка при запросе. Повторите попытку позже", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.hikvision_api_list_view)).getCount());

        ShadowToast.reset();
        // An HTML page instead of JSON gets the same toast, so a reply that cannot be parsed is
        // treated like a refusal.
        server.handle("API/GetAllDevices", request -> "<html><body>Сервис недоступен</body></html>");
        Robolectric.buildActivity(HikvisionApiDevicesList.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Произошла ошибка при запросе. Повторите попытку позже", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void armAndDisarmOnePartition() throws Exception {
        selectObject(0);
        HikvisionSubSystemControl activity = Robolectric.buildActivity(HikvisionSubSystemControl.class).setup().get();
        ListView list = activity.findViewById(R.id.hikvision_sub_systems_list);
        idleUntil(() -> list.getChildCount() == 2);
        // Partition 1 starts disarmed and partition 2, "Кладовая", starts armed.
        assertEquals("Снят с охраны", text(list.getChildAt(0), R.id.sub_system_state));
        assertEquals("Кладовая", text(list.getChildAt(1), R.id.sub_system_row_name));
        assertEquals("Под охраной", text(list.getChildAt(1), R.id.sub_system_state));
        // Showing the list sends nothing.
        assertEquals(0, loggedCount("Api/ArmPartition") + loggedCount("Api/DisarmPartition"));

        ((SwitchCompat) list.getChildAt(0).findViewById(R.id.sub_system_switch)).performClick();
        // Switching partition 1 sends ArmPartition, and the server's arming becomes "away" once
        // the label reads "Под охраной".
        idleUntil(() -> text(list.getChildAt(0), R.id.sub_system_state).equals("Под охраной"));
        assertEquals("away", arming(1));
        assertEquals(1, loggedCount("Api/ArmPartition?account=1001&partition=1"));

        ((SwitchCompat) list.getChildAt(0).findViewById(R.id.sub_system_switch)).performClick();
        idleUntil(() -> text(list.getChildAt(0), R.id.sub_system_state).equals("Снят с охраны"));
        assertEquals("disarm", arming(1));
        // Partition 2 keeps "away", so the commands affect only the partition clicked.
        assertEquals("away", arming(2));
        assertEquals(1, loggedCount("Api/DisarmPartition?account=1001&partition=1"));
        // The two clicks produced exactly two partition requests, one arm and one disarm, since
        // showing the list sent none.
        assertEquals(2, loggedCount("Api/ArmPartition") + loggedCount("Api/DisarmPartition"));
    }

    @Test
    public void addARuleAndRefuseADuplicate() throws Exception {
        selectObject(0);
        SchedullerActivity rules = Robolectric.buildActivity(SchedullerActivity.class).setup().get();
        LinearLayout rows = rules.findViewById(R.id.all_rules_view);
        // The object starts with one rule, shown as action, area name and zero-padded time.
        assertEquals("Постановка на охрану: Квартира в 09:00", text(rows.getChildAt(0), R.id.rule_descr));
        rules.findViewById(R.id.add_new_rule_button).performClick();
        assertEquals(NewRuleActivity.class.getName(),
                shadowOf(rules).getNextStartedActivity().getComponent().getClassName());

        NewRuleActivity newRule = Robolectric.buildActivity(NewRuleActivity.class).setup().get();
        NumberPicker areas = newRule.findViewById(R.id.area_picker);
        // Areas arrive asynchronously; a max value of 1 means two areas, at indices 0 and 1.
        idleUntil(() -> areas.getMaxValue() == 1);
        ((NumberPicker) newRule.findViewById(R.id.action_picker)).setValue(1);
        areas.setValue(1);
        TimePicker time = newRule.findViewById(R.id.time_picker);
        time.setHour(22);
        time.setMinute(30);
        newRule.findViewById(R.id.save_rule).performClick();
        clickOk(alertSaying("Правило добавлено"));
        // After OK on the success alert, the screen finishes.
        assertTrue(newRule.isFinishing());

        // Parses the server's sign-in info as the app would, to check that the new rule is the
        // second one and has Hour 22.
        SignInInfo checkuser = new Gson().fromJson(server.signInInfo(server.user("ivanov")), SignInInfo.class);
        assertEquals(2, checkuser.AccountInfos.get(0).SchedullerRules.size());
        assertEquals(22, checkuser.AccountInfos.get(0).SchedullerRules.get(1).Hour);
        assertEquals(1, loggedCount("AddNewArmDisarmRule?account=1001&apiType=1&area=2&areaName=Кладовая"
                + "&arm=false&hour=22&minute=30"));
        // The rules screen, still open, shows the new row asynchronously, formatted as "Снятие с
        // охраны: Кладовая в 22:30".
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("Снятие с охраны: Кладовая в 22:30", text(rows.getChildAt(1), R.id.rule_descr));

        // The same rule again is refused, and the screen stays open.
        NewRuleActivity again = Robolectric.buildActivity(NewRuleActivity.class).setup().get();
        NumberPicker areasAgain = again.findViewById(R.id.area_picker);
        idleUntil(() -> areasAgain.getMaxValue() == 1);
        ((NumberPicker) again.findViewById(R.id.action_picker)).setValue(1);
        areasAgain.setValue(1);
        ((TimePicker) again.findViewById(R.id.time_picker)).setHour(22);
        ((TimePicker) again.findViewById(R.id.time_picker)).setMinute(30);
        again.findViewById(R.id.save_rule).performClick();
        clickOk(alertSaying("Такое правило уже есть"));
        assertFalse(again.isFinishing());
        // The refused duplicate left the server's rule count at 2.
        assertEquals(2, server.object("1001").getAsJsonArray("SchedullerRules").size());

        // An object without areas: the screen stays, with nothing to pick.
        server.handle("GetPartitionData", request -> "[]");
        NewRuleActivity none = Robolectric.buildActivity(NewRuleActivity.class).setup().get();
        idleUntil(() -> !none.spinner.showing);
        assertFalse(none.spinner.showing);
        assertEquals(0, ((NumberPicker) none.findViewById(R.id.area_picker)).getMaxValue());
    }

    @Test
    public void closedScreensStopListening() {
        selectObject(0);
        ActivityController<SchedullerActivity> rules = Robolectric.buildActivity(SchedullerActivity.class).setup();
        ActivityController<HikvisionSubSystemControl> partitions =
                Robolectric.buildActivity(HikvisionSubSystemControl.class).setup();
        // Same check as for the family screens: these actions are registered while both screens
        // live, and destroying them removes both.
        Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertTrue(actions.containsKey("redrawRules") && actions.containsKey("stopRefreshing"));
        rules.destroy();
        partitions.destroy();
        assertFalse(actions.containsKey("redrawRules"));
        assertFalse(actions.containsKey("stopRefreshing"));
    }

    @Test
    public void retimeSwitchOffAndRemoveARule() throws Exception {
        selectObject(0);
        SchedullerActivity rules = Robolectric.buildActivity(SchedullerActivity.class).setup().get();
        LinearLayout rows = rules.findViewById(R.id.all_rules_view);
        View row = rows.getChildAt(0);

        // Clicking the description opens the edit dialog preset to the rule's current time, 09:00.
        row.findViewById(R.id.rule_descr).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        TimePicker time = edit.findViewById(R.id.current_time_picker);
        assertEquals(9, (int) time.getHour());
        time.setHour(7);
        time.setMinute(15);
        edit.findViewById(R.id.save_rule).performClick();
        clickOk(alertSaying("Время правила изменено"));
        // The same row's text is updated in place, and the server stores Hour 7 and Minute 15.
        assertEquals("Постановка на охрану: Квартира в 07:15", text(row, R.id.rule_descr));
        assertEquals(7, ruleInState(1).get("Hour").getAsInt());
        assertEquals(15, ruleInState(1).get("Minute").getAsInt());

        SwitchCompat ruleSwitch = row.findViewById(R.id.rule_switch);
        // Switching the rule off sends ChangeArmDisarmRuleState with newState=false and stores
        // Enabled false.
        ruleSwitch.performClick();
        clickOk(alertSaying("Правило выключено"));
        assertFalse(ruleSwitch.isChecked());
        assertFalse(ruleInState(1).get("Enabled").getAsBoolean());
        assertEquals(1, loggedCount("ChangeArmDisarmRuleState?newState=false&ruleId=1"));

        row.findViewById(R.id.rule_descr).performClick();
        // Deleting asks for confirmation first; only after OK does the removal run and its answer
        // appear.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_rule).performClick();
        AlertDialog confirm = alertSaying("Подтвердите действие");
        clickOk(confirm);
        clickOk(alertSaying("Правило удалено"));
        // The row is removed from the screen and the server's rule list is empty.
        assertEquals(0, rows.getChildCount());
        assertEquals(0, server.object("1001").getAsJsonArray("SchedullerRules").size());
    }

    @Test
    public void aRefusedSwitchIsPutBackOnce() throws Exception {
        selectObject(0);
        SchedullerActivity rules = Robolectric.buildActivity(SchedullerActivity.class).setup().get();
        SwitchCompat ruleSwitch = ((LinearLayout) rules.findViewById(R.id.all_rules_view))
                .getChildAt(0).findViewById(R.id.rule_switch);
        // The rule was removed elsewhere meanwhile: the server refuses the change.
        server.object("1001").getAsJsonArray("SchedullerRules").remove(0);

        // The server answers "Правило не найдено", and the switch is set back to checked.
        ruleSwitch.performClick();
        alertSaying("Правило не найдено");
        assertTrue(ruleSwitch.isChecked());
        // Waiting and then idling lets any delayed callback run; a count of one shows that setting
        // the switch back did not send a second change request.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loggedCount("ChangeArmDisarmRuleState"));
    }
}
